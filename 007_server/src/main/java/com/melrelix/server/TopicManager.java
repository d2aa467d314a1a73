package com.melrelix.server;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The distributed topics of the cluster, e.g. announcements and job mode updates. One manager per
 * Hazelcast instance name.
 */
public class TopicManager {

	private static Map<String, TopicManager> managers = new HashMap<String, TopicManager>();

	/**
	 * One manager per Hazelcast instance name. Synchronized because the plain HashMap is guarded
	 * only here.
	 */
	public static synchronized TopicManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		TopicManager manager = managers.get(name);

		if (manager == null) {
			manager = new TopicManager(hazelcast);
			managers.put(name, manager);
		}

		return manager;
	}

	private HazelcastInstance hazelcast;

	private TopicManager(HazelcastInstance hazelcast) {
		this.hazelcast = hazelcast;
	}

	/**
	 * Get the topics that exist in the cluster.
	 */
	public List<ITopic<?>> getTopics() {
		List<ITopic<?>> topics = new ArrayList<ITopic<?>>();
		for (DistributedObject object : hazelcast.getDistributedObjects()) {
			if (object instanceof ITopic)
				topics.add((ITopic<?>) object);
		}
		return topics;
	}
}
