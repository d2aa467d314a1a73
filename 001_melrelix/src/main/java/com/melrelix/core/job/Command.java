/*
 * Holds one shell command tied to a job Action, together with optional lines of standard input. It
 * converts itself to and from the protobuf ShellCommand message and produces JSON diffs between
 * two commands. addInput splits text into one list entry per line. toScript turns a plain command
 * into a script run by the configured bash, and validate rejects shell metacharacters for a
 * command that is run without a shell. duplicate copies the command through the message
 * serializer.
 */
package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Duplicatable;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Job.Action;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shell command and optional input
 */
public class Command implements Duplicatable<Command>, Message<Command> {
    private final static String MESSAGE_TAG = "command";

    /**
     * The bash program that runs a script.
     */
    @StringConfig.Annotation(defaultValue = "/bin/bash", regex = ".+")
    public static final String CONFIG_BASH = "melrelix.command.bash";

    /**
     * Location of bash
     */
    public static final String BASH = Configs.get("melrelix.command.bash");

    /**
     * Left null by the no-argument constructor until fromProto fills it in.
     */
    private Action action;
    private String command = null;
    private List<String> input = new ArrayList<>();

    /**
     * ATTENTION - Only used by message framework
     */
    public Command() {
    }

    /**
     * Uses an empty command rather than null, unlike the framework constructor, so validate and
     * the later string calls receive a String.
     */
    public Command(Action action) {
        this(action, "");
    }

    /**
     * A bare command string is treated as the START action.
     */
    public Command(String command) {
        this(Action.START, command);
    }

    public Command(Action action, String command) {
        this.action = action;
        this.command = command;
    }

    public Action getAction() {
        return action;
    }

    public String getCommand() {
        return command;
    }

    public Command setCommand(String command) {
        this.command = command;
        return this;
    }

    public List<String> getInput() {
        return input;
    }

    public boolean hasInput() {
        return !input.isEmpty();
    }

    public Command clearInput() {
        input.clear();

        return this;
    }

    public Command setInput(List<String> lines) {
        return clearInput().addInput(lines);
    }

    public Command setInput(String... lines) {
        return clearInput().addInput(lines);
    }

    /**
     * The varargs are copied into a list so that splitting happens in one place, the list
     * overload.
     */
    public Command addInput(String... lines) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, lines);

        return addInput(list);
    }

    /**
     * Splits on newline characters, so "a\nb" adds "a" and "b". String.split drops trailing empty
     * strings, so "a\n" adds only "a", while "" adds one empty line.
     */
    public Command addInput(List<String> lines) {
        for (String line : lines) {
            Collections.addAll(input, line.split("\\n"));
        }

        return this;
    }

    /**
     * Command for writing to script
     */
    public Command toScript() {
        // The only precondition is that there is no input yet. For example, "echo hi" becomes the
        // single input line and the command becomes BASH. A second call throws, because the input
        // is no longer empty.
        if (!input.isEmpty()) {
            throw new IllegalStateException(Localise.format("Command already has input"));
        }

        // Add command to script input
        input.add(command);

        // Swap command to bash
        command = BASH;
        return this;
    }

    public void validate() throws IllegalArgumentException {
        validate(command);
    }

    /**
     * Validate the command does not contain:
     * <ul>
     * <li>shell redirects, '<' or '>'
     * <li>shell pipes, '|'
     * <li>shell command sequences, ';'
     * <li>command substitution, '`'
     * <li>variable substitution, '$'
     * <li>globbing, '*' '?' or '[' ']'
     * </ul>
     * An alternative to validation is to pass the command through sh
     */
    public static void validate(String command) throws IllegalArgumentException {
        // The checks run in a fixed order, so only the first matching category is reported. For
        // example, "a | b > c" is rejected as a pipe.
        if (command.contains("|")) {
            throw new IllegalArgumentException(Localise.format("Shell pipes are not supported."));
        } else if (command.contains("<") || command.contains(">")) {
            throw new IllegalArgumentException(Localise.format("Shell redirects are not supported."));
        } else if (command.contains(";")) {
            throw new IllegalArgumentException(Localise.format("Shell command sequences is not supported."));
        } else if (command.contains("`")) {
            throw new IllegalArgumentException(Localise.format("Shell command substitution is not supported."));
        } else if (command.contains("$")) {
            throw new IllegalArgumentException(Localise.format("Shell variable substitution is not supported."));
        } else if (command.contains("*") || command.contains("?") || command.contains("[") || command.contains("]")) {
            throw new IllegalArgumentException(Localise.format("Shell globbing in not supported"));
        }
    }

    @Override
    public String toString() {
        return String.format("%s: %s", StringUtils.capitalise(action), command);
    }

    public static JSONArray diffCommand(Command before, Command after) {
        // Compares only the command strings, and passes null for a side whose Command is missing.
        return Diff.diff(((before != null) ? before.getCommand() : null), ((after != null) ? after.getCommand() : null));
    }

    /**
     * Returns an empty array when both sides are null or the inputs are equal. Otherwise it
     * returns a [before, after] pair of line arrays, with JSON null standing in for a missing
     * side.
     */
    public static JSONArray diffInput(Command before, Command after) {
        JSONArray diff = new JSONArray();

        if (before != null) {
            if (after != null) {
                if (!before.input.equals(after.input)) {
                    diff.put(JSON.array(before.input));
                    diff.put(JSON.array(after.input));
                }

            } else {
                diff.put(JSON.array(before.input));
                diff.put(JSONObject.NULL);
            }

        } else if (after != null) {
            diff.put(JSONObject.NULL);
            diff.put(JSON.array(after.input));
        }

        return diff;
    }

    // Message
    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.ShellCommand.Builder toProto() {
        ProtoJob.ShellCommand.Builder builder = ProtoJob.ShellCommand.newBuilder();

        // START is never written and an empty command is left unset. fromProto turns an unset
        // command back into an empty string, not null.
        if (action != Action.START) {
            builder.setAction(action.toProto());
        }

        if (!StringUtils.isNullOrEmpty(command)) {
            builder.setCommand(command);
        }

        builder.addAllInput(input);

        return builder;
    }

    @Override
    public Command fromProto(byte[] data) throws InvalidProtocolBufferException {
        // Replaces all state, and clears the input before refilling it so that a reused instance
        // does not pile up lines. The lines are taken as stored and are not split again.
        ProtoJob.ShellCommand proto = ProtoJob.ShellCommand.parseFrom(data);

        action = Action.fromProto(proto.getAction());
        command = proto.hasCommand() ? proto.getCommand() : "";
        input.clear();
        input.addAll(proto.getInputList());

        return this;
    }

    @Override
    public Command duplicate() {
        // Copying through the serializer gives the duplicate its own input list, so changing one
        // copy's lines does not touch the other.
        return (Command) new MessageSerializer().duplicate(this);
    }

}
