/*
 * A job that runs shell commands on a named host as a named user, keeping at most one Command per
 * Action. Its actions go through the inherited AgentJob execute, which uses getHostName to pick a
 * command queue. setCommand and removeCommand keep the job's supported actions in step with the
 * commands map, and KILL is added and removed together with START. expand fills in the TZ and PATH
 * environment properties and formats every command and input line. toProto and fromProto carry
 * every command, while the JSON forms and diff cover only the START command.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandJob extends AgentJob {
    private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.CommandJob".hashCode();

    /**
     * The job accepts environment and variable properties, and getDefaultPropertyType picks
     * ENVIRONMENT.
     */
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.ENVIRONMENT,
                                                                               Property.Type.VARIABLE);

    public static final String JSON_USER = "user";
    public static final String JSON_USER_NAME = "username";
    public static final String JSON_HOST = "host";
    public static final String JSON_HOST_NAME = "hostname";
    public static final String JSON_COMMAND = "command";
    public static final String JSON_INPUT = "input";

    /**
     * The PATH of a command that sets none. A user's own PATH is set in the config of this name
     * followed by the lower-case user name, e.g. "melrelix.environment.path.ops".
     */
    @StringConfig.Annotation(defaultValue = "/bin:/usr/bin")
    public static final String CONFIG_ENVIRONMENT_PATH = "melrelix.environment.path";

    /**
     * Both start empty, and the length and toLowerCase calls in this class expect them to hold a
     * String.
     */
    private String userName = "";
    private String hostName = "";

    /**
     * Keyed by each command's own action, so storing a second command for the same action replaces
     * the first.
     */
    private Map<Action, Command> commands = new HashMap<>();

    /**
     * ATTENTION - Only used by message framework
     */
    public CommandJob() {
    }

    /**
     * The commands are duplicated, so expand, which rewrites commands in place, changes only this
     * copy and never the source job.
     */
    public CommandJob(Job job) {
        super(job);

        if (job instanceof CommandJob) {
            CommandJob j = (CommandJob) job;

            userName = j.userName;
            hostName = j.hostName;

            for (Command command : j.commands.values()) {
                commands.put(command.getAction(), command.duplicate());
            }
        }
    }

    public CommandJob(Name name) {
        this(name, null);
    }

    /**
     * A START command is set only when the template gives a non-empty command, so a job without
     * one has no START or KILL action yet.
     */
    public CommandJob(Name name, PropertyDefaults defaults) {
        super(name, defaults);

        if (defaults != null) {
            userName = defaults.getTemplateValue(JSON_USER, "");
            hostName = defaults.getTemplateValue(JSON_HOST, "");

            String command = defaults.getTemplateValue(JSON_COMMAND, false);
            if (!StringUtils.isNullOrEmpty(command)) {
                setCommand(new Command(command));
            }
        }
    }

    /**
     * Check all arguments are present to enable the job
     */
    @Override
    public String canEnableReason() {
        return canEnableReason(true /* Has user */);
    }

    @SuppressWarnings({ "SameParameterValue", "BooleanMethodIsAlwaysInverted" })
    protected String canEnableReason(boolean hasUser) {
        if (hasUser && getUserName().length() < 1) {
            return "Job has no user";
        }

        if (getHostName().length() < 1) {
            return "Job has no host";
        }

        Command command = getCommand(Action.START);
        // A command made only of whitespace counts as missing.
        if (command == null || command.getCommand().trim().isEmpty()) {
            return "Job has no command";
        }

        return super.canEnableReason();
    }

    @Override
    public Type getType() {
        return Type.COMMAND;
    }

    @Override
    public Property.Type getDefaultPropertyType() {
        return Property.Type.ENVIRONMENT;
    }

    @Override
    public List<Property.Type> getPropertyTypes() {
        return propertyTypes;
    }

    @Override
    public boolean isEchoJob() {
        return NetUtils.isEchoHost(hostName);
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    public CommandJob setHostName(String hostName) {
        this.hostName = hostName;

        return this;
    }

    public String getUserName() {
        return userName;
    }

    public CommandJob setUserName(String userName) {
        this.userName = userName;

        return this;
    }

    /**
     * This is a live view of the map's values, so later setCommand or removeCommand calls show
     * through it.
     */
    public Collection<Command> getCommands() {
        return commands.values();
    }

    public Command getCommand() {
        return getCommand(Action.START);
    }

    public Command getCommand(Action action) {
        return commands.get(action);
    }

    /**
     * START also brings KILL, so any job that can be started can be killed.
     */
    public CommandJob setCommand(Command command) {
        Action action = command.getAction();

        commands.put(action, command);
        addAction(action);

        // If the START action is added then we always support KILL
        if (action == Action.START) {
            addAction(Action.KILL);
        }

        return this;
    }

    /**
     * Returns false without touching the actions when no command is stored for that action.
     * Removing START drops the KILL action, but a separately stored KILL command stays in the map.
     */
    public boolean removeCommand(Action action) {
        if (commands.remove(action) == null) {
            return false;
        }

        removeAction(action);

        if (action == Action.START) {
            removeAction(Action.KILL);
        }

        return true;
    }

    public boolean hasCommand(Action action) {
        return commands.containsKey(action);
    }

    /**
     * Expand properties to form a job with explicit values
     */
    @Override
    protected Job expand(VariableFormatter formatter) {
        super.expand(formatter);

        // Add the timezone as a property so that it can be used in scripts
        if (!hasProperty("TZ")) {
            // Uses the job's time zone ID, for example "Europe/London", so scripts see the same
            // zone that the job runs in.
            setProperty(new Property("TZ", getTimeZone().getID()));
        }

        // Add a path if one isn't already present
        if (!hasProperty("PATH")) {
            // Per-user key, e.g. user "Ops" gives "melrelix.environment.path.ops". The general
            // key is used when that value is unset or empty.
            String name = String.format("%s.%s", "melrelix.environment.path", userName.toLowerCase());
            String value = Configs.get(name);
            if (StringUtils.isNullOrEmpty(value)) {
                value = Configs.get("melrelix.environment.path");
            }
            // Both config lookups fall back in the order described above. An existing PATH
            // property always takes precedence over the config.
            setProperty(new Property("PATH", value));
        }

        // Format all commands and script input
        for (Command command : commands.values()) {
            command.setCommand(formatter.expand(command.getCommand()));

            if (command.hasInput()) {
                // The lines are copied first because getInput returns the live list, which
                // clearInput then empties.
                List<String> lines = new ArrayList<>(command.getInput());
                command.clearInput();
                for (String line : lines) {
                    // addInput splits again, so a line whose expansion contains a newline becomes
                    // several input lines.
                    command.addInput(formatter.expand(line));
                }
            }
        }

        return this;
    }

    // JSON serialisation
    @Override
    public JSONObject diff(Job that, boolean showSecrets) {
        // Adds user, host, command and input entries only when they differ, and compares only the
        // START commands of the two jobs.
        JSONObject diffs = super.diff(that, showSecrets);

        if (that instanceof CommandJob) {
            CommandJob cThat = (CommandJob) that;

            JSONArray diff = Diff.diff(userName, cThat.userName);
            if (diff.length() > 0) {
                diffs.put(JSON_USER, diff);
            }

            diff = Diff.diff(hostName, cThat.hostName);
            if (diff.length() > 0) {
                diffs.put(JSON_HOST, diff);
            }

            Command thisCommand = getCommand();
            Command thatCommand = cThat.getCommand();

            diff =Command.diffCommand(thisCommand, thatCommand);
            if (diff.length() > 0) {
                diffs.put(JSON_COMMAND, diff);
            }

            diff = Command.diffInput(thisCommand, thatCommand);
            if (diff.length() > 0) {
                diffs.put(JSON_INPUT, diff);
            }
        }

        return diffs;
    }

    @Override
    public JSONObject toJSON(boolean showSecrets) {
        JSONObject json = super.toJSON(showSecrets);

        if (!StringUtils.isNullOrEmpty(userName)) {
            json.put(JSON_USER, userName);
        }

        if (!StringUtils.isNullOrEmpty(hostName)) {
            json.put(JSON_HOST, hostName);
        }

        Command command = getCommand();
        if (command != null) {
            json.put(JSON_COMMAND, command.getCommand());

            if (command.hasInput()) {
                JSONArray array = new JSONArray();
                for (String line : command.getInput()) {
                    array.put(line);
                }
                json.put(JSON_INPUT, array);
            }
        }

        return json;
    }

    @Override
    public CommandJob fromJSON(JSONObject json) {
        super.fromJSON(json);

        // "username" and "hostname" take precedence over "user" and "host", which toJSON writes.
        // If both are absent, optString yields an empty string.
        userName = json.has(JSON_USER_NAME) ? json.getString(JSON_USER_NAME) : json.optString(JSON_USER);

        hostName = json.has(JSON_HOST_NAME) ? json.getString(JSON_HOST_NAME) : json.optString(JSON_HOST);

        commands.clear();

        if (json.has(JSON_COMMAND)) {
            Command command = new Command(json.getString(JSON_COMMAND));

            if (json.has(JSON_INPUT)) {
                JSONArray array = json.getJSONArray(JSON_INPUT);

                List<String> lines = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    lines.add(array.getString(i));
                }
                // setInput splits each array entry on newlines, as addInput does.
                command.setInput(lines);
            }

            setCommand(command);
        }

        return this;
    }

    @Override
    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    @Override
    public ProtoJob.Job.Builder toProto(boolean summary) {
        ProtoJob.Job.Builder baseBuilder = super.toProto(summary);

        ProtoJob.CommandJob.Builder builder = ProtoJob.CommandJob.newBuilder();

        // A summary omits the user, the host and the commands, but still attaches an empty
        // CommandJob extension.
        if (!summary) {
            if (userName.length() > 0) {
                builder.setUserName(userName);
            }

            if (hostName.length() > 0) {
                builder.setHostName(hostName);
            }

            for (Command command : commands.values()) {
                builder.addCommand(command.toProto());
            }
        }

        baseBuilder.setCommandExt(builder);

        return baseBuilder;
    }

    @Override
    public CommandJob fromProto(byte[] data) throws InvalidProtocolBufferException {
        // The extension is read from the raw bytes before the base fields are loaded. Each command
        // is rebuilt through a byte round trip and passed to setCommand, which restores the
        // actions, including KILL when START is present.
        ProtoJob.CommandJob proto = ProtoJob.Job.parseFrom(data).getCommandExt();

        super.fromProto(data);

        // Missing fields become empty strings, which keeps both names non-null.
        setUserName(proto.hasUserName() ? proto.getUserName() : "");
        setHostName(proto.hasHostName() ? proto.getHostName() : "");

        commands.clear();
        for (ProtoJob.ShellCommand command : proto.getCommandList()) {
            setCommand(new Command().fromProto(command.toByteArray()));
        }

        return this;
    }

}
