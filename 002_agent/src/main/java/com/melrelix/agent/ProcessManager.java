/*
 * Runs a job agent that takes job commands from Hazelcast queues, runs them, and publishes their
 * status back to a shared status queue. run() loops over connection sessions: each session drains
 * this host's command queue and, on a non-local agent, also drains a shared ssh command queue on a
 * second thread that is limited by a resizable semaphore. execute() passes each command either to
 * an AgentService registered for the job type or to a built-in mail or URL JobProcess, which are
 * tracked by job name. Every status goes through sendUpdate(), which keeps the job-to-agent map
 * and the ssh permits in step with each job's state before queuing the status.
 */
package com.melrelix.agent;

import com.melrelix.agent.service.CommandService;
import com.melrelix.agent.service.SQLService;
import com.melrelix.core.Configs;
import com.melrelix.core.FileUtils;
import com.melrelix.core.HTTPUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.MailUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.ResizableSemaphore;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.agent.AgentService;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.URLJob;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.client.HazelcastClientNotActiveException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.spi.exception.TargetDisconnectedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

import static com.melrelix.core.Property.Type.HEADER;
import static com.melrelix.core.Property.Type.PARAMETER;
import static com.melrelix.core.job.Job.Type.COMMAND;
import static com.melrelix.core.job.Status.Result.ERROR;
import static com.melrelix.core.job.Status.Result.EXCEPTION;
import static com.melrelix.core.job.Status.Result.KILLED;
import static com.melrelix.core.job.Status.State.RUNNING;
import static com.melrelix.core.job.Status.State.STOPPED;

/**
 * Listens to the connection so run() can resume after a reconnect, and to agent services so their
 * statuses take the same sendUpdate() path as built-in jobs.
 */
public class ProcessManager implements Connection.ConnectionListener, AgentService.Listener {

    static final Logger logger = LogUtils.getLogger(ProcessManager.class);

    private final String hostName;
    /**
     * Keyed by job type, so each type is handled by the service registered for it last; execute()
     * looks jobs up here before trying a built-in process.
     */
    private final Map<Job.Type, AgentService> services = new HashMap<>();
    /**
     * Names kept in registration order for display; the command service's name carries a suffix
     * that shows whether ssh commands are also taken.
     */
    private final List<String> serviceNames = new ArrayList<>();

    private final boolean localAgent;
    private final Connection connection;
    /**
     * Monitor shared by run() and connected(); reconnectPending records a reconnect that arrives
     * before run() starts waiting, so that notification is not lost.
     */
    private final Object reconnected = new Object();
    private boolean reconnectPending = false;
    /**
     * Queue of commands meant for this host only, named after the client host name.
     */
    private final IQueue<JobExecute> commandQueue;
    private final IQueue<Status> statusQueue;
    /**
     * Maps a job name to the host running it; sendUpdate() adds an entry on RUNNING and removes it
     * once the job is inactive.
     */
    private final IMap<Name, String> jobAgentMap;
    /**
     * Start timestamp of each active job run, used by execute() to drop commands that belong to a
     * different run.
     */
    private final IMap<Name, Long> activeJobs;

    /**
     * Null on a local agent, which turns off the ssh worker thread and the ssh permit bookkeeping.
     */
    private final IQueue<JobExecute> sshCommandQueue;
    /**
     * Caps how many ssh commands are in flight at once; its size comes from configuration and the
     * constructor's listener changes it at runtime.
     */
    private final ResizableSemaphore sshThreads = new ResizableSemaphore((Integer) Configs.get("melrelix.agent.ssh.threads"));
    /**
     * Names of ssh jobs that still hold a permit; sendUpdate() releases the permit when such a job
     * becomes inactive.
     */
    private final Set<Name> sshThreadCommands = Collections.synchronizedSet(new HashSet<>());
    private Thread sshCommandThread = null;

    /**
     * Built-in processes in flight, keyed by job name; JobProcess adds itself here on construction
     * and done() removes it, so one name has at most one process.
     */
    private final Map<Name, JobProcess> processes = Collections.synchronizedMap(new HashMap<>());

