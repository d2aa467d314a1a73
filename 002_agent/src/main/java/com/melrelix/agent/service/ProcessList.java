package com.melrelix.agent.service;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Output;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

/**
 * The processes of a host, read from the output of its process list command, as a tree of
 * parents and children.
 */
public class ProcessList {

    static final Logger logger = LogUtils.getLogger(ProcessList.class);

    /**
     * Lists every process, one a line without a header, as its pid, parent pid, user and command
     * line, e.g. "4242 4200 ops bash -c sleep 60". The user column is widened so that a long user
     * name is not cut. Looked up for the host's OS.
     */
    @StringConfig.Annotation(defaultValue = "ps -e -o pid= -o ppid= -o user:64= -o args=")
    public static final String COMMAND_PROCESS_LIST = "melrelix.agent.command.process.list";

    static {
        Configs.addConfigs(ProcessList.class);
    }

    private final Program.OS os;
    private final Map<Integer, Process> processes = new HashMap<Integer, Process>();

    public ProcessList(Program.OS os) {
        this.os = os;
    }

    public String getProcessListCommand() {
        return (String) Configs.get(COMMAND_PROCESS_LIST, os);
    }

    /**
     * Adds the processes of the process list command's output, then links each to its parent. A
     * line that does not start with two numbers and a user is skipped.
     */
    public void addProcessList(Output output) {
        for (String line : output.getLines()) {
            String[] fields = line.trim().split("\\s+", 4);
            try {
                processes.put(Integer.parseInt(fields[0]), new Process(Integer.parseInt(fields[1]), fields[2], fields.length > 3 ? fields[3] : ""));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                Localise.logDebug(logger, "Skipping process line %s", line);
            }
        }
        for (Map.Entry<Integer, Process> entry : processes.entrySet()) {
            Process parent = processes.get(entry.getValue().parentPid);
            if (parent != null && entry.getValue() != parent) {
                parent.childPids.add(entry.getKey());
            }
        }
    }

    public boolean isEmpty() {
        return processes.isEmpty();
    }

    /**
     * @return the process, or null if the list does not hold the pid
     */
    public Process getProcess(int pid) {
        return processes.get(pid);
    }

    public static class Process {

        private final int parentPid;
        private final String user;
        private final String command;
        private final Collection<Integer> childPids = new TreeSet<Integer>();

        Process(int parentPid, String user, String command) {
            this.parentPid = parentPid;
            this.user = user;
            this.command = command;
        }

        public String getUser() {
            return user;
        }

        public String getCommand() {
            return command;
        }

        public Collection<Integer> getChildPids() {
            return childPids;
        }
    }
}
