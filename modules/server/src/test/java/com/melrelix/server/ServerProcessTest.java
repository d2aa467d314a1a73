/*
 * Starts real server child processes on a temporary data directory and checks their lifecycle from
 * outside: the start banner, the running file, the admin password file, exit code 0 on SIGTERM,
 * and that what one process stored is read back by the next. The start helper launches a child
 * through RunningServer and blocks until its log shows the started marker. The stop helper sends
 * SIGTERM and waits for the process to exit. Each test has its own temporary directory, so logs,
 * data and password files are not shared between tests.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.core.user.User;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Servers started as "server -d <dir>" in processes of their own, each the first of its own
 * cluster.
 */
@ExtendWith(RunningServer.class)
class ServerProcessTest {

	/**
	 * Ninety seconds, in milliseconds, for a child to log that it has started; both the helper and
	 * the first test use it.
	 */
	private static final long START_TIMEOUT = 90000;

	/**
	 * A fresh directory for each test, holding the child's log, its data store and, in the first
	 * test, its password directory.
	 */
	@TempDir
	Path dir;

	/**
	 * Starts a server on the given data directory with an unused seed, so it forms a cluster of
	 * its own. It returns only once the log contains ' started ', so callers can read the client
	 * address from that log right away.
	 */
	private Process start(File log, Path data) throws Exception {
		Process process = RunningServer.startChild(log, "-d", data.toString(), RunningServer.UNUSED_SEED_CHILD);
		RunningServer.waitFor(log, " started ", START_TIMEOUT);
		return process;
	}

	private int stop(Process process) throws InterruptedException {
		process.destroy();  // SIGTERM
		// A child that ignores SIGTERM fails the test here after sixty seconds instead of blocking
		// forever; exitValue below would throw on a live process.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	@Test
	void startsWritesRunningFileAndStopsWithCode0OnSigterm() throws Exception {
		File log = dir.resolve("log").toFile();
		// The server keeps this file beside its log while it runs and must remove it on a clean
		// stop, which the last assertion checks.
		File running = new File(log.getPath() + ".running");
		Path passwords = dir.resolve("passwords");

		// The two JVM properties move the admin password file into the temp directory and change
		// the salt, so the password differs from the one RunningServer knows.
		Process process = RunningServer.startChild(log, List.of("-Dmelrelix.user.password.directory=" + passwords,
			"-Dmelrelix.admin.user.salt=pepper"), "-d", Files.createDirectory(dir.resolve("data")).toString(),
			RunningServer.UNUSED_SEED_CHILD);
		String output = RunningServer.waitFor(log, " started ", START_TIMEOUT);
		assertTrue(output.contains("Copyright"), output);
		// Only the ' : ' separator in the running file's content is checked.
		assertTrue(Files.readString(running.toPath()).contains(" : "));
		// The admin's password, written for the account that runs the server, changes with the salt
		String password = Files.readAllLines(passwords.resolve(StringUtils.hashString(System.getProperty("user.name") + "admin"))).get(0);
		assertNotEquals(RunningServer.getAdminPassword(), password);
		// Opening and closing a command connection with that password shows the server accepted
		// it; a refused login would throw.
		new CommandConnection("admin", password, Connection.Type.COMMAND,
			RunningServer.getServers(RunningServer.getChildAddress(output))).close();

		// Exit code 0 together with the ' stopped ' log line shows the shutdown completed.
		assertEquals(0, stop(process));
		assertTrue(Files.readString(log.toPath()).contains(" stopped "));
		assertFalse(running.exists());
	}

	@Test
	void whatAClientSavedIsThereAfterARestart() throws Exception {
		Path data = Files.createDirectory(dir.resolve("data"));
		File log = dir.resolve("log").toFile();
		Process process = start(log, data);
		CommandConnection admin = new CommandConnection("admin", RunningServer.getAdminPassword(), Connection.Type.COMMAND,
			RunningServer.getServers(RunningServer.getChildAddress(Files.readString(log.toPath()))));
		// The first run stores a calendar, a role, a user, an ACL and a config, so each kind is
		// checked for persistence after the restart.
		ok(admin, new CalendarCommand(new Calendar(Name.parse("/kept/holidays"), "kept"), CalendarCommand.Action.CREATE));
		ok(admin, new RoleCommand(new Role("keepers"), RoleCommand.Action.CREATE));
		ok(admin, new UserCommand(new User("keeper", "", "keeperpw").addRole("keepers"), UserCommand.Action.CREATE));
		ok(admin, new ACLCommand(new ACL(Name.parse("/kept"), "keeper", ACL.Permission.READ), ACLCommand.Action.CREATE));
		ok(admin, new ConfigCommand("melrelix.connection.lock", "21 minutes"));
		admin.close();
		// The first process must have exited before the second starts on the same data directory.
		assertEquals(0, stop(process));

		// A second log file keeps the address lookup from reading the first process's lines.
		log = dir.resolve("log2").toFile();
		process = start(log, data);
		// Logging in as keeper with its password shows the user and its password were kept;
		// getUser below shows its role came back too.
		CommandConnection keeper = new CommandConnection("keeper", "keeperpw", Connection.Type.COMMAND,
			RunningServer.getServers(RunningServer.getChildAddress(Files.readString(log.toPath()))));
		admin = new CommandConnection("admin", RunningServer.getAdminPassword(), Connection.Type.COMMAND,
			RunningServer.getServers(RunningServer.getChildAddress(Files.readString(log.toPath()))));
		try {
			assertTrue(keeper.getUser().hasRole("keepers"));
			assertEquals("kept", ((CalendarQuery.Response) ok(admin, new CalendarQuery(Name.parse("/kept/holidays"))))
				.getCalendars().get(0).getDescription());
			// Exactly one ACL on /kept: the READ entry created before the restart.
			assertEquals(1, ((ACLQuery.Response) ok(admin, new ACLQuery(Name.parse("/kept")))).getACLs(0).size());
			assertEquals("21 minutes", ((ConfigQuery.Response) ok(admin, new ConfigQuery("melrelix.connection.lock")))
				.getConfigs().get(0).getValue().toString());
		}
		finally {
			keeper.close();
			admin.close();
			// The exit code is not checked here, so the cleanup still finishes after a failed
			// assertion.
			stop(process);
		}
	}
}
