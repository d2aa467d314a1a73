package com.melrelix.cli;

import com.melrelix.core.CommandStack;
import com.melrelix.core.FileUtils;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyList;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.Usage;
import com.melrelix.core.UsageFormatter;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.LicenseCommand;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.calendar.Calendar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the command lines of a terminal through a connection to the cluster and tells the listener
 * their output. A command is a method of this class with a {@link Usage}, which also gives the help;
 * the command history is kept in a {@link CommandStack}. Names are absolute or relative to the
 * current group, which "group set" changes.
 */
public class CommandExecutor {

  /**
   * How many commands the history keeps.
   */
  static final int HISTORY_SIZE = 100;

  /**
   * Shown in place of each word of a password.
   */
  static final String PASSWORD_MASK = "********";

  /**
   * A word naming a password, e.g. "password" or "MELRELIX_CLUSTER_PASSWORD", up to its value, which
   * follows after "=", ":" or spaces.
   */
  private static final Pattern passwordPattern = Pattern.compile("(?i)password\\S*?(?:[=:]|\\s+)");

  private final CommandConnection connection;
  private final CommandListener listener;
  private final ByteArrayOutputStream historyOutput = new ByteArrayOutputStream();
  private final CommandStack commandStack = new CommandStack(historyOutput, HISTORY_SIZE);
  private final UsageFormatter usage = new UsageFormatter(this);
  private final Map<String, Method> commands = new HashMap<String, Method>();
  private String defaultIndent = "  ";
  private Name currentGroup = Name.ROOT;

  public CommandExecutor(CommandConnection connection, CommandListener listener) {
    this.connection = connection;
    this.listener = listener;
    for (Method method : getClass().getDeclaredMethods()) {
      Usage command = method.getAnnotation(Usage.class);
      if (command != null) {
        commands.put(command.name(), method);
      }
    }
  }

  /**
   * The text at the start of each line of a command's result, e.g. of a table; two spaces by
   * default.
   */
  public void setDefaultIndent(String indent) {
    this.defaultIndent = indent;
  }

  public UsageFormatter getUsage() {
    return usage;
  }

  public Name getCurrentGroup() {
    return currentGroup;
  }

  /**
   * Adds a command line to the history, e.g. one the front end ran itself.
   */
  public void addCommand(String command) {
    commandStack.add(command);
  }

  /**
   * The command line to run for the input: a history reference ("!!", "!-n", "!prefix") gives the
   * command it names, any other input itself. Null when the reference matches nothing or the line
   * is no known command.
   */
  public String getCommand(String input) {
    String command = input.startsWith("!") ? commandStack.get(input) : input;
    // the stack echoes a recalled command, which is not shown
    historyOutput.reset();
    return command != null && !usage.getUsages(command.trim().replaceAll("\\s+", " "), true).isEmpty() ? command : null;
  }

  /**
   * The command line with the value of a password masked, and every word after it, e.g. "config set
   * MELRELIX_CLUSTER_PASSWORD secret" gives "config set MELRELIX_CLUSTER_PASSWORD ********" and
   * "password=secret" gives "password=********".
   */
  public String maskPassword(String command) {
    Matcher m = passwordPattern.matcher(command);
    if (!m.find()) {
      return command;
    }
    return command.substring(0, m.end()) + command.substring(m.end()).replaceAll("\\S+", PASSWORD_MASK);
  }

  /**
   * Runs a command line, adding it to the history; its output goes to the listener.
   */
  public void executeCommand(String command) {
    List<String> args = new ArrayList<String>(Arrays.asList(command.trim().split("\\s+")));
    String line = String.join(" ", args);
    List<Usage> usages = usage.getUsages(line, true);
    if (usages.isEmpty()) {
      error(Localise.format("Unknown command"));
      return;
    }
    // the usages come in name order, so the last has the longest name, e.g. "job show" after "job"
    Usage commandUsage = usages.get(usages.size() - 1);
    // "history" adds itself once it has listed the commands before it
    if (!commandUsage.name().equals("history")) {
      commandStack.add(line);
    }
    args.subList(0, commandUsage.name().split(" ").length).clear();
    Method method = commands.get(commandUsage.name());
    // arguments in brackets, e.g. "[<n>]", may be left out
    if (args.size() > method.getParameterCount()
        || args.size() < method.getParameterCount() && !commandUsage.args().startsWith("[")) {
      error(Localise.format("Usage: %1$s %2$s", commandUsage.name(), commandUsage.args()));
      return;
    }
    while (args.size() < method.getParameterCount()) {
      args.add(null);
    }
    try {
      method.invoke(this, args.toArray());
    } catch (ReflectiveOperationException e) {
      Exception cause = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      listener.commandOutput(new CommandOutput(CommandOutput.Level.ERROR,
          Localise.format("Unexpected error running %s", commandUsage.name()), cause));
    }
  }