    /**
     * Hazelcast structures are resolved before initServices(), and the connection listener is set
     * last, so connected() cannot fire on a half-built manager.
     */
    public ProcessManager(Connection connection, boolean localAgent) {
        this.connection = connection;
        this.localAgent = localAgent;
        HazelcastInstance hazelcast = connection.getHazelcast();
        hostName = connection.getClientHostName();
        statusQueue = Hazelcast.getJobStatusQueue(hazelcast);
        commandQueue = Hazelcast.getAgentCommandQueue(hazelcast, connection.getClientHostName());
        // A local agent never reads the shared ssh queue, so it is left null.
        sshCommandQueue = localAgent ? null : Hazelcast.getAgentSshCommandQueue(hazelcast);
        jobAgentMap = Hazelcast.getJobAgentMap(hazelcast);
        activeJobs = Hazelcast.getJobActiveMap(hazelcast);
        // Resizes the ssh semaphore whenever the configured thread count changes, with no restart.
        Configs.addListener("melrelix.agent.ssh.threads", config -> sshThreads.resize((Integer) config.getValue()));
        initServices(hazelcast);
        connection.setConnectionListener(this);
    }

    /**
     * The command service is registered only off Windows, so on Windows COMMAND jobs fall through
     * to execute()'s built-in branch and get an error status. A failure to build the extra service
     * returned by AgentService.getService ends the program with exit code 1; a null service is
     * just skipped.
     */
    private void initServices(HazelcastInstance hazelcast) {
        if (Program.getOs() != Program.OS.WINDOWS)
            registerService(new CommandService(hazelcast));
        registerService(new SQLService());
        try {
            AgentService service = AgentService.getService(hazelcast);
            if (service != null) registerService(service);
        } catch (ServiceException e) {
            Localise.logFatal(logger, "Could not initialise agent service - %s", e.getMessage());
            Program.exit(1);
        }
    }

    /**
     * Sets this manager as the service's listener, so its statuses and exceptions arrive through
     * agentUpdate() and agentException().
     */
    private void registerService(AgentService service) {
        service.setListener(this);
        services.put(service.getJobType(), service);
        if (service.getJobType() != COMMAND)
            serviceNames.add(service.getServiceName());
        else
            serviceNames.add(service.getServiceName() + (sshCommandQueue == null ? " local" : " local/ssh"));
    }

    public List<String> getServiceNames() {
        return serviceNames;
    }

    /**
     * How long the ssh thread waits for a permit before it logs that the pool is exhausted.
     */
    private static final Period defaultLimitStart = (Period) Configs.get("melrelix.job.default.limit.start");

