package com.melrelix.agent.service;

import com.melrelix.agent.EchoUtil;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.agent.AgentService;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Agent service that runs command jobs locally or over a shell on the job's host, and kills them
 * using a PID file recorded at start.
 */
public class CommandService extends AgentService implements LifecycleListener {

    static Logger logger = LogUtils.getLogger(CommandService.class);

    public static final String SERVICE_NAME = "Command";

    /**
     * %1$s receives the job name's path with its first character dropped and '/', '@' and ':'
     * turned into '_'.
     */
    @StringConfig.Annotation(defaultValue = "/tmp/.melrelix.%1$s.pid")
    public static final String FILE_PID = "melrelix.agent.job.pid.file";

    @BooleanConfig.Annotation(defaultValue = true, description = "Check that command jobs hosts are reachable, before trying to start a job on them.")
    public static final String CHECK_HOSTS_REACHABLE = "melrelix.agent.check.hosts.reachable";

    @BooleanConfig.Annotation(defaultValue = false, description = "ssh directly to the command job user, rather than ssh'ing as bc-daemon and then sudo'ing to the command job user.")
    public static final String SSH_DIRECT = "melrelix.agent.ssh.direct";

    @StringConfig.Annotation(defaultValue = "cat %s")
    public static final String COMMAND_CAT = "melrelix.agent.command.cat";

    /**
     * The quoted delimiter must equal COMMAND_JOB_EOF, since the job's input lines are fed as a
     * here-document ending with that line; quoting it also stops the shell expanding the input.
     */
    @StringConfig.Annotation(defaultValue = "%s 2>&1 << '<< EOF >>'")
    public static final String COMMAND_JOB = "melrelix.agent.command.job";

    /**
     * %1$s is the echo command and %2$s the job command; the same delimiter rule as COMMAND_JOB
     * applies.
     */
    @StringConfig.Annotation(defaultValue = "%1$s %2$s 2>&1 << '<< EOF >>'")
    public static final String COMMAND_JOB_ECHO = "melrelix.agent.command.job.echo";

    @StringConfig.Annotation(defaultValue = "<< EOF >>")
    public static final String COMMAND_JOB_EOF = "melrelix.agent.command.job.eof";

    @StringConfig.Annotation(defaultValue = "kill -9 %s")
    public static final String COMMAND_KILL = "melrelix.agent.command.kill";

    /**
     * $$ is the shell's own pid. The columns must match COMMAND_PROCESS, because getPid compares
     * this saved line with a fresh one.
     */
    @StringConfig.Annotation(defaultValue = "ps -p $$ -o pid= -o user= -o lstart= > %s")
    public static final String COMMAND_PID_SAVE = "melrelix.agent.command.pid.save";

    @StringConfig.Annotation(defaultValue = "ps -p %s -o pid= -o user= -o lstart=")
    public static final String COMMAND_PROCESS = "melrelix.agent.command.process";

    @StringConfig.Annotation(defaultValue = "rm %s")
    public static final String COMMAND_RM = "melrelix.agent.command.rm";

    @StringConfig.Annotation(defaultValue = "%1$s")
    public static final String COMMAND_SELF = "melrelix.agent.command.self";

    @StringConfig.Annotation(defaultValue = "env -i %1$s %2$s | tee -i %3$s")
    public static final String COMMAND_SELF_TEE = "melrelix.agent.command.self.tee";

    /**
     * -n makes sudo fail instead of prompting for a password.
     */
    @StringConfig.Annotation(defaultValue = "sudo -n -u %1$s %2$s")
    public static final String COMMAND_SUDO = "melrelix.agent.command.sudo";

    /**
     * Both the command and the tee run as the job user, so the output file is written with that
     * user's permissions.
     */
    @StringConfig.Annotation(defaultValue = "sudo -n -u %1$s %2$s %3$s | sudo -n -u %1$s tee -i %4$s")
    public static final String COMMAND_SUDO_TEE = "melrelix.agent.command.sudo.tee";

