package com.melrelix.server;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The distributed queues of the cluster: the command, reply, registration, status and agent
 * queues. One manager per Hazelcast instance name.
 */
public class QueueManager {

	private static Map<String, QueueManager> managers = new HashMap<String, QueueManager>();

	/**
	 * One manager per Hazelcast instance name. Synchronized because the plain HashMap is guarded
	 * only here.
	 */
	public static synchronized QueueManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		QueueManager manager = managers.get(name);

		if (manager == null) {
			manager = new QueueManager(hazelcast);
			managers.put(name, manager);
		}

		return manager;
	}

	private HazelcastInstance hazelcast;

	private QueueManager(HazelcastInstance hazelcast) {
		this.hazelcast = hazelcast;
	}

	/**
	 * Get the queues that exist in the cluster.
	 */
	public List<IQueue<?>> getQueues() {
		List<IQueue<?>> queues = new ArrayList<IQueue<?>>();
		for (DistributedObject object : hazelcast.getDistributedObjects()) {
			if (object instanceof IQueue)
				queues.add((IQueue<?>) object);
		}
		return queues;
	}

	/**
	 * Get a queue that exists in the cluster. An unknown name does not create a queue.
	 * @param name The queue name.
	 * @return The queue, or {@code null} if there is no queue of this name.
	 */
	public IQueue<?> getQueue(String name) {
		for (IQueue<?> queue : getQueues()) {
			if (queue.getName().equals(name))
				return queue;
		}
		return null;
	}
}