  @Usage(name = "job show", args = "<name>", description = "Show a job")
  private void jobShow(String path) {
    Name name = getName(path);
    JobQuery.Response response = name != null ? (JobQuery.Response) sendReceive(new JobQuery(name)) : null;
    if (response == null) {
      return;
    }
    if (response.getJobs().isEmpty()) {
      error(Localise.format("Unknown job %s", name));
    }
    for (Job job : response.getJobs()) {
      // secret property values only for those who may change the job
      output(JSONUtils.toYAML(job.toJSON(connection.hasPermission(job.getName(), ACL.Permission.WRITE))));
    }
  }

  @Usage(name = "calendar show", args = "<name>", description = "Show a calendar")
  private void calendarShow(String path) {
    Name name = getName(path);
    CalendarQuery.Response response = name != null ? (CalendarQuery.Response) sendReceive(new CalendarQuery(name)) : null;
    if (response == null) {
      return;
    }
    if (response.getCalendars().isEmpty()) {
      error(Localise.format("Unknown calendar %s", name));
    }
    for (Calendar calendar : response.getCalendars()) {
      output(JSONUtils.toYAML(calendar.toJSON()));
    }
  }

  @Usage(name = "property list", args = "<name>", description = "List the properties of a group or job, with those it inherits")
  private void propertyList(String path) {
    Name name = getName(path);
    PropertyQuery.Response response = name != null ? (PropertyQuery.Response) sendReceive(new PropertyQuery(name, false)) : null;
    if (response == null) {
      return;
    }
    List<Property> properties = response.getProperties(0);
    if (properties.isEmpty()) {
      info(Localise.format("No properties"));
    } else {
      output(new PropertyList(name, connection.getACLValidator()).addProperties(properties).asTable().toString());
    }
  }

  @Usage(name = "acl list", args = "<name>", description = "List the access control list that applies to a name")
  private void aclList(String path) {
    Name name = getName(path);
    ACLQuery.Response response = name != null ? (ACLQuery.Response) sendReceive(new ACLQuery(name)) : null;
    if (response == null) {
      return;
    }
    List<ACL> acls = new ArrayList<ACL>(response.getACLs(0));
    if (acls.isEmpty()) {
      info(Localise.format("No ACLs"));
      return;
    }
    Collections.sort(acls);
    TableFormatter table = new TableFormatter()
        .addColumns(Localise.format("Name"), Localise.format("User/Role"), Localise.format("Permissions"));
    for (ACL acl : acls) {
      table.startRow().addValue(acl.getName()).addValue(acl.getUserRole()).addValue(String.join(", ", acl.getPermissionLabels()));
    }
    output(table.toString());
  }

  @Usage(name = "group set", args = "<name>", description = "Set the current group, which relative names start from")
  private void groupSet(String path) {
    Name name = getName(path);
    if (name != null && sendReceive(new GroupQuery(name)) != null) {
      currentGroup = name;
      info(Localise.format("Group set to %s", name));
    }
  }

  @Usage(name = "server license load", args = "<file>", description = "Load the server license from a file")
  private void serverLicenseLoad(String fileName) {
    String license;
    try {
      license = FileUtils.read(new File(fileName));
    } catch (IOException e) {
      // the exception's message is only the file name
      error(Localise.format("Could not read %s", fileName));
      return;
    }
    if (sendReceive(new LicenseCommand(LicenseCommand.Type.LOAD, license)) != null) {
      info(Localise.format("License loaded"));
    }
  }

  @Usage(name = "history", args = "[<n>]", description = "List the last n commands, or all")
  private void history(String n) {
    String command = n != null ? "history " + n : "history";
    // the stack lists the commands and gives "" for a history command, or the line itself for none
    if (!commandStack.get(command).isEmpty()) {
      error(Localise.format("Usage: %1$s %2$s", "history", "[<n>]"));
    } else if (historyOutput.size() > 0) {
      listener.commandOutput(new CommandOutput(historyOutput.toString()));
    }
    historyOutput.reset();
  }

  @Usage(name = "clear", description = "Clear the screen")
  private void clear() {
    // the front end clears its screen; the command is only kept in the history
  }

  /**
   * An absolute name, or one relative to the current group, e.g. "job1" in group "/g1" is
   * "/g1/job1". Null, and an error told, if it cannot be parsed.
   */
  private Name getName(String path) {
    Name name = path.startsWith(Name.SEPARATOR) ? Name.parse(path) : Name.parse(currentGroup, path);
    if (name == null) {
      error(Localise.format("Invalid name %s", path));
    }
    return name;
  }

  /**
   * The server's response, or null, and its message told as an error, if it failed. A failure may
   * arrive as a bare result rather than the message's response.
   */
  private ResultMessage sendReceive(CommandMessage message) {
    ResultMessage response = connection.sendReceive(message);
    if (response.getResult().wasSuccess()) {
      return response;
    }
    error(response.getResult().getMessage());
    return null;
  }

  /**
   * A command's result, e.g. a table, each line indented by the default indent.
   */
  private void output(String text) {
    listener.commandOutput(new CommandOutput(text.replaceAll("(?m)^", defaultIndent)));
  }

  private void info(String message) {
    listener.commandOutput(new CommandOutput(message));
  }

  private void error(String message) {
    listener.commandOutput(new CommandOutput(CommandOutput.Level.ERROR, message));
  }
}