    /**
     * The command an echo job runs in place of its own, given the job command as its arguments, and
     * the job's output file and input lines on its input. A bare name is found in MELRELIX_BIN_DIR.
     */
    @StringConfig.Annotation(defaultValue = "melrelix-echo", regex = ".+")
    public static final String ECHO_COMMAND = "melrelix.echo.command";

    /**
     * The directory of the MelreLix programs, e.g. the echo command.
     */
    @StringConfig.Annotation(defaultValue = "/usr/local/bin", regex = ".+", startup = true)
    public static final String BIN_DIR = "MELRELIX_BIN_DIR";

    private static void initConfigs() {
        Configs.addConfigs(CommandService.class);
    }

    static {
        initConfigs();
    }

    /**
     * Read in the CommandProcess constructor, so it must be set before execute is called.
     */
    private boolean alwaysUseSsh = false;

    public CommandService() {
        this(null);
    }

    /**
     * @param instance
     */
    public CommandService(HazelcastInstance instance) {

        super(SERVICE_NAME);

        /* Want to listen for connection events */
        if (instance != null) {
            // Without an instance no lifecycle events arrive, so configs are never re-registered
            // on reconnect.
            instance.getLifecycleService().addLifecycleListener(this);
        }
    }

    @Override
    protected void init() {
    }

    /**
     * Ignores "localhost", and always ssh's.
     *
     * @param alwaysUseSsh
     * @return this object (to allow method chaining)
     */
    public CommandService setAlwaysUseSsh(boolean alwaysUseSsh) {
        this.alwaysUseSsh = alwaysUseSsh;
        return this;
    }

    @Override
    public Job.Type getJobType() {
        return Job.Type.COMMAND;
    }

    public void close() {
    }

    @Override
    public void execute(JobExecute command) throws ServiceException {

        /*
         * Asynchronous job start (job runs concurrently):
         */
        new CommandProcess(command, false);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.hazelcast.core.LifecycleListener#stateChanged(com.hazelcast.core.LifecycleEvent
     * )
     */
    @Override
    public void stateChanged(LifecycleEvent event) {

        Localise.logDebug(logger, "connection - %1$s", event.getState().toString());

        // Configs are registered again on each client connection.
        if (event.getState() == LifecycleEvent.LifecycleState.CLIENT_CONNECTED) {
            initConfigs();
        }
    }

    public class CommandProcess implements Runnable {

        private final CommandJob job;
        private final Job.Action action;
        private Shell shell = null;
        private final Status status;
        private final boolean localHost;
        private final String userName;
        private boolean targetUser;
        private final File pidFile;
        private boolean pidFileCreated = false;

        /*
         * JUnit: true => don't start the shell in a separate thread
         */
        public CommandProcess(final JobExecute command, final boolean jUnit) throws ServiceException {

            /*
             * Check job type:
             */
            Job.Type type = command.getJob().getType();
            if (type != Job.Type.COMMAND) {
                throw new ServiceException(Localise.format("Unsupported job type - %s", type));
            }
            this.job = (CommandJob) command.getJob();

            /*
             * Check the requested action:
             */
            this.action = command.getAction();

            switch (action) {
            case START:
                try {
                    /* Validate the command to be executed. */
                    job.getCommand().validate();
                } catch (IllegalArgumentException e) {
                    // Validation failures are reported with the raw command as the description.
                    throw new ServiceException(e.getMessage(), e).setDescription(job.getCommand().getCommand());
                }
                break;

            case KILL:
                break;

            default:
                throw new ServiceException(Localise.format("Unsupported action - %s", action));
            }

            try {
                // alwaysUseSsh sends even local or echo hosts down the remote path.
                this.localHost = !alwaysUseSsh && CommandService.isLocalHost(job.getHostName());
            } catch (UnknownHostException e) {
                throw new ServiceException(Localise.format("Unknown host - %s", job.getHostName()));
            }

            /*
             * Create a status object to pass around.
             */
            this.status = new Status(job.getName(), Status.State.STOPPED);

            /*
             * Things we need to know:
             */
            this.userName = job.getUserName();
            // May be forced to true in run() when SSH_DIRECT is set.
            this.targetUser = CommandService.isTargetUser(this.userName);
            // The shell is still null here, so the file name comes from the OS-independent
            // FILE_PID value.
            this.pidFile = getPidFile(job.getName());

            if (!jUnit) {
                /*
                 * Run asynchronously in a separate thread.
                 */
                ThreadUtils.submit(this);
            }
        }

