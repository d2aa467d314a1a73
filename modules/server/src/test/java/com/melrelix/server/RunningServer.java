package com.melrelix.server;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.NetUtils;
import com.melrelix.core.user.LocalUser;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.ResultMessage;
import com.hazelcast.core.HazelcastInstance;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jnr.constants.platform.Signal;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * One server for the test classes of a run, started in this JVM as App's main does, on a data
 * directory and cluster of its own. Its members take the first free port from 5701 (the arguments
 * name only the servers to join), so the cluster is told apart by its name, and the server joins
 * the unused address 127.0.0.1:5871 only. Child servers (see {@link #startChild}) run App in a
 * process of their own.
 */
public class RunningServer implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

	public static final String CLUSTER = "test-" + ProcessHandle.current().pid();
	// Joined by no member: App's members bind from 5701 upwards, auto-incremented by at most 100.
	static final String UNUSED_SEED = "127.0.0.1:5871";
	static final String UNUSED_SEED_CHILD = "127.0.0.1:5872";

	private static Path home;
	private static App app;
	private static Thread thread;
	private static HazelcastInstance hazelcast;
	private static List<Process> children = new ArrayList<>();

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		synchronized (RunningServer.class) {
			if (app != null)
				return;
			home = Files.createTempDirectory("melrelix-server-test");
			Path data = Files.createDirectory(home.resolve("data"));
			Localise.addBundle("bc-server");
			NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST);
			NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT);
			// Kept out of the account's own ~/.melrelix, and read the same by child servers
			Configs.set("melrelix.user.password.directory", home.resolve("passwords").toString());
			Configs.set("MELRELIX_RUNNING_FILE", home.resolve("running").toString());
			Configs.set("melrelix.calendar.update", "2 seconds");
			app = new App(new String[] { "-c", CLUSTER, "-d", data.toString(), UNUSED_SEED });
			thread = new Thread(app::run, "server");
			thread.start();
			for (HazelcastInstance instance : com.hazelcast.core.Hazelcast.getAllHazelcastInstances())
				if (Connection.getClusterName(instance).equals(CLUSTER))
					hazelcast = instance;
			context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(RunningServer.class, this);
		}
	}

	@Override
	public void close() throws Throwable {
		for (Process child : children)
			child.destroyForcibly();
		app.signal(Signal.SIGTERM.intValue());
		thread.join(30000);
		try (Stream<Path> files = Files.walk(home)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	static HazelcastInstance getHazelcast() {
		return hazelcast;
	}

	static String getAddress() {
		return "127.0.0.1:" + hazelcast.getCluster().getLocalMember().getAddress().getPort();
	}

	static List<InetSocketAddress> getServers() {
		return getServers(getAddress());
	}

	static List<InetSocketAddress> getServers(String address) {
		String[] hostPort = address.split(":");
		return Collections.singletonList(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
	}

	static String getAdminPassword() {
		return LocalUser.getPassword("admin");
	}

	static CommandConnection connect(String user, String password) throws ConnectionException {
		return new CommandConnection(user, password, Connection.Type.COMMAND, getServers());
	}

	static CommandConnection admin() throws ConnectionException {
		return connect("admin", getAdminPassword());
	}

	/**
	 * Sends a command and fails with the server's message unless it succeeds.
	 */
	@SuppressWarnings("unchecked")
	static <T extends ResultMessage> T ok(CommandConnection connection, com.melrelix.messaging.message.CommandMessage command) {
		ResultMessage reply = connection.sendReceive(command);
		assertTrue(reply.getResult().wasSuccess(), command.getClass().getSimpleName() + ": " + reply.getResult().getMessage());
		return (T) reply;
	}

	/**
	 * Sends a command that must be refused, and returns the server's message.
	 */
	static String refused(CommandConnection connection, com.melrelix.messaging.message.CommandMessage command) {
		ResultMessage reply = connection.sendReceive(command);
		if (reply.getResult().wasSuccess())
			fail(command.getClass().getSimpleName() + " was not refused");
		return reply.getResult().getMessage();
	}

	/**
	 * Runs App in a process of its own, in this cluster, with its output in the log file.
	 */
	static Process startChild(File log, String... args) throws IOException {
		return startChild(log, List.of(), args);
	}

	/**
	 * Runs App in a process of its own with system properties of its own, e.g. another password
	 * directory.
	 */
	static Process startChild(File log, List<String> properties, String... args) throws IOException {
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<>(List.of(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
			"-Dmelrelix.user.password.directory=" + home.resolve("passwords"),
			"-DMELRELIX_RUNNING_FILE=" + new File(log.getPath() + ".running")));
		command.addAll(properties);
		command.addAll(List.of("com.melrelix.server.App", "-c", CLUSTER));
		command.addAll(List.of(args));
		Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		children.add(child);
		return child;
	}

	/**
	 * Waits until the log has the text, or fails after the timeout.
	 */
	static String waitFor(File log, String text, long timeoutMillis) throws IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		String output;
		while (!(output = Files.readString(log.toPath(), StandardCharsets.UTF_8)).contains(text)) {
			if (System.currentTimeMillis() > deadline)
				fail("no \"" + text + "\" in " + output);
			Thread.sleep(200);
		}
		return output;
	}

	/**
	 * The address whose port a child server's member took, from its Hazelcast log.
	 */
	static String getChildAddress(String output) {
		Matcher m = Pattern.compile("Picked \\[([^\\]]+)\\]:(\\d+)").matcher(output);
		assertTrue(m.find(), output);
		return "127.0.0.1:" + m.group(2);
	}
}
