package com.melrelix.server;

import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Logger;

/**
 * Keeps the cluster-wide index from each condition job, or wildcard condition name such as
 * "/group/*", to the jobs whose conditions name it, and offers a finished job's status to those
 * jobs. JobManager.executeJob decides whether each of them starts.
 */
public class JobListenerManager {
	static final Logger logger = LogUtils.getLogger(JobListenerManager.class);

	private static Map<String, JobListenerManager> managers = new HashMap<>();

	private HazelcastInstance hazelcast;
	private MultiMap<Name, Name> listeners;
	/**
	 * One thread, so the statuses are offered in the order they finished, and never on a thread
	 * that JobManager's executors need.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, ThreadUtils.getName(JobListenerManager.class));
		thread.setDaemon(true);
		return thread;
	});

	public static synchronized JobListenerManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();

		JobListenerManager manager = managers.get(name);
		if (manager == null) {
			manager = new JobListenerManager(hazelcast);
			managers.put(name, manager);
		}

		return manager;
	}

	private JobListenerManager(HazelcastInstance hazelcast) {
		this.hazelcast = hazelcast;
		listeners = Hazelcast.getJobListenerMap(hazelcast);
	}

	public void add(Job job) {
		Name name = job.getName();
		for (Condition condition : job.getConditions()) {
			listeners.put(condition.getJob(), name);
		}
	}

	public void remove(Job job) {
		Name name = job.getName();
		for (Condition condition : job.getConditions()) {
			listeners.remove(condition.getJob(), name);
		}
	}

	/**
	 * Offers the finished status to every job listening for its job, as a job trigger.
	 */
	void trigger(Status status) {
		executor.execute(() -> {
			Name name = status.getName();
			for (Name listener : getListeners(name)) {
				JobManager.getInstance(hazelcast).executeJob(listener, new Trigger(name), status, Job.Action.START, false);
			}
		});
	}

	/**
	 * The jobs listening for the name itself, for "*" in its group, and for "**" in its group or
	 * any group above.
	 */
	private Set<Name> getListeners(Name name) {
		Set<Name> names = new TreeSet<>(listeners.get(name));
		String group = name.getGroupName();
		names.addAll(listeners.get(Name.parse(group + Name.WILDCARD)));
		while (true) {
			names.addAll(listeners.get(Name.parse(group + Name.RECURSIVE_WILDCARD)));
			if (group.equals(Name.SEPARATOR)) {
				break;
			}
			group = group.substring(0, group.lastIndexOf(Name.SEPARATOR, group.length() - 2) + 1);
		}
		return names;
	}
}
