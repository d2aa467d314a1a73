/*
 * Caches a JobMode for each job name in a cluster-wide map, building one on first request from the
 * job's stored mode and the shared property validator. Flushing removes cached entries and
 * publishes the job or group name on a cluster topic. Every validator subscribed to that topic
 * then tells its own local listeners, which may receive a group name rather than a single job
 * name. Only one validator exists per Hazelcast instance name, and getInstance creates it.
 */
package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.query.Predicate;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class JobModeValidator {
	/**
	 * Keyed by instance name and only touched inside the synchronized getInstance, so concurrent
	 * first calls for one name still yield a single validator.
	 */
	private static Map<String,JobModeValidator> validators = new HashMap<>();

	public interface JobModeListener {
		public void jobModeUpdated(Name name);
	}

	private IMap<Name,Job> jobs;
	private IMap<Name,JobMode> jobModes;
	private ITopic<Name> jobModeUpdates;
	private PropertyValidator properties;
	private Set<JobModeListener> jobModeListeners = new CopyOnWriteArraySet<>();

	public static synchronized JobModeValidator getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		JobModeValidator validator = validators.get(name);
		if (validator == null) {
			validator = new JobModeValidator(hazelcast);
			validators.put(name, validator);
		}
		return validator;
	}

	protected JobModeValidator(HazelcastInstance hazelcast) {
		jobs = Hazelcast.getJobMap(hazelcast);
		jobModes = Hazelcast.getJobModeMap(hazelcast);
		properties = PropertyValidator.getInstance(hazelcast);
		jobModeUpdates = Hazelcast.getJobModeUpdateTopic(hazelcast);
		// Each validator, on any member, hears flushes published by every other validator,
		// including its own.
		jobModeUpdates.addMessageListener(message -> notifyListeners(message.getMessageObject()));
	}

	public JobMode getMode(Name name) {
		JobMode mode = jobModes.get(name);
		// On a miss the mode is built from the stored job. When no job exists it is built with
		// null and still cached, so it stays until flushed.
		if (mode == null) {
			Job job = jobs.get(name);
			mode = new JobMode(name, job != null ? job.getMode() : null, properties);
			jobModes.put(name, mode);
		}
		return mode;
	}

	public JobMode getMode(Job job) {
		Name name = job.getName();
		JobMode mode = jobModes.get(name);
		if (mode == null) {
			mode = new JobMode(name, job.getMode(), properties);
			jobModes.put(name, mode);
		}
		return mode;
	}

	protected void setMode(Name name, Job.Mode mode) {
		// Overwrites the cached entry without publishing on the topic, so listeners are not
		// notified.
		jobModes.put(name, new JobMode(name, mode, properties));
	}

	public void flushJob(Name name) {
		// Publishes only when an entry was actually removed, so flushing an uncached name stays
		// silent.
		if (jobModes.remove(name) != null) {
			jobModeUpdates.publish(name);
		}
	}

	public void flushGroup(Name group) {
		// The size taken before removeAll is compared afterwards to tell whether anything matched.
		// Listeners then receive the group name itself.
		int size = jobModes.size();
		jobModes.removeAll(new ContainsPredicate(group));
		if (jobModes.size() != size) {
			jobModeUpdates.publish(group);
		}
	}

	public JobModeValidator addActionListener(JobModeListener listener ) {
		jobModeListeners.add(listener);
		return this;
	}

	public JobModeValidator removeActionListener(JobModeListener listener ) {
		jobModeListeners.remove(listener);
		return this;
	}

	private void notifyListeners(Name name) {
		// Iterates over a copy, so listeners added or removed during notification take effect from
		// the next message.
		for (JobModeListener listener : new CopyOnWriteArraySet<>(jobModeListeners)) {
			listener.jobModeUpdated(name);
		}
	}

	/* Matches the job modes whose names lie within a group */
	public static class ContainsPredicate implements Predicate<Name,JobMode>, DataSerializable {
		private Name group;

		/**
		 * No-argument constructor used when the predicate is deserialised on another member,
		 * before readData fills in the group.
		 */
		private ContainsPredicate() {
		}

		public ContainsPredicate(Name group) {
			this.group = group;
		}

		public boolean apply(Map.Entry<Name,JobMode> entry) {
			return group.contains(entry.getKey());
		}

		public boolean apply(Name name) {
			return group.contains(name);
		}

		@Override
		public void writeData(ObjectDataOutput out) throws IOException {
		   // The group is sent as its protobuf bytes, and readData must read back exactly one byte
		   // array.
		   out.writeByteArray(group.toProto().build().toByteArray());
		}

		@Override
		public void readData(ObjectDataInput in) throws IOException {
			group = new Name().fromProto(in.readByteArray());
		}
	}
}
