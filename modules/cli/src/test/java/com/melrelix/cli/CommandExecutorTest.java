/*
 * Starts a real server as a separate JVM, using this test's java binary and classpath, its own
 * cluster name and a temporary data and password directory. It waits for the server's running
 * file, then opens one admin CommandConnection that every test shares. Setup creates a calendar,
 * properties on the root and /cli, and an ACL on /cli, which the show and list tests read back.
 * Each test gets a new CommandExecutor whose listener collects outputs, and run() sends a line
 * through getCommand and then executeCommand as the terminal does. The server is stopped after all
 * tests.
 */
package com.melrelix.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.Usage;
import com.melrelix.core.security.ACL;
import com.melrelix.core.user.LocalUser;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.calendar.Calendar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each command through a server started as its own process on 127.0.0.1:5831, as a terminal runs
 * them; the server refuses root, so the tests run as another user.
 */
class CommandExecutorTest {

  /**
   * Passed to the server as its listen address; the connection below names the same host and port
   * on its own, so a change must be made in both places.
   */
  static final String SERVER = "127.0.0.1:5831";

  /**
   * Static, so one directory serves all tests and the server process: data, server.log, passwords
   * and the running file.
   */
  @TempDir
  static Path dir;

  static Process server;
  static CommandConnection connection;

  /**
   * Per test instance, and run() clears it before each command.
   */
  final List<CommandOutput> outputs = new ArrayList<>();
  CommandExecutor executor;