    /**
     * Each pass of the outer loop is one connection session. The ssh thread and the main loop both
     * stop when Hazelcast reports the connection lost or they are interrupted; other exceptions
     * are logged and the loop goes on. After the session, the method returns if the connection is
     * closing, otherwise it waits for connected() and starts a fresh ssh thread.
     */
    public void run() {
        while (true) {
            if (sshCommandQueue != null) {
                sshCommandThread = new Thread(() -> {
                    // Makes the pool-exhausted warning and the matching recovery warning appear
                    // once per episode, not on every loop.
                    boolean threadPoolFull = false;
                    while (true) {
                        if (logger.isDebugEnabled()) {
                            Localise.logDebug(logger, "ssh threads: %1$d/%2$d", sshThreads.availablePermits(), sshThreads.getTotalPermits());
                            Localise.logDebug(logger, "- thread pool - %1$d", ThreadUtils.getActiveThreadCount());
                        }
                        boolean held = false;
                        try {
                            // Tries a timed acquire first only so a warning can be logged; if it
                            // times out, the blocking acquire() below still waits for a permit.
                            if (sshThreads.tryAcquire(defaultLimitStart.getSeconds(), TimeUnit.SECONDS)) {
                                if (threadPoolFull) {
                                    Localise.logWarn(logger, "Acquired a thread, %1$d commands waiting", sshCommandQueue.size());
                                    threadPoolFull = false;
                                }
                            } else {
                                if (!threadPoolFull) {
                                    Localise.logWarn(logger, "Waiting more than %1$d seconds for a thread, %2$d commands waiting", defaultLimitStart.getSeconds(), sshCommandQueue.size());
                                    threadPoolFull = true;
                                }
                                sshThreads.acquire();
                            }
                            // The permit is held across the blocking take(); if take() throws, the
                            // finally block gives it back. Once a command is taken, held is
                            // cleared and execute() owns the permit.
                            held = true;
                            JobExecute command = sshCommandQueue.take();
                            held = false;
                            execute(command, true);
                        } catch (HazelcastInstanceNotActiveException | HazelcastClientNotActiveException | TargetDisconnectedException e) {
                            if (!connection.isClosing()) Localise.logWarn(logger, "Connection to server lost - %s", e.getClass());
                            break;
                        } catch (InterruptedException e) {
                            Localise.logFatal(logger, "Unexpectedly interrupted - %s", e.getMessage());
                            break;
                        } catch (Exception e) {
                            Localise.logError(logger, e, "Unexpected exception - %s", e.getClass());
                        } finally {
                            if (held) sshThreads.release();
                        }
                    }
                }, ThreadUtils.getName(this));
                sshCommandThread.start();
            }
            while (true) {
                try {
                    // Host-specific commands use no permit, so sshCommand is false.
                    execute(commandQueue.take(), false);
                } catch (HazelcastInstanceNotActiveException | HazelcastClientNotActiveException | TargetDisconnectedException e) {
                    if (!connection.isClosing()) Localise.logWarn(logger, "Connection to server lost - %s", e.getClass());
                    break;
                } catch (InterruptedException e) {
                    Localise.logFatal(logger, "Unexpectedly interrupted - %s", e.getMessage());
                    break;
                } catch (Exception e) {
                    Localise.logError(logger, e, "Unexpected exception - %s", e.getClass());
                }
            }
            // A closing connection ends the agent; any other loss waits for a reconnect.
            if (connection.isClosing()) break;
            synchronized (reconnected) {
                try {
                    while (!reconnectPending) reconnected.wait();
                    reconnectPending = false;
                } catch (InterruptedException e) {
                    Localise.logFatal(logger, "Unexpectedly interrupted - %s", e.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Expands the job for this start timestamp and trigger, then routes it. For ssh commands the
     * caller's permit must end up either released here or kept until sendUpdate() sees the job
     * inactive.
     */
    public void execute(JobExecute command, boolean sshCommand) {
        long startTimestamp;
        Job job;
        Name name;
        Job.Action action;
        Long activeStartTimestamp;
        // If expanding or reading the command fails, the job name is unknown and can't be tracked,
        // so the ssh permit is released right away before rethrowing.
        try {
            startTimestamp = command.getStartTimestamp();
            job = command.getJob().expand(startTimestamp, command.getTrigger(), command.getTriggerStatus());
            name = job.getName();
            action = command.getAction();
            activeStartTimestamp = activeJobs.get(name);
        } catch (RuntimeException e) {
            if (sshCommand) sshThreads.release();
            throw e;
        }
        // Drops commands that belong to a different run of the same job: if the active map holds
        // 1000 for this name and the command's start timestamp is 900, it is ignored and logged. A
        // missing entry lets the command through.
        if (activeStartTimestamp != null && activeStartTimestamp != startTimestamp) {
            Localise.logInfo(logger, "ignoring %s %s %d != %s", name, action, startTimestamp, activeStartTimestamp);
            if (sshCommand) sshThreads.release();
            return;
        }
        // The first ssh command for a name keeps its permit until the job goes inactive; a repeat
        // for a name already holding one gives back the new permit at once, so a name holds at
        // most one permit.
        if (sshCommand && !sshThreadCommands.add(name)) sshThreads.release();
        Localise.logInfo(logger, "execute: %1$s %2$s", action, name);
        // Output paths must be absolute before any service or process runs.
        if (!FileUtils.isAbsolute(job.getOutput().getPath())) {
            sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Output file %s not absolute", job.getOutput().getPath())));
            return;
        }
        AgentService service = services.get(job.getType());
        if (service != null)
            try {
                service.execute(command);
            } catch (ServiceException e) {
                sendUpdate(new Status(name, EXCEPTION).setException(e));
            }
        else {
            Name jobName = job.getName();
            JobProcess process = processes.get(jobName);
            // START needs no existing process and builds one by job type; every other action needs
            // a process that is already running.
            if (action == Job.Action.START) {
                if (process != null) {
                    sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Already running")));
                    return;
                } else
                    switch (job.getType()) {
                        // COMMAND reaches this switch only when no command service was registered,
                        // which happens on Windows.
                        case COMMAND:
                            sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Command jobs not yet supported on Windows")));
                            return;
                        case MAIL:
                            process = new MailJobProcess((MailJob) job);
                            break;
                        case URL:
                            process = new URLJobProcess((URLJob) job);
                            break;
                        default:
                            sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Unsupported job type %s", job.getType())));
                            return;
                    }
            } else if (process == null) {
                sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Not running")));
                return;
            }
            // Constructing the process has already registered it in processes, even when its setup
            // failed and it unregistered itself again.
            process.execute(action);
        }
    }

    static {
        // HttpURLConnection sends the http.agent system property as its User-Agent header, so URL
        // jobs identify themselves by program name and version.
        System.setProperty("http.agent", Program.getName() + "/" + Program.getVersion());
    }

    /**
     * Base for the built-in job runners. A process registers itself under its job name when
     * constructed and must call done() when finished so that name can be started again.
     */
    private abstract class JobProcess {

        private final Job job;
        private TimeZone timeZone = null;

        public JobProcess(Job job) {
            this.job = job;
            Property property = job.getProperty("TZ");
            // A non-empty TZ job property takes precedence; if it is missing or gives no time
            // zone, the job's own time zone is used.
            if (property != null && !StringUtils.isNullOrEmpty(property.getValue())) timeZone = TimeUtils.getTimeZone(property.getValue());
            if (timeZone == null) timeZone = job.getTimeZone();
            processes.put(getName(), this);
        }

        /**
         * Removes the entry only while it still maps to this instance, and returns this only to
         * the caller that actually removed it; URLJobProcess.kill() uses that to act just once and
         * not after completion.
         */
        public JobProcess done() { return processes.remove(getName(), this) ? this : null; }

        public Job getJob() { return job; }

        public Name getName() { return job.getName(); }

        /**
         * Only START and KILL pass this check; STOP and PROBE go to the else branch and are
         * reported as unsupported with an ERROR status.
         */
        public boolean isAction(Job.Action action) { return action == Job.Action.START || action == Job.Action.KILL; }

        public void execute(Job.Action action) {
            if (isAction(action))
                switch (action) {
                    case START:
                        start();
                        break;
                    case STOP:
                        stop();
                        break;
                    case KILL:
                        kill();
                        break;
                    case PROBE:
                        probe();
                        break;
                    default:
                        Localise.logError(logger, "unsupported action %s for job %s", action, getName());
                }
            else {
                Name name = getName();
                Localise.logError(logger, "unsupported action %s for job %s", action, name);
                sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Unsupported action %s", action)));
            }
        }

        protected abstract void start();
        protected void stop() {}
        protected abstract void kill();
        protected void probe() {}
    }

    /**
     * Sends a mail, or for echo jobs renders it and asks EchoUtil for an outcome, all
     * synchronously on the thread that called execute().
     */
    public class MailJobProcess extends JobProcess {

        public MailJobProcess(MailJob job) { super(job); }

        /**
         * Starts from a STOPPED status and marks it EXCEPTION only if sending fails; the process
         * unregisters after the final status is sent.
         */
        protected void start() {
            MailJob job = (MailJob) getJob();
            Status status = new Status(getName(), STOPPED);
            if (!job.isEchoJob())
                try {
                    MailUtils.send(job.getMessage(), job.getSubject(), job.getRecipient());
                } catch (MailUtils.MailException e) {
                    Localise.logError(logger, "Could not send mail for job %1$s - %2$s", getName().toProto(), e.getMessage());
                    status.setResult(EXCEPTION).setMessage(Localise.format("Could not send mail - %s", e.getMessage()));
                }
            else
                status = echoEmail(job);
            sendUpdate(status.updateTimestamp());
            done();
        }

        /**
         * The output holds the recipient, subject and message as a table with right-aligned
         * labels; if EchoUtil.run() returns false, the result becomes ERROR with the echo's
         * message.
         */
        private Status echoEmail(MailJob job) {
            EchoUtil echo = new EchoUtil(job);
            // TODO : log status to messages list
            Status status = new Status(job.getName(), STOPPED);
            TableFormatter table = new TableFormatter();
            table.alignColumn(0, TableFormatter.Column.Align.RIGHT);
            table.addRow(Localise.format("To:"), job.getRecipient());
            table.addRow(Localise.format("Subject:"), job.getSubject());
            table.addRow(Localise.format("Message:"), job.getMessage());
            status.setOutput(new Output(table));
            if (!echo.run())
                status.setResult(ERROR).setMessage(echo.message);
            return status;
        }

        protected void kill() {
            // we wait until it is finished, anyway!
            sendUpdate(new Status(getName(), Status.Result.KILLED));
        }
    }

    /**
     * Runs one HTTP request per start. The constructor builds the URL and connection and sets
     * headers; start() sends the request on a pooled thread and stores the response body in an
     * output file; kill() disconnects the request.
     */
    public class URLJobProcess extends JobProcess {

        private final URLJob job;
        private URL url;
        private final URLJob.Method method;
        private HttpURLConnection connection = null;
        /**
         * Set by kill() before disconnecting, so the worker can tell an IO failure caused by the
         * kill from a real error and report KILLED.
         */
        private boolean killed = false;
        private boolean echoJob = false;

        public URLJobProcess(URLJob job) {
            super(job);
            this.job = job;
            method = job.getMethod();
            List<Property> properties = job.getProperties(PARAMETER);
            String urlSource = null;
            URL jUrl = job.getURL();
            String queryDelim = jUrl.getQuery() == null ? "?" : "&";
            // make url
            String urlString;
            if (!job.isEchoJob())
                if (method == URLJob.Method.GET && !properties.isEmpty())
                    urlString = String.format("%1$s%2$s%3$s", jUrl, queryDelim, job.getFormContent());
                else
                    urlString = jUrl.toString();
            else {
                // Echo jobs send the request to the configured echo URL with the original path,
                // and pass the original URL in an echo_url header.
                echoJob = true;
                urlSource = jUrl.toString();
                if (method == URLJob.Method.GET && !properties.isEmpty())
                    urlString = String.format("%1$s%2$s%3$s%4$s", Configs.get("melrelix.echo.url"),
                                                                  jUrl.getPath(), "?", job.getFormContent());
                else
                    urlString = String.format("%1$s%2$s", Configs.get("melrelix.echo.url"), jUrl.getPath());
            }
            // Every setup failure below sends an error status and calls done(), and leaves
            // connection null so start() does nothing.
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                Localise.logError(logger, "Could not create url from %1$s - %2$s", urlString, e.getMessage());
                sendUpdate(new Status(getName(), EXCEPTION).setMessage(Localise.format("Could not create url - %s", e.getMessage())));
                done();
                return;
            }
            // open connection
            connection = getConnection();
            if (connection == null) {
                done();
                return;
            }
            // set headers
            for (Property property : job.getProperties(HEADER))
                if (!setRequestProperty(property.getName(), property.getValue())) {
                    done();
                    return;
                }
            if (urlSource != null) setRequestProperty("echo_url", urlSource);
        }

        /**
         * On failure, clears the connection so start() skips the request, and sends an EXCEPTION
         * status naming the header.
         */
        private boolean setRequestProperty(String name, String value) {
            try {
                connection.setRequestProperty(name, value);
                return true;
            } catch (Exception e) {
                connection = null;
                Localise.logError(logger, "Could not set connection property %1$s - %2$s", name, e.getMessage());
                sendUpdate(new Status(getName(), EXCEPTION).setMessage(Localise.format("Could not set connection property %1$s - %2$s", name, e.getMessage())));
                return false;
            }
        }

        /**
         * Only http and https URLs are accepted. The content type is sent with a UTF-8 charset,
         * and output is enabled only when the job has content to send.
         */
        private HttpURLConnection getConnection() {
            Name name = getName();
            if (!url.getProtocol().matches("^https?$")) {
                sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Unsupported protocol: %s", url.getProtocol())));
                return null;
            }
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method.getMethod());
            } catch (IOException e) {
                sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Could not open %1$s - %2$s", url, e.getMessage())));
                return null;
            }
            connection.setRequestProperty("Content-Type", job.getContentType() + "; charset=UTF-8");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            if (!job.getEffectiveContent().isEmpty())
                connection.setDoOutput(true);
            return connection;
        }

        /**
         * A LinkedHashMap keeps the parameters in job order; a name given more than once keeps its
         * last value.
         */
        private String getParameterStrings(List<Property> properties) {
            Map <String, String> props = new LinkedHashMap<>();
            for(Property property : properties)
                props.put(property.getName(), property.getValue());
            return NetUtils.getParameterString(props);
        }

        /**
         * Returns at once if setup failed. Otherwise the request runs asynchronously: RUNNING is
         * sent first, then one final status, then done().
         */
        public void start() {
            URLJob job = (URLJob) getJob();
            if (connection == null) return;
            ThreadUtils.submit(() -> {
                Name name = job.getName();
                EchoUtil echo = new EchoUtil(job);
                Status status = new Status(name, STOPPED);
                sendUpdate(new Status(name, RUNNING));
                // Tries the job's output locations in order; if none is writable, the job ends
                // with an error before any request is sent.
                File outputFile = getOutputFile(job);
                if (outputFile == null) {
                    sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Could not create output file")));
                    done();
                    return;
                }
                FileOutputStream out;
                try {
                    out = new FileOutputStream(outputFile);
                } catch (FileNotFoundException e) {
                    sendUpdate(new Status(name, ERROR).setMessage(Localise.format("Could not open %s - %s", name, e.getMessage())));
                    done();
                    return;
                }
                try {
                    // GET sends its parameters in the URL, so only other methods write the body.
                    if (method != URLJob.Method.GET) {
                        String content = job.getEffectiveContent();
                        if (!content.isEmpty())
                            connection.getOutputStream().write(content.getBytes("UTF-8"));
                    }
                    int exitValue = connection.getResponseCode();
                    // Only 2xx codes count as success; for example 204 succeeds and 302 fails.
                    boolean success = exitValue >= 200 && exitValue < 300;
                    status.setExitValue(exitValue, success, connection.getResponseMessage());
                    // echo jobs may report a random failure
                    if (echoJob) {
                        // The echo check can only turn a success into a failure, never a failure
                        // into a success.
                        if (!echo.run() && success)
                            status.setExitValue(HTTPUtils.Error.HTTP_IM_A_TEAPOT.getCode(), false, Localise.format("Random failure"));
                    }
                    // If no message is set yet, the standard text for the response code is looked
                    // up.
                    if (status.getMessage() == null)
                        status.setMessage(HTTPUtils.INSTANCE.getErrors().get(exitValue));
                    // The response body is copied only on success; the output file is attached
                    // either way, so a failed call gives the file as opened, with nothing written
                    // by this request.
                    if (success) {
                        try (InputStream in = connection.getInputStream()) {
                            // TODO: change to bufferedinputstream & outputstream
                            byte[] buf = new byte[1024];
                            int i;
                            while ((i = in.read(buf)) != -1)
                                out.write(buf, 0, i);
                        }
                        out.close();
                    }
                    try {
                        status.setOutput(new Output(outputFile));
                    } catch (IOException e) {
                        String msg = Localise.format("Could not read output file %1$s - %2$s", outputFile, e.getMessage());
                        logger.error(msg);
                        status.setMessage(msg);
                    }
                } catch (UnknownHostException e) {
                    status.setResult(ERROR).setMessage(Localise.format("Unknown host - %1$s", e.getMessage()));
                } catch (Exception e) {
                    // An IOException after kill() is the expected result of the disconnect and is
                    // not reported; any other exception becomes an EXCEPTION status.
                    if (!(e instanceof IOException) || !killed)
                        status.setResult(EXCEPTION).setMessage(Localise.format("Error calling %1$s - %2$s", connection.getURL(), e.getMessage()));
                } finally {
                    try {
                        // Also reached after a successful body copy, when the stream was already
                        // closed; any IOException from closing is ignored.
                        out.close();
                    } catch (IOException e) {
                        // already closed or unusable
                    }
                }
                if (killed) status.setResult(KILLED);
                sendUpdate(status.updateTimestamp());
                done();
            });
        }

        /**
         * Disconnects only if this call unregistered the process and a connection exists, so a
         * kill after completion or a second kill does nothing.
         */
        public void kill() {
            if (done() != null && connection != null) {
                killed = true;
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the first writable candidate from getOutputFiles(), or null if none is writable. The
     * skipped candidates are logged only when debug logging is on.
     */
    public static File getOutputFile(Job job) {
        List<String> errors = new ArrayList<>();
        File outputFile = null;
        for (File file : getOutputFiles(job))
            if (FileUtils.canWrite(file)) {
                outputFile = file;
                break;
            } else
                errors.add(file.toString());
        if (!errors.isEmpty() && logger.isDebugEnabled()) {
            if (outputFile != null) {
                Localise.logError(logger, "Writing output to %1$s for job %2$s", outputFile, job.getName());
                Localise.logError(logger, " - instead of %1$s", StringUtils.join(", ", " & ", errors));
            } else {
                Localise.logError(logger, "Could not create an output file for job %1$s", job.getName());
                Localise.logError(logger, " - tried %1$s", StringUtils.join(", ", " & ", errors));
            }
        }
        return outputFile;
    }

    /**
     * Candidates in order: the job output if it is a file URL, then the job's default output, then
     * a new temporary file with a random UUID in its name.
     */
    public static List<File> getOutputFiles(Job job) {
        // job output
        List<File> files = new ArrayList<>();
        URL output = job.getOutput();
        if (output != null) {
            if (output.getProtocol().equals("file"))
                files.add(new File(output.getPath()));
            else
                Localise.logError(logger, "Unsupported output protocol %1$s for job %2$s", output.getProtocol(), job.getName());
        }
        // job default output
        output = job.getDefaultOutput();
        if (output != null)
            files.add(new File(output.getPath()));
        files.add(new File(FileUtils.temporaryDirectory, String.format("melrelix.%1$s.log", UUID.randomUUID())));
        return files;
    }

    /**
     * Logs the status, updates the job-to-agent map, frees an ssh permit held for this job name
     * once the job is inactive, and then queues the status. The map and permit steps come before
     * the status is queued.
     */
    private void sendUpdate(Status update) {
        Name name = update.getName();
        Status.Result result = update.getResult();
        if (result == EXCEPTION)
            if (update.hasOutput())
                Localise.logError(logger, "%1$s %2$s (%3$d) - %4$s\n%5$s", result, name, ThreadUtils.getActiveThreadCount(), update.getMessage(), update.getOutput().toString());
            else
                Localise.logError(logger, "%1$s %2$s (%3$d) - %4$s", result, name, ThreadUtils.getActiveThreadCount(), update.getMessage());
        else {
            Localise.logInfo(logger, "sendUpdate: %1$s %2$s", name, update);
            if (logger.isDebugEnabled() && update.hasOutput())
                Localise.logDebug(logger, "    output: %1$s %2$s", name, update.getOutput().toString());
        }
        if (update.getState() == RUNNING)
            jobAgentMap.put(name, hostName);
        else if (update.isInactive())
            jobAgentMap.remove(name);
        // remove() succeeds only for a name that kept a permit in execute(), so each permit is
        // given back once.
        if (update.isInactive() && sshThreadCommands.remove(name))
            sshThreads.release();
        statusQueue.add(update);
    }

    @Override
    public void connected(String reason) {
        synchronized (reconnected) {
            reconnectPending = true;
            reconnected.notify();
        }
    }

    @Override public void disconnected(String reason) {}
    @Override public void closed(String reason) {}
    @Override public void locked(String reason) {}

    @Override
    public void agentException(ServiceException exception) { logger.error(exception.getMessage(), exception); }

    @Override
    public void agentUpdate(Status status) { sendUpdate(status); }
}