        protected Shell getShell() {
            return shell;
        }

        protected Status getStatus() {
            return status;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {

            /*
             * Ensure that we disconnect from the host once the job has
             * completed.
             */
            try {

                /*
                 * Start the shell in this thread.
                 */
                try {

                    Map<String, String> debugEnvironment = new HashMap<String, String>();

                    if (logger.isDebugEnabled()) {
                        /*
                         * Tag the shell environment with the job name when
                         * debugging.
                         */
                        debugEnvironment.put("_bcJobName", job.getName().toString());
                    }

                    if (!localHost) {
                        /*
                         * Before attempting to connect to a remote box,
                         * double check that it is reachable.
                         *
                         * This also allows us to report a meaningful message
                         * if the hostname is invalid - we can assume it is not
                         * an echo/local box because we've already ruled those
                         * out.
                         */
                        String hostName = job.getHostName();
                        try {
                            InetAddress address = InetAddress.getByName(hostName);
                            // An unknown host gives the same message as an unreachable one; the
                            // reachability check itself can be switched off.
                            if ((Boolean) Configs.get(CHECK_HOSTS_REACHABLE)) {
                                if (!NetUtils.isReachable(address)) {
                                    notifyListener(new Status(job.getName(), Status.Result.ERROR).setMessage(Localise.format("Could not connect to %s - not reachable", hostName)));
                                    return;
                                }
                            }
                        } catch (UnknownHostException e) {
                            notifyListener(new Status(job.getName(), Status.Result.ERROR).setMessage(Localise.format("Could not connect to %s - not reachable", hostName)));
                            return;
                        }
                    }

                    if (localHost) {

                        /*
                         * Local host, so no need to connect to a remote box.
                         */
                        shell = new Shell(null, null, debugEnvironment);

                    } else if ((Boolean) Configs.get(SSH_DIRECT)) {

                        /*
                         * Connect directly as the job user on the remote box.
                         */
                        shell = new Shell(job.getHostName(), userName, debugEnvironment);
                        // Logged in as the job user, so later commands run without sudo.
                        targetUser = true;

                    } else {

                        /*
                         * Log in as the daemon user, and sudo to the job's user
                         * when running commands.
                         */
                        shell = new Shell(job.getHostName(), null, debugEnvironment);
                    }

                    // Each failed connection is reported as an ERROR status and the run ends; the
                    // finally block still closes the shell.
                    if (!shell.isConnected()) {
                        notifyListener(new Status(job.getName(), Status.Result.ERROR).setMessage(Localise.format("Could not connect to %1$s - %2$s", job.getHostName(), shell.getErrorMessage())));
                        return;
                    }

                } catch (Exception e) {

                    notifyListener(new Status(job.getName(), e));
                    return;
                }

                Localise.logTrace(logger, "%s: shell started", job.getName());

                /*
                 * Execute the requested action.
                 */
                try {

                    switch (action) {

                    case START:
                        try {
                            start();
                        } finally {
                            // Runs after start() on every path once it has created the PID file,
                            // so an "Already running" start leaves the running job's file.
                            // Deleting needs a command on the shell, so it is skipped once the
                            // connection is lost.
                            if (pidFileCreated && (shell != null) && (shell.isConnected())) {
                                deletePidFile();
                            }
                        }
                        break;

                    case KILL:
                        kill();
                        break;
                    }

                } catch (Exception e) {
                    notifyListener(new Status(job.getName(), e));
                }

            } finally {
                // Closes the shell on every exit path, including the early returns above.
                if (shell != null) {
                    shell.close();
                }
            }
        }

        /*
         * Start the job command, recording the shell's process details in a
         * PID file beforehand.
         */
        private void start() throws IOException, ServiceException {

            /*
             * Create EchoUtil object.
             */
            EchoUtil echo = new EchoUtil(job);

            /*
             * Already running?
             */
            Name name = job.getName();
            // getPid returns -1 when the PID file is missing or names a process that no longer
            // matches.
            if (getPid() > 1) {
                notifyListener(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Already running")));
                return;
            }

            /*
             * Create PID file.
             */
            pidFileCreated = true;
            createPidFile();
            notifyListener(new Status(name, Status.State.RUNNING));

            /*
             * Wrap the command so stderr is merged into stdout and input is
             * read up to the EOF marker.
             */
            String command = job.getCommand().getCommand();
            if (!job.isEchoJob()) {
                command = String.format(getProperty(COMMAND_JOB), command);
            } else {
                command = String.format(getProperty(COMMAND_JOB_ECHO), CommandService.getEchoCommand(), command);
            }

            /*
             * Job environment properties.
             */
            List<String> environment = new ArrayList<String>();
            for (Property property : job.getProperties(Property.Type.ENVIRONMENT)) {
                /*
                 * Must quote properties to prevent environment substitution.
                 */
                environment.add(String.format("%1$s=%2$s", shellQuote(property.getName()), shellQuote(property.getValue())));
            }

            /*
             * Echo jobs always write to the default output.
             */
            URL output = job.getOutput();
            // Echo jobs always tee to the default output; their real output path goes to them as
            // the first input line.
            if ((output == null) || job.isEchoJob()) {
                output = job.getDefaultOutput();
            }

            if (targetUser) {
                /*
                 * Run as the current user, tee-ing the output to the output
                 * file.
                 */
                command = String.format(getProperty(COMMAND_SELF_TEE), StringUtils.join(" ", environment), command, shellQuote(output.getPath()));
            } else {
                /*
                 * Run as the job user via sudo, tee-ing the output to the
                 * output file.
                 */
                command = String.format(getProperty(COMMAND_SUDO_TEE), shellQuote(userName), StringUtils.join(" ", environment), command, shellQuote(output.getPath()));
            }

            List<String> input = job.getCommand().getInput();
            if (job.isEchoJob()) {
                /*
                 * Need to tell the echo job the output file name.
                 */
                URL jobOutput = job.getOutput();
                // An empty line is sent when there is no job output, so the echo job still reads a
                // first line.
                input.add(0, jobOutput != null ? jobOutput.getPath() : "");
            }

            /*
             * Terminate the input with the EOF marker.
             */
            input.add(getProperty(COMMAND_JOB_EOF));

            int exitValue = shell.executeCommand(command, input, true);

            if (job.isEchoJob()) {
                echo.run();
            }

            status.updateTimestamp();
            status.setOutput(shell.getOutput());

            if (exitValue != 0) {

                status.setExitValue(exitValue);

                if (status.hasOutput()) {
                    status.setMessage(status.getOutput().getLastLine());
                }

                // Shells report death by signal as 128 plus the signal number, e.g. 137 for kill
                // -9.
                if (exitValue > 128) {
                    /*
                     * Terminated by a signal.
                     */
                    status.setResult(Status.Result.KILLED);
                }

            } else if (!echo.wasSuccess) {

                /*
                 * Command succeeded but the echo check failed.
                 */
                status.setExitValue(1); // some error to flag the failure
                status.setMessage(echo.message);

            }

            notifyListener(status);
        }

        /*
         * Kill the job process and its children.
         */
        private void kill() throws IOException, ServiceException {

            /*
             * Check PID file for this job:
             */
            Name name = job.getName();
            int pid = getPid();
            if (pid < 1) {
                notifyListener(new Status(name, Status.Result.ERROR).setMessage(Localise.format("%s not running", name)));
                return;
            }

            /*
             * Getting the list of processes on the host:
             */
            final ProcessList processes = new ProcessList(shell.getOS());
            shell.executeCommand(new Output.Builder(Integer.MAX_VALUE, Integer.MAX_VALUE), processes.getProcessListCommand(), null, false, 0);

            if (shell.getExitValue() != 0) {
                notifyListener(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Could not get process list - %s", shell.getErrorMessage())));
                return;
            }

            /*
             * Convert the processes output to a set of processes.
             */
            processes.addProcessList(shell.getOutput());
            if (processes.isEmpty()) {
                notifyListener(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Could not get process list")));
                return;
            }

            /*
             * Look for the job command among the descendents of the stored
             * pid.
             */
            String jobCommand = job.getCommand().getCommand();
            int targetPid = -1;

            // The job runs under shell and sudo wrappers, so it is found by a command ending with
            // the job command. Set order is unspecified, so with several matches any one may be
            // picked.
            Set<Integer> descendents = getChildPids(processes, pid);
            for (int p : descendents) {
                if (processes.getProcess(p).getCommand().endsWith(jobCommand)) {
                    targetPid = p;
                    break;
                }
            }

            /*
             * Kill the job command's children, or all the descendents if the
             * job command wasn't found.
             */
            Set<Integer> children = new HashSet<Integer>();
            // Children are killed before the target, so they are not left running after their
            // parent goes.
            if (targetPid > 0) {
                children.addAll(processes.getProcess(targetPid).getChildPids());
            } else {
                children.addAll(descendents);
            }

            if (!children.isEmpty()) {
                String command = String.format(getProperty(COMMAND_KILL), StringUtils.join(" ", children));
                // The agent is already the job user, so no sudo is needed.
                if (targetUser) {
                    command = String.format(getProperty(COMMAND_SELF), command);
                } else {
                    /*
                     * We need to do a sudo, as these are most likely owned by
                     * the command job user rather than the daemon user.
                     */
                    command = String.format(getProperty(COMMAND_SUDO), shellQuote(userName), command);
                }
                shell.executeCommand(command, null, true, 0, 1);
                if (!shell.wasSuccess()) {
                    Localise.logWarn(logger, "Could not kill process %1$s children - (%2$d) %3$s", targetPid, shell.getExitValue(), shell.getErrorMessage());
                }
            }

            /*
             * Now kill the bit we're actually interested in...
             */
            boolean self = targetUser;
            String command;
            if (targetPid > 0) {
                command = String.format(getProperty(COMMAND_KILL), targetPid);
            } else {
                /*
                 * We didn't find the job's pid, so kill the PID we originally
                 * stored, which is the shell the job was started from.
                 */
                command = String.format(getProperty(COMMAND_KILL), pid);
                // The stored pid is the agent's own login shell, so it is killed without sudo.
                self = true;
            }

            if (self) {
                command = String.format(getProperty(COMMAND_SELF), command);
            } else {
                command = String.format(getProperty(COMMAND_SUDO), shellQuote(userName), command);
            }
            shell.executeCommand(command, null, true, 0, 1);
            if (!shell.wasSuccess()) {
                String message = Localise.format("Could not kill process %1$s - (%2$d) %3$s", targetPid, shell.getExitValue(), shell.getErrorMessage());
                logger.warn(message);

                notifyListener(new Status(name, Status.State.RUNNING, Status.Result.ERROR).setMessage(message));
            }
        }

        private String getProperty(String name) {
            // Once connected, the OS-specific config value is used.
            return shell != null ? (String) Configs.get(name, shell.getOS()) : (String) Configs.get(name);
        }

        /**
         * Returns the topmost descendants owned by the job user; processes owned by anyone else
         * (e.g. root-owned sudo) are skipped but searched beneath. Returns an empty set when pid
         * is not in the list.
         */
        private Set<Integer> getChildPids(ProcessList processes, int pid) {
            Set<Integer> children = new HashSet<Integer>();
            ProcessList.Process process = processes.getProcess(pid);
            if (process != null) {
                for (int childPid : process.getChildPids()) {
                    ProcessList.Process child = processes.getProcess(childPid);
                    if (child.getUser().equals(userName)) {
                        children.add(childPid);
                    } else {
                        /*
                         * Owned by another user, so look further down the
                         * process tree.
                         */
                        children.addAll(getChildPids(processes, childPid));
                    }
                }
            }
            return children;
        }

        private void createPidFile() throws IOException, ServiceException {

            String command = String.format(getProperty(COMMAND_PID_SAVE), pidFile.toString());

            // A failure here aborts start() before the job is reported running.
            if (shell.executeCommand(command) != 0) {
                throw new ServiceException(Localise.format("Could not execute (%1$s) - %2$s", command, shell.getErrorMessage()));
            }
        }

        private void deletePidFile() {
            try {
                String command = String.format(getProperty(COMMAND_RM), pidFile.toString());

                if (shell.executeCommand(command) != 0) {

                    /*
                     * File does not exist still means the file was deleted. Bit
                     * clunky but it's only an informational message anyway.
                     */
                    if (!shell.getErrorMessage().contains("No such file or directory")) {
                        /* Otherwise what's happened is serious */
                        throw new ServiceException(shell.getErrorMessage());
                    }
                    Localise.logDebug(logger, "Could not delete %1$s - %2$s", pidFile.toString(), shell.getErrorMessage());
                }
            } catch (Exception e) {
                Localise.logWarn(logger, "Could not delete %1$s - %2$s", pidFile.toString(), e.getMessage());
            }
        }

        private File getPidFile(Name name) {
            // Example: a path "/a/b@c:d" gives "/tmp/.melrelix.a_b_c_d.pid" with the default
            // pattern.
            return new File(String.format(getProperty(FILE_PID), name.getPath().substring(1).replaceAll("[/@:]", "_")));
        }

        /*
         * Returns process id if pid file found and contents are valid.
         */
        private int getPid() throws IOException, ServiceException {
            if (shell.executeCommand(String.format(getProperty(COMMAND_CAT), pidFile.toString())) != 0) {
                return -1;
            }
            String s = shell.getOutput().getFirstLine();
            String processDetails = s != null ? s.trim() : null;
            // An empty PID file is removed before the error is raised, so the next attempt starts
            // clean.
            if (StringUtils.isNullOrEmpty(processDetails)) {
                deletePidFile();
                throw new ServiceException(Localise.format("pid file %s is empty", pidFile));
            }

            /*
             * The pid file also holds the process user and start time, so a
             * reused pid is not mistaken for the job's process.
             */
            int pid = -1;
            try {
                // The first whitespace-separated field is the pid; the rest are the user and start
                // time.
                pid = Integer.parseInt(StringUtils.split(processDetails)[0]);
            } catch (NumberFormatException e) {
                deletePidFile();
                throw new ServiceException(Localise.format("Invalid process id (%1$s) in %2$s", pid, processDetails));
            }

            String command = String.format(getProperty(COMMAND_PROCESS), pid);
            // A non-zero exit with no error text means the process is gone; the stale PID file is
            // removed. Any error text is thrown instead.
            if (shell.executeCommand(command) != 0) {
                String error = shell.getErrorMessage();
                if (!StringUtils.isNullOrEmpty(error)) {
                    throw new ServiceException(Localise.format("Could not execute (%1$s) - %2$s", command, shell.getErrorMessage()));
                }
                deletePidFile();
                return -1;
            }
            // A match needs the same pid, user and start time, so a reused pid from another
            // process returns -1.
            return processDetails.equals(shell.getOutput().getLastLine().trim()) ? pid : -1;
        }
    }

    public static boolean isLocalHost(String hostName) throws UnknownHostException {
        // Echo hosts count as local and never go through ssh.
        return NetUtils.isEchoHost(hostName) || NetUtils.isLocalHost(hostName);
    }

    /*
     * Wraps a value in single quotes for the shell, so that it is passed as a
     * single literal word.
     */
    private static String shellQuote(Object value) {
        // Closes the quote, adds an escaped quote and reopens, so the shell sees one literal word.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public static boolean isTargetUser(String userName) {
        return Program.getUserName().equals(userName);
    }

    public static String getEchoCommand() {
        String command = (String) Configs.get("melrelix.echo.command");
        // Only a bare command name gets the bin dir prefix. Example: "echo" with dir
        // "/usr/local/bin" or "/usr/local/bin/" both become "/usr/local/bin/echo".
        if (!command.contains(File.separator)) {
            String dir = (String) Configs.get("MELRELIX_BIN_DIR");
            if (dir.endsWith(File.separator)) {
                command = String.format("%s%s", dir, command);
            } else {
                command = String.format("%s%s%s", dir, File.separator, command);
            }
        }
        return command;
    }
}