  @BeforeAll
  static void startServer() throws Exception {
    // the cluster name and the admin's password file are this test's own, here and in the server
    String cluster = "cli-test";
    String passwords = dir.resolve("passwords").toString();
    File running = dir.resolve("running").toFile();
    // Set in this JVM too, so its lookups, such as the admin password below, use the same cluster
    // name and password directory as the server's -D options.
    System.setProperty("MELRELIX_CLUSTER_NAME", cluster);
    System.setProperty("melrelix.user.password.directory", passwords);
    Files.createDirectories(dir.resolve("data"));
    server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-DMELRELIX_CLUSTER_NAME=" + cluster,
        "-Dmelrelix.user.password.directory=" + passwords, "-DMELRELIX_RUNNING_FILE=" + running,
        "com.melrelix.server.App", "-d", dir.resolve("data").toString(), SERVER)
        .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
    // the server writes its running file once it takes commands
    for (int i = 0; i < 120 && !running.exists() && server.isAlive(); i++) {
      // Waits up to 120 × 0.5 s = 60 seconds, and stops early if the server process exits.
      Thread.sleep(500);
    }
    // On failure the message carries the server's log.
    assertTrue(running.exists(), () -> "server did not start:\n" + log());
    connection = new CommandConnection("admin", LocalUser.getPassword("admin"), Connection.Type.COMMAND,
        List.of(new InetSocketAddress("127.0.0.1", 5831)));
    send(new CalendarCommand(new Calendar(Name.parse("/cli/holidays"), "Public holidays"), CalendarCommand.Action.CREATE));
    // The root has owner=ops while /cli sets owner=cli and region=east; the property tests expect
    // /cli's value to hide the root's.
    send(new PropertyCommand(Name.ROOT, new Property("owner", "ops").setGroup(Name.ROOT), PropertyCommand.Action.SET));
    Name cli = Name.parse("/cli");
    send(new PropertyCommand(cli, List.of(new Property("owner", "cli").setGroup(cli), new Property("region", "east").setGroup(cli)),
        PropertyCommand.Action.SET));
    // Gives /cli an ACL that /cli/holidays shows as inherited in aclList.
    send(new ACLCommand(new ACL(Name.parse("/cli"), "bob", ACL.Permission.READ), ACLCommand.Action.CREATE));
  }

  static void send(CommandMessage message) {
    Result result = connection.sendReceive(message).getResult();
    // Fails setup with the server's own message when a command does not succeed.
    assertTrue(result.wasSuccess(), result::getMessage);
  }

  static String log() {
    try {
      return Files.readString(dir.resolve("server.log"));
    } catch (Exception e) {
      // Returns the error text instead of throwing, because this is only used to build an
      // assertion message.
      return e.toString();
    }
  }

  @AfterAll
  static void stopServer() throws Exception {
    if (connection != null) {
      connection.close();
    }
    // Asks for a normal exit first, and kills forcibly only if the server is still running after
    // 20 seconds.
    server.destroy();
    if (!server.waitFor(20, TimeUnit.SECONDS)) {
      server.destroyForcibly();
    }
  }

  @BeforeEach
  void newExecutor() {
    // Reports HTML support and ignores time zone updates; the tests only look at the collected
    // outputs.
    executor = new CommandExecutor(connection, new CommandListener() {
      public void commandOutput(CommandOutput output) {
        outputs.add(output);
      }

      public void timeZoneUpdated(TimeZone timeZone) {
      }

      public boolean supportsHtml() {
        return true;
      }
    });
  }

  /** Runs a command line as the terminal does and gives its outputs, one "LEVEL: text" each. */
  List<String> run(String input) {
    outputs.clear();
    // getCommand resolves history references such as "!!", and gives null for unknown commands and
    // failed recalls, in which case nothing is run.
    String command = executor.getCommand(input);
    if (command != null) {
      executor.executeCommand(command);
    }
    return outputs.stream().map(CommandOutput::toString).collect(Collectors.toList());
  }

  @Test
  void jobShow() {
    String job = String.join("\n", run("job show /admin/updaters/calendar"));
    assertTrue(job.startsWith("INFO:   ") && job.contains("  name: /admin/updaters/calendar\n"), job);
    assertTrue(job.contains("  mode: ENABLED\n"), job);
    assertEquals(List.of("ERROR: Unknown job /admin/nothing"), run("job show /admin/nothing"));
  }

  @Test
  void calendarShow() {
    String calendar = String.join("\n", run("calendar show /cli/holidays"));
    assertTrue(calendar.startsWith("INFO:   ") && calendar.contains("  name: /cli/holidays\n"), calendar);
    assertTrue(calendar.contains("  description: Public holidays\n"), calendar);
  }

  @Test
  void propertyListShowsInheritedWithTheirGroup() {
    // /cli's own properties are listed without a Group column, while /cli/holidays inherits them
    // and so shows a Group column naming /cli.
    assertEquals(List.of("INFO:       Type Name   Value\n"
        + "  -------- ------ -----\n"
        + "  variable owner  cli\n"
        + "  variable region east\n"), run("property list /cli"));
    assertEquals(List.of("INFO:       Type Name   Value Group\n"
        + "  -------- ------ ----- -----\n"
        + "  variable owner  cli   /cli\n"
        + "  variable region east  /cli\n"), run("property list /cli/holidays"));
  }

  @Test
  void aclList() {
    // The ACL was created on /cli, and listing /cli/holidays shows it under the name /cli.
    assertEquals(List.of("INFO:   Name User/Role Permissions\n"
        + "  ---- --------- -----------\n"
        + "  /cli bob       Read\n"), run("acl list /cli/holidays"));
  }

  @Test
  void groupSetMakesNamesRelative() {
    assertEquals(List.of("INFO: Group set to /admin/updaters"), run("group set /admin/updaters"));
    // After group set, the relative name "calendar" resolves to /admin/updaters/calendar.
    assertTrue(run("job show calendar").get(0).contains("  name: /admin/updaters/calendar\n"));
    assertEquals(List.of("ERROR: Group does not exist"), run("group set /nothing"));
    // The failed "group set /nothing" left the current group as it was.
    assertEquals(Name.parse("/admin/updaters"), executor.getCurrentGroup());
  }

  @Test
  void serverLicenseLoadRefusesLicenceText() throws Exception {
    // A license file is written that the server must refuse as invalid.
    Path file = Files.writeString(dir.resolve("license.yaml"), "type: FULL\nservers: 9\n");
    List<String> out = run("server license load " + file);
    assertEquals(1, out.size());
    assertTrue(out.get(0).startsWith("ERROR: Invalid license"), out.get(0));
    // An unreadable path gets its own error, distinct from an invalid license.
    assertEquals(List.of("ERROR: Could not read /nothing/license.yaml"), run("server license load /nothing/license.yaml"));
  }

  @Test
  void historyRecallsAndListsCommands() {
    // History now ends with clear, job show a, acl list b. "!!" gives the last, "!-2" the one
    // before, "!cl" the most recent that starts with cl, "!-4" reaches past three entries and
    // gives null, and no entry starts with calendar.
    run("clear");
    executor.addCommand("job show a");
    executor.addCommand("acl list b");
    assertEquals("acl list b", executor.getCommand("!!"));
    assertEquals("job show a", executor.getCommand("!-2"));
    assertEquals("clear", executor.getCommand("!cl"));
    assertNull(executor.getCommand("!-4"));
    assertNull(executor.getCommand("!calendar"));
    // history 2 lists the last two entries from before it, and the next line shows the history
    // command itself was recorded.
    assertEquals(List.of("INFO:   job show a\n  acl list b\n"), run("history 2"));
    assertEquals("history 2", executor.getCommand("!!"));
    assertEquals(List.of("ERROR: Usage: history [<n>]"), run("history two"));
  }

  @Test
  void unknownCommandsAndMissingArguments() {
    // getCommand gives null for a command it does not know, and executing that line directly
    // reports it as unknown.
    assertNull(executor.getCommand("job delete a"));
    executor.executeCommand("job delete a");
    assertEquals("ERROR: Unknown command", outputs.get(0).toString());
    assertEquals(List.of("ERROR: Usage: job show <name>"), run("job show"));
    assertEquals(List.of("ERROR: Usage: acl list <name>"), run("acl list a b"));
  }

  @Test
  void helpListsTheUsagesOfACommandPrefix() {
    // An empty prefix lists all eight commands in sorted order.
    assertEquals(List.of("acl list", "calendar show", "clear", "group set", "history", "job show", "property list",
        "server license load"), names(""));
    assertEquals(List.of("server license load"), names("se"));
    // A prefix that goes past a command name into its arguments still matches that command; "job
    // x" matches none.
    assertEquals(List.of("job show"), names("job show /a/b"));
    assertEquals(List.of(), names("job x"));
  }

  List<String> names(String prefix) {
    return executor.getUsage().getUsages(prefix, false).stream().map(Usage::name).collect(Collectors.toList());
  }

  @Test
  void passwordsAreMasked() {
    // Password arguments are masked by position after "user password", by name after
    // MELRELIX_CLUSTER_PASSWORD and after "password=". A name that merely contains "passwords" is
    // left alone.
    assertEquals("user password ******** ********", executor.maskPassword("user password bob s3cret"));
    assertEquals("config set MELRELIX_CLUSTER_PASSWORD ********", executor.maskPassword("config set MELRELIX_CLUSTER_PASSWORD s3cret"));
    assertEquals("login bob password=********", executor.maskPassword("login bob password=s3cret"));
    assertEquals("job show /ops/passwords", executor.maskPassword("job show /ops/passwords"));
  }
}
