package com.melrelix.server;

import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.json.JSONObject;

/**
 * What one member of the cluster reports about itself for a ClusterQuery: its host and address,
 * the program, OS and Java it runs, how long it has run, its memory and threads, and what it
 * holds. Times are epoch milliseconds, durations milliseconds and memory bytes.
 */
public class ServerInfo {
	private static final String JSON_HOST = "host";
	private static final String JSON_ADDRESS = "address";
	private static final String JSON_ID = "id";
	private static final String JSON_LITE = "lite";
	private static final String JSON_NAME = "name";
	private static final String JSON_VERSION = "version";
	private static final String JSON_OS = "os";
	private static final String JSON_JAVA = "java";
	private static final String JSON_PID = "pid";
	private static final String JSON_STARTED = "started";
	private static final String JSON_UPTIME = "uptime";
	private static final String JSON_MEMORY = "memory";
	private static final String JSON_MAX = "max";
	private static final String JSON_TOTAL = "total";
	private static final String JSON_FREE = "free";
	private static final String JSON_USED = "used";
	private static final String JSON_PROCESSORS = "processors";
	private static final String JSON_THREADS = "threads";
	private static final String JSON_COUNTS = "counts";
	private static final String JSON_JOBS = "jobs";
	private static final String JSON_ACTIVE_JOBS = "activeJobs";
	private static final String JSON_CLIENTS = "clients";

	private HazelcastInstance hazelcast;

	public ServerInfo(HazelcastInstance hazelcast) {
		this.hazelcast = hazelcast;
	}

	/**
	 * The job counts are of the jobs whose keys this member owns, which are the jobs it schedules,
	 * and the clients are those connected to this member.
	 */
	public JSONObject toJSON() {
		Member member = hazelcast.getCluster().getLocalMember();
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		Runtime memory = Runtime.getRuntime();

		JSONObject json = new JSONObject();
		json.put(JSON_HOST, NetUtils.getHostName());
		json.put(JSON_ADDRESS, member.getAddress().toString());
		json.put(JSON_ID, member.getUuid());
		json.put(JSON_LITE, member.isLiteMember());
		json.put(JSON_NAME, Program.getName());
		json.put(JSON_VERSION, Program.getVersion().toString());
		json.put(JSON_OS, Program.getOsName() + " " + Program.getOsVersion() + " " + Program.getOsArch());
		json.put(JSON_JAVA, Program.getJavaVersion() + " " + Program.getJavaVendor());
		json.put(JSON_PID, Program.getPID());
		json.put(JSON_STARTED, runtime.getStartTime());
		json.put(JSON_UPTIME, runtime.getUptime());

		JSONObject section = new JSONObject();
		section.put(JSON_MAX, memory.maxMemory());
		section.put(JSON_TOTAL, memory.totalMemory());
		section.put(JSON_FREE, memory.freeMemory());
		section.put(JSON_USED, memory.totalMemory() - memory.freeMemory());
		json.put(JSON_MEMORY, section);

		json.put(JSON_PROCESSORS, memory.availableProcessors());
		json.put(JSON_THREADS, ManagementFactory.getThreadMXBean().getThreadCount());

		section = new JSONObject();
		section.put(JSON_JOBS, Hazelcast.getJobMap(hazelcast).getLocalMapStats().getOwnedEntryCount());
		section.put(JSON_ACTIVE_JOBS, Hazelcast.getJobActiveMap(hazelcast).getLocalMapStats().getOwnedEntryCount());
		section.put(JSON_CLIENTS, hazelcast.getClientService().getConnectedClients().size());
		json.put(JSON_COUNTS, section);

		return json;
	}
}
