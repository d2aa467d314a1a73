package com.melrelix.server;

import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.query.TruePredicate;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Keeps the cached job modes current: a job's cached mode is flushed when the job is added,
 * removed or changes mode. Group modes (the ":job-mode" property) are flushed by PropertyManager.
 */
public class JobModeManager extends JobModeValidator {
	static final Logger logger = LogUtils.getLogger(JobModeManager.class);

	private static Map<String, JobModeManager> managers = new HashMap<>();

	public static synchronized JobModeManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();

		JobModeManager manager = managers.get(name);
		if (manager == null) {
			manager = new JobModeManager(hazelcast);
			managers.put(name, manager);
		}

		return manager;
	}

	protected JobModeManager(HazelcastInstance hazelcast) {
		super(hazelcast);

		// A local listener runs on the member owning the job, so each change is flushed once.
		Hazelcast.getJobMap(hazelcast).addLocalEntryListener(new JobListener(logger), TruePredicate.truePredicate(), true);
	}

	private class JobListener extends Hazelcast.AbstractEntryListener<Name, Job> {

		public JobListener(Logger logger) {
			super(logger);
		}

		@Override
		public void entryAdded(EntryEvent<Name, Job> event) {
			flushJob(event.getKey());
		}

		@Override
		public void entryRemoved(EntryEvent<Name, Job> event) {
			flushJob(event.getKey());
		}

		@Override
		public void entryUpdated(EntryEvent<Name, Job> event) {
			Job oldJob = event.getOldValue();
			if ((oldJob == null) || (oldJob.getMode() != event.getValue().getMode())) {
				flushJob(event.getKey());
			}
		}
	}
}
