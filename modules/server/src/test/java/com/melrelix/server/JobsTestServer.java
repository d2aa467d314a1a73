package com.melrelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.user.LocalUser;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ResultMessage;
import com.hazelcast.core.HazelcastInstance;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A server started in this JVM the way App starts it, on a data directory of the test, a cluster
 * name of its own and a free port of 127.0.0.1, and stopped again; optionally a PostgreSQL of its
 * own for a JDBC status service (the machine's PostgreSQL binaries, run as the test's account).
 * Jobs of licensed types are loaded as a restart loads them from the data directory.
 */
class JobsTestServer implements AutoCloseable {
	private final Path dir;
	private final String cluster = "srv6-" + UUID.randomUUID();
	private final int port = freePort();
	private final Thread thread;
	private final HazelcastInstance hazelcast;
	private File postgres = null;

	JobsTestServer(Path dir) throws Exception {
		this.dir = dir;
		Localise.addBundle("bc-server");
		NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST);
		NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT);
		Configs.set("MELRELIX_RUNNING_FILE", dir.resolve("running").toString());
		Configs.set("melrelix.user.password.directory", dir.resolve("passwords").toString());
		File data = Files.createDirectories(dir.resolve("data")).toFile();
		App app = new App(new String[] { "-c", cluster, "-d", data.toString(), "127.0.0.1:" + port });
		hazelcast = com.hazelcast.core.Hazelcast.getAllHazelcastInstances().stream()
			.filter(hz -> hz.getConfig().getGroupConfig().getName().equals(cluster)).findFirst().get();
		thread = new Thread(app::run, "srv6-test-server");
		thread.setDaemon(true);
		thread.start();
	}

	HazelcastInstance hazelcast() {
		return hazelcast;
	}

	List<InetSocketAddress> servers() {
		return List.of(new InetSocketAddress("127.0.0.1", port));
	}

	/** A client logged in as the built-in administrator, as the web app logs a user in. */
	CommandConnection admin() throws Exception {
		return connect((String) Configs.get("melrelix.admin.user.name"), LocalUser.getPassword("admin"));
	}

	/** A client logged in as a user; the first one waits for the command loop to start. */
	CommandConnection connect(String user, String password) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				return new CommandConnection(user, password, Connection.Type.WEB, servers());
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** Sends a command and checks whether it succeeded; returns the reply. */
	@SuppressWarnings("unchecked")
	static <R extends ResultMessage> R send(CommandConnection connection, CommandMessage<?> message, boolean success)
			throws Exception {
		ResultMessage reply = connection.sendReceive(message);
		assertEquals(success, reply.getResult().wasSuccess(), () -> message.getClass().getSimpleName() + ": "
			+ reply.getResult().getMessage());
		return (R) reply;
	}

	/**
	 * Puts jobs in the store and loads them as a restart loads the store: PersistManager hands
	 * each job to JobManager.
	 */
	void load(Job... jobs) {
		for (Job job : jobs) {
			PersistManager.getInstance(hazelcast).save(job, ConnectionManager.getConnection(hazelcast), 0);
			JobManager.getInstance(hazelcast).messageLoaded(job.getName(), job);
		}
	}

	/** The job's status in the status map once it matches, within ten seconds. */
	Status awaitStatus(Name name, Predicate<Status> predicate) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Status status;
		while (!predicate.test(status = JobStatusManager.getInstance(hazelcast).getStatus(name))) {
			if (System.currentTimeMillis() > end)
				fail("status of " + name + " is still " + status);
			Thread.sleep(10);
		}
		return status;
	}

	@Override
	public void close() throws Exception {
		CommandConnection.shutdown();
		Program.setShuttingDown(true);
		try {
			// Quartz keeps its schedulers by name for the whole JVM.
			JobManager.getInstance(hazelcast).stopScheduler();
			Configs.setHazelcast(null);
			hazelcast.shutdown();
			thread.join(10000);
		} finally {
			Program.setShuttingDown(false);
			// Set in this JVM through the cluster by a ConfigCommand, e.g. a status service.
			Configs.unset("melrelix.status.service");
			if (postgres != null)
				run(pgBin("pg_ctl"), "-D", postgres.toString(), "-m", "immediate", "stop");
		}
	}

	/** Starts a PostgreSQL, stopped with the server, and returns its JDBC URL. */
	String startPostgres() throws Exception {
		postgres = dir.resolve("pg").toFile();
		int pgPort = freePort();
		run(pgBin("initdb"), "-D", postgres.toString(), "--auth=trust", "-U", System.getProperty("user.name"));
		run(pgBin("pg_ctl"), "-D", postgres.toString(), "-w", "-l", dir.resolve("pg.log").toString(), "-o",
			"-p " + pgPort + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");
		return "jdbc:postgresql://127.0.0.1:" + pgPort + "/postgres";
	}

	private static String pgBin(String program) {
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		if (versions != null)
			for (File version : versions)
				if (new File(version, "bin/" + program).canExecute())
					return new File(version, "bin/" + program).toString();
		fail("PostgreSQL's " + program + " is not installed");
		return null;
	}

	private static void run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, String.join(" ", command));
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
