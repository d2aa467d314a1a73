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
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;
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

/**
 * Executes jobs received from the messaging hub and reports their status.
 */
public class ProcessManager implements Connection.ConnectionListener, AgentService.Listener {
    static final Logger logger = LogUtils.getLogger(ProcessManager.class);

    /**
     * The most ssh commands this agent runs at once; a change resizes the pool.
     */
    @IntegerConfig.Annotation(defaultValue = 10, minValue = 1)
    public static final String CONFIG_SSH_THREADS = "melrelix.agent.ssh.threads";

    /**
     * How long an ssh command waits for a thread before the wait is logged.
     */
    @PeriodConfig.Annotation(defaultValue = "1 minute")
    public static final String CONFIG_DEFAULT_LIMIT_START = "melrelix.job.default.limit.start";

    /**
     * The echo server that URL jobs on an echo host are sent to, e.g. the web app's echo servlet;
     * the job URL's path is appended.
     */
    @StringConfig.Annotation(defaultValue = "http://localhost:8080/echo")
    public static final String CONFIG_ECHO_URL = "melrelix.echo.url";

    /**
     * The least and most whole seconds an echo mail job takes, and the percentage of them that
     * succeed; a job property of the same name overrides each.
     */
    @IntegerConfig.Annotation(defaultValue = 0, minValue = 0)
    public static final String CONFIG_ECHO_RUN_MIN = "echo_run_min";
    @IntegerConfig.Annotation(defaultValue = 0, minValue = 0)
    public static final String CONFIG_ECHO_RUN_MAX = "echo_run_max";
    @IntegerConfig.Annotation(defaultValue = 100, minValue = 0, maxValue = 100)
    public static final String CONFIG_ECHO_SUCCESS = "echo_success";

    static {
        Configs.addConfigs(ProcessManager.class);
        // Set once at class load, before any HttpURLConnection is opened, so that every URL job
        // request carries the program name and version as its user agent.
        System.setProperty("http.agent", Program.getName() + "/" + Program.getVersion());
        defaultLimitStart = (Period) Configs.get("melrelix.job.default.limit.start");
    }
    
    /**
     * Assigned in the static block above; because this declaration has no initializer, it does not
     * reset that earlier assignment.
     */
    private static Period defaultLimitStart;

    private String hostName;
    private Map<Job.Type,AgentService> services = new HashMap<Job.Type,AgentService>();
    private List<String> serviceNames = new ArrayList<String>();
    private Connection connection;
    private Object reconnected = new Object();
    /**
     * Set by connected() or closed() under the reconnected lock, so a notify sent before run
     * waits is not lost.
     */
    private boolean reconnectSignalled = false;
    private IQueue<JobExecute> commandQueue;
    private IQueue<Status> statusQueue;
    private IMap<Name,String> jobAgentMap;
    private IMap<Name,Long> activeJobs;
    private IQueue<JobExecute> sshCommandQueue;
    /**
     * Caps how many ssh commands are in progress at once. A permit is taken before each ssh
     * command is dequeued and given back when the job's status turns inactive, or at once if the
     * command is ignored, fails before it is tracked or names a job that is already tracked.
     */
    private ResizableSemaphore sshThreads = new ResizableSemaphore((Integer) Configs.get("melrelix.agent.ssh.threads"));
    /**
     * Synchronized because names are added on the ssh command thread but removed in sendUpdate,
     * which also runs on service callback threads and on URL request threads.
     */
    private Set<Name> sshThreadCommands = Collections.synchronizedSet(new HashSet<Name>());
    private Thread sshCommandThread = null;
    private Map<Name,JobProcess> processes = Collections.synchronizedMap(new HashMap<Name,JobProcess>());

    /**
     * Register and initialise default and service specific processors.
     * @param connection provides access to Hazelcast and connection events
     * @param sshProcessor true if this server will process SSH commands
     */
    public ProcessManager(Connection connection, boolean sshProcessor) {
        this.connection = connection;

        HazelcastInstance hazelcast = connection.getHazelcast();
        hostName = connection.getClientHostName();
        statusQueue = Hazelcast.getJobStatusQueue(hazelcast);
        commandQueue = Hazelcast.getAgentCommandQueue(hazelcast, connection.getClientHostName());
        sshCommandQueue = sshProcessor ? Hazelcast.getAgentSshCommandQueue(hazelcast) : null;
        jobAgentMap = Hazelcast.getJobAgentMap(hazelcast);
        activeJobs = Hazelcast.getJobActiveMap(hazelcast);

        //resize the ssh thread pool when the config changes
        Configs.addListener("melrelix.agent.ssh.threads", config -> {
            // Resizing keeps the permits already held, so jobs in progress keep their slots.
            sshThreads.resize((Integer) config.getValue());
        });

        initServices(hazelcast);

        connection.setConnectionListener(this);
    }
    
    private void initServices(HazelcastInstance hazelcast) {
        if(Program.getOs() != Program.OS.WINDOWS) {
            registerService(new CommandService(hazelcast));
        }
        
        registerService(new SQLService());
        
        try {
            AgentService service = AgentService.getService(hazelcast);
            if(service != null) {
                registerService(service);
            }
        } catch(ServiceException e) {
            Localise.logFatal(logger, "Could not initialise agent service - %s", e.getMessage());
            Program.exit(1);
        }
    }
    
    private void registerService(AgentService service) {
        service.setListener(this);
        services.put(service.getJobType(), service);
        if(service.getJobType() != Job.Type.COMMAND) {
            serviceNames.add(service.getServiceName());
        } else {
            // The command service is listed as "local/ssh" only when this agent also drains the
            // shared ssh command queue.
            serviceNames.add(service.getServiceName() + (sshCommandQueue == null ? " local" : " local/ssh"));
        }
    }

    public List<String> getServiceNames() {
        return serviceNames;
    }

    /**
     * Watch the queue(s) for commands and execute them.
     */
    public void run() {
        // Each pass runs until the connection drops. A dropped connection ends the ssh thread, so
        // the next pass starts a fresh one.
        while(true) {
            //start processing ssh commands if configured
            if(sshCommandQueue != null) {
                sshCommandThread = new Thread((() -> {
                    boolean threadPoolFull = false;

                    while(true) {
                        if(logger.isDebugEnabled()) {
                            Localise.logDebug(logger, "ssh threads: %1$d/%2$d", sshThreads.availablePermits(), sshThreads.getTotalPermits());
                            Localise.logDebug(logger, "- thread pool - %1$d", ThreadUtils.getActiveThreadCount());
                        }
                        try {
                            // Waits up to the default start limit for a permit so a full pool is
                            // logged once. After that it blocks on acquire, and the next
                            // successful acquire logs the recovery.
                            if(sshThreads.tryAcquire(defaultLimitStart.getSeconds(), TimeUnit.SECONDS)) {
                                if(threadPoolFull) {
                                    Localise.logWarn(logger, "Acquired a thread, %1$d commands waiting", sshCommandQueue.size());
                                    threadPoolFull = false;
                                }
                            } else {
                                if(!threadPoolFull) {
                                    Localise.logWarn(logger, "Waiting more than %1$d seconds for a thread, %2$d commands waiting", defaultLimitStart.getSeconds(), sshCommandQueue.size());
                                    threadPoolFull = true;
                                }
                                sshThreads.acquire();
                            }
                            // The permit is held before the command is taken, so at most the
                            // configured number of ssh commands are outstanding on this agent.
                            JobExecute command = null;
                            try {
                                command = sshCommandQueue.take();
                                execute(command, true);
                            } catch (RuntimeException e) {
                                //give the token back unless a finished status already did
                                if (command == null || sshThreadCommands.remove(command.getJob().getName())) {
                                    sshThreads.release();
                                }
                                throw e;
                            }
                        } catch (HazelcastInstanceNotActiveException | HazelcastClientNotActiveException | TargetDisconnectedException e) {
                            if(!connection.isClosing()) {
                                Localise.logWarn(logger, "Connection to server lost - %s", e.getClass());
                            }
                            // Ends this ssh thread; the outer loop in run starts a new one once
                            // the connection is re-established.
                            break;
                        } catch (InterruptedException e) {
                            Localise.logFatal(logger, "Unexpectedly interrupted - %s", e.getMessage());
                            break;
                        } catch (Exception e) {
                            Localise.logError(logger, e, "Unexpected exception - %s", e.getClass());
                        }
                    }
                }), ThreadUtils.getName(this));
                sshCommandThread.start();
            }
            
            //watch for and process commands
            while (true) {
                try {
                    // Only the connection-loss and interrupt paths leave this loop. Any other
                    // exception is logged and command processing resumes.
                    while (true) {
                        execute(commandQueue.take(), false);
                    }
                } catch (HazelcastInstanceNotActiveException | HazelcastClientNotActiveException | TargetDisconnectedException e) {
                    if (!connection.isClosing()) {
                        Localise.logWarn(logger, "Connection to server lost - %s", e.getClass());
                    }
                } catch (InterruptedException e) {
                    Localise.logFatal(logger, "Unexpectedly interrupted - %s", e.getMessage());
                } catch (Exception e) {
                    Localise.logError(logger, e, "Unexpected exception - %s", e.getClass());
                    continue;
                }
                break;
            }

            // A deliberate close ends run. Any other loss parks this thread until connected()
            // calls notify.
            if (connection.isClosing()) {
                break;
            } else {
                //wait until the connection is re-established
                synchronized (reconnected) {
                    try {
                        // Woken by connected(), which notifies the single thread waiting here.
                        while (!reconnectSignalled) {
                            reconnected.wait();
                        }
                        reconnectSignalled = false;
                    } catch (InterruptedException e) {
                        Localise.logFatal(logger, "Unexpectedly interrupted - %s", e.getMessage());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Execute a job command through its agent service or a job process.
     * @param command the job command
     * @param sshCommand true if this is an ssh command
     */
    public void execute(JobExecute command, boolean sshCommand) {
        long startTimestamp = command.getStartTimestamp();
        Status trigger = command.getTrigger();
        Job job;
        Long activeStartTimestamp;
        try {
            job = command.getJob().expand(startTimestamp, trigger);
            //ignore any command relating to an earlier/later job run
            activeStartTimestamp = activeJobs.get(job.getName());
        } catch (RuntimeException e) {
            //not tracked yet, so no status will release the token
            if(sshCommand) {
                sshThreads.release();
            }
            throw e;
        }
        Name name = job.getName();
        Job.Action action = command.getAction();

        // startTimestamp is a primitive long, so the Long is unboxed and compared by value. A job
        // with no active entry is always executed.
        if (activeStartTimestamp != null && activeStartTimestamp != startTimestamp) {
            Localise.logInfo(logger, "ignoring %s %s %d != %s", name, action, startTimestamp, activeStartTimestamp != null ? activeStartTimestamp : 0L);
            // This command never reaches sendUpdate, so its permit is given back here.
            if(sshCommand) {
                //release token for when job is finished
                sshThreads.release();
            }
            return;
        }

        // Only names recorded here release a permit when their status becomes inactive.
        if(sshCommand) {
            //track jobs so token can be released when finished; a job already tracked holds one
            if(!sshThreadCommands.add(name)) {
                sshThreads.release();
            }
        }

        Localise.logInfo(logger, "execute: %1$s %2$s", action, name);

        //check file protocols
        if(!FileUtils.isAbsolute(job.getOutput().getPath())) {
            // Output paths must be absolute; relative ones are rejected before any service or
            // process runs.
            sendUpdate(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Output file %s not absolute", job.getOutput().getPath())));
            return;
        }

        //get agent service for the job type if there is one
        AgentService service = services.get(job.getType());
        // When a service handles the type, its status updates arrive later through agentUpdate.
        // Only a thrown ServiceException is reported from here.
        if (service != null) {
            try {
                //status updates are sent back asynchronously
                service.execute(command);
            } catch (ServiceException e) {
                sendUpdate(new Status(name, Status.Result.EXCEPTION).setException(e));
            }
            return;
        }
        
        //no service for the type so register a job process
        Name jobName = job.getName();
        JobProcess process = processes.get(jobName);
        if(action == Job.Action.START) {
            if (process != null) {
                sendUpdate(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Already running")));
                return;
            }

            switch(job.getType()) {
                // COMMAND jobs only get here when no CommandService is registered, which the shown
                // code does only on Windows.
                case COMMAND:
                    sendUpdate(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Command jobs not yet supported on Windows")));
                    return;
                case MAIL:
                    process = new MailJobProcess((MailJob) job, trigger);
                    break;
                case URL:
                    process = new URLJobProcess((URLJob) job, trigger);
                    break;
                default:
                    sendUpdate(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Unsupported job type %s", job.getType())));
                    return;
            }
        } else if(process == null) {
            sendUpdate(new Status(name,Status.Result.ERROR).setMessage(Localise.format("Not running")));
            return;
        }
        // The process was registered in processes by its JobProcess constructor, so a second START
        // finds it and reports "Already running".
        process.execute(action);
    }

    /**
     * Send a job status update to the server.
     * @param update the status to send
     */
    private void sendUpdate(Status update) {
        Name name = update.getName();
        Status.Result result = update.getResult();
        if(result == Status.Result.EXCEPTION) {
            if(update.hasOutput()) {
                Localise.logError(logger, "%1$s %2$s (%3$d) - %4$s\n%5$s", result, name, ThreadUtils.getActiveThreadCount(), update.getMessage(), update.getOutput().toString());
            } else {
                Localise.logError(logger, "%1$s %2$s (%3$d) - %4$s", result, name, ThreadUtils.getActiveThreadCount(), update.getMessage());
            }
        } else {
            Localise.logInfo(logger, "sendUpdate: %1$s %2$s", name, update);
            if(logger.isDebugEnabled() && update.hasOutput()) {
                Localise.logDebug(logger, "    output: %1$s %2$s", name, update.getOutput().toString());
            }
        }
        // Records which host runs a job while it is RUNNING, and clears that entry once the job is
        // inactive.
        if (update.getState() == Status.State.RUNNING) {
            jobAgentMap.put(name, hostName);
        } else if (update.isInactive()) {
            jobAgentMap.remove(name);
        }
        // remove returns true only once per tracked name, so repeated inactive updates for the
        // same job release at most one permit.
        if(update.isInactive()) {
            //release slot when job has finished
            if(sshThreadCommands.remove(name)) {
                sshThreads.release();
            }
        }
        // Queued after the map and permit updates, so the server sees the status only after this
        // agent has released the job.
        statusQueue.add(update);
    }

    /**
     * Put this thread back to work after a disconnection from the server.
     * Wakes the command loop waiting for reconnection.
     * @param reason connection status update (backoff, disconnected etc)
     */
    @Override
    public void connected(String reason) {
        synchronized (reconnected) {
            reconnectSignalled = true;
            reconnected.notify();
        }
    }

    /**
     * Server is disconnected.
     * @param reason connection message
     */
    @Override
    public void disconnected(String reason) {
    }

    /**
     * Server connection closed.
     * Wakes the command loop waiting for reconnection, which then ends.
     * @param reason connection message
     */
    @Override
    public void closed(String reason) {
        synchronized (reconnected) {
            reconnectSignalled = true;
            reconnected.notify();
        }
    }

    /**
     * Server connection now locked out.
     * @param reason connection message
     */
    @Override
    public void locked(String reason) {

    }

    /**
     * Service reporting an exception.
     * @param exception the reported exception
     */
    @Override
    public void agentException(ServiceException exception) {
        logger.error(exception.getMessage(), exception);
    }
    
    /**
     * Service sending a job status update.
     * @param status the update to send
     */
    @Override
    public void agentUpdate(Status status) {
        sendUpdate(status);
    }

    /**
     * Base task executing or controlling a job.
     */
    private abstract class JobProcess {
        private Job job;
        private TimeZone timeZone;

        public JobProcess(Job job, Status trigger) {
            this.job = job;

            // Uses the job's TZ property when set and recognised; otherwise it falls back to the
            // job's own time zone.
            timeZone = null;
            Property property = job.getProperty("TZ");
            if(property != null && !StringUtils.isNullOrEmpty(property.getValue())) {
                timeZone = TimeUtils.getTimeZone(property.getValue());
            }
            if(timeZone == null) {
                timeZone = job.getTimeZone();
            }

            // Registered at construction, before start; a construction that fails calls done().
            processes.put(getName(), this);
        }

        public JobProcess done() {
            // Returns null if the process was already removed; kill relies on this to act only
            // once.
            return processes.remove(getName(), this) ? this : null;
        }

        public Job getJob() {
            return job;
        }

        public Name getName() {
            return job.getName();
        }

        /*
         * Check action is valid for processes.
         */
        public boolean isAction(Job.Action action) {
            // Only START and KILL pass this check, so the STOP and PROBE cases in execute are
            // reached only if a subclass widens it.
            return action == Job.Action.START || action == Job.Action.KILL;
        }

        /*
         * Call appropriate action.
         */
        public void execute(Job.Action action) {
            if(isAction(action)) {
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
            } else {
                Name name = getName();
                Localise.logError(logger, "unsupported action %s for job %s", action, name);
                sendUpdate(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Unsupported action %s", action)));
            }
        }

        protected abstract void start();

        protected void stop() {}

        protected abstract void kill();

        protected void probe() {}
    }

    /**
     * Process a mailto job.
     */
    public class MailJobProcess extends JobProcess {
        /**
         * Store the job.
         * @param job the mail job to run
         */
        public MailJobProcess(MailJob job, Status trigger) {
            super(job, trigger);
        }
    
        /**
         * Send an email.
         */
        @Override
        protected void start() {
            MailJob job = (MailJob) getJob();
            // The status starts as a normal stop; the result is changed only when sending fails.
            Status status = new Status(getName(), Status.State.STOPPED);
            // Echo recipients send no mail. The message is returned as table output after a
            // simulated delay and possible random failure.
            if(!NetUtils.isEchoEmail(job.getRecipient())) {
                try {
                    MailUtils.send(job.getMessage(), job.getSubject(), job.getRecipient());
                } catch (MailUtils.MailException e) {
                    Localise.logError(logger, "Could not send mail for job %1$s - %2$s", getName().toProto(), e.getMessage());
                    status.setResult(Status.Result.EXCEPTION).setMessage(Localise.format("Could not send mail - %s", e.getMessage()));
                }
            } else {
                status = echoEmail(job);
            }
            sendUpdate(status.updateTimestamp());
            done();
        }

        private Status echoEmail(MailJob job) {
            Status status = new Status(job.getName(), Status.State.STOPPED);
            TableFormatter table = new TableFormatter();
            table.alignColumn(0, TableFormatter.Column.Align.RIGHT);
            table.addRow(Localise.format("To:"), job.getRecipient());
            table.addRow(Localise.format("Subject:"), job.getSubject());
            table.addRow(Localise.format("Message:"), job.getMessage());
            status.setOutput(new Output(table));

            // The simulated delay sleeps on the thread that called execute, which is the command
            // queue thread.
            runtimeWait(job.getProperty("echo_run_min"), job.getProperty("echo_run_max"));

            if(randomFail(job.getProperty("echo_success"))) {
                status.setResult(Status.Result.ERROR).setMessage(Localise.format("Could not send mail - random failure"));
            }

            return status;
        }

        private void runtimeWait(Property runMinProp, Property runMaxProp) {
            // Config values are the defaults. Job properties override them only if IntegerConfig
            // accepts them; otherwise a warning is logged and the default is kept.
            int runMin = (Integer) Configs.get("echo_run_min");
            int runMax = (Integer) Configs.get("echo_run_max");

            String s = runMinProp != null ? runMinProp.getValue() : null;
            if (s != null) {
                try {
                    runMin = ((IntegerConfig) Configs.getConfig("echo_run_min")).set(s).getValue();
                } catch (IllegalArgumentException e) {
                    Localise.logWarn(logger, "Invalid value (%2$s) for %1$s using default (%3$d)", "echo_run_min", s, runMin);
                }
            }

            s = runMaxProp != null ? runMaxProp.getValue() : null;
            if (s != null) {
                try {
                    runMax = ((IntegerConfig) Configs.getConfig("echo_run_max")).set(s).getValue();
                } catch (IllegalArgumentException e) {
                    Localise.logWarn(logger, "Invalid value (%2$s) for %1$s using default (%3$d)", "echo_run_max", s, runMax);
                }
            }

            // If min exceeds max, the delay is exactly min. For example, min 5 and max 3 gives 5
            // seconds.
            if (runMin > runMax) {
                runMax = runMin;
            }

            // A max of 0 means no delay. Otherwise the wait is between min and max minus one whole
            // seconds; for example, min 2 and max 10 gives 2 to 9 seconds.
            if (runMax > 0) {
                int i = runMin + (int) (Math.random() * (runMax - runMin));
                try {
                    Thread.sleep(Period.Unit.SECOND.getMilliseconds(i));
                } catch (InterruptedException e) {
                    Localise.logError(logger, e, "echo sleep (%1$d) unexpectedly interrupted", i);
                }
            }
        }

        private boolean randomFail(Property echoSuccessProp) {
            int success = (Integer) Configs.get("echo_success");
            String s = echoSuccessProp != null ? echoSuccessProp.getValue() : null;
            if (s != null) {
                try {
                    success = ((IntegerConfig) Configs.getConfig("echo_success")).set(s).getValue();
                } catch (IllegalArgumentException e) {
                    Localise.logWarn(logger, "Invalid value (%2$s) for %1$s using default (%3$d)", "echo_success", s, success);
                }
            }
            // The draw is 0 to 99 and fails when at or above success. With success 90, the draws
            // 90 to 99 fail, 10 in 100; 100 or more never fails.
            return success < 100 && (int) (Math.random() * 100) >= success;
        }
    
        /**
         * Abandon mail send.
         */
        @Override
        protected void kill() {
            // Mail is sent synchronously in start, so there is no request to cancel; only the
            // KILLED status is reported.
            sendUpdate(new Status(getName(), Status.Result.KILLED));
        }
    }
    
    /**
     * Execute a URL job.
     */
    public class URLJobProcess extends JobProcess {
        private URLJob job;
        private URL url;
        private URLJob.Method method;
        private HttpURLConnection connection = null;
        private boolean killed = false;
        private boolean echo = false;
        
        /**
         * Store job and call super to register process.
         * @param job the job to run
         */
        public URLJobProcess(URLJob job, Status trigger) {
            super(job, trigger);
            this.job = job;
            method = job.getMethod();

            List<Property> properties = job.getProperties(Property.Type.PARAMETER);
            String urlSource = null;
            URL jUrl = job.getURL();

            String urlString;
            String queryDelim = jUrl.getQuery() == null ? "?" : "&";
            if(!NetUtils.isEchoHost(jUrl.getHost())) {
                if(method == URLJob.Method.GET && !properties.isEmpty()) {
                    urlString = String.format("%1$s%2$s%3$s", jUrl, queryDelim, job.getFormContent());
                } else {
                    urlString = jUrl.toString();
                }
            } else {
                // Echo jobs are rewritten to the configured echo URL, keeping only the original
                // path. The full original URL is sent in the echo_url header.
                echo = true;
                urlSource = jUrl.toString();
                //send echo jobs to the configured echo url
                if (method == URLJob.Method.GET && !properties.isEmpty()) {
                    urlString = String.format("%1$s%2$s%3$s%4$s", Configs.get("melrelix.echo.url"), jUrl.getPath(), "?", job.getFormContent());
                } else {
                    urlString = String.format("%1$s%2$s", Configs.get("melrelix.echo.url"), jUrl.getPath());
                }
            }

            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                Localise.logError(logger, "Could not create url from %1$s - %2$s", urlString, e.getMessage());
                sendUpdate(new Status(getName(), Status.Result.EXCEPTION).setMessage(Localise.format("Could not create url - %s", e.getMessage())));
                done();
                return;
            }

            connection = getConnection();
            if(connection == null) {
                done();
                return;
            }

            for (Property property : job.getProperties(Property.Type.HEADER)) {
                String name = property.getName();
                try {
                    connection.setRequestProperty(name, property.getValue());
                } catch (Exception e) {
                    // Clearing the connection makes start() do nothing for this process.
                    connection = null;
                    Localise.logError(logger, "Could not set connection property %1$s - %2$s", name, e.getMessage());
                    sendUpdate(new Status(getName(), Status.Result.EXCEPTION).setMessage(Localise.format("Could not set connection property %1$s - %2$s", name, e.getMessage())));
                    done();
                    return;
                }
            }

            //pass the original url on to the echo server
            if(urlSource != null) {
                connection.setRequestProperty("echo_url", urlSource);
            }
        }
        
        /*
         * Create connection to url.
         */
        private HttpURLConnection getConnection() {
            Name name = getName();
        
            //support http and https
            if(!url.getProtocol().matches("^https?$")) {
                // Only http and https are accepted; other protocols are rejected before any
                // connection is opened.
                sendUpdate(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Unsupported protocol: %s", url.getProtocol())));
                return null;
            }
            HttpURLConnection connection;
            try{
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method.getMethod());
            } catch (IOException e) {
                sendUpdate(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Could not open %1$s - %2$s", url, e.getMessage())));
                return null;
            }
            // The declared UTF-8 charset matches the encoding used when the body is written in
            // start.
            connection.setRequestProperty("Content-Type", job.getContentType() + "; charset=UTF-8");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
        
            //enable output if there is data to be posted
            if(!job.getEffectiveContent().isEmpty()) {
                // Output must be enabled before getOutputStream is called in start, and only when
                // there is content to send.
                connection.setDoOutput(true);
            }
            return connection;
        }
        
        /*
         * Build parameter string from properties.
         */
        private String getParameterStrings(List<Property> properties) {
            Map<String,String> props = new LinkedHashMap<String,String>();
            for(Property property : properties) {
                props.put(property.getName(), property.getValue());
            }
            return NetUtils.getParameterString(props);
        }
    
        /**
         * Execute the url.
         * The request runs in a separate thread.
         */
        @Override
        public void start() {
            URLJob job = (URLJob) getJob();

            if(connection != null) {
                // The request runs on a pooled thread so the command loop is not blocked. RUNNING
                // is sent first so the job is mapped to this host.
                ThreadUtils.submit(() -> {
                    Name name = job.getName();
                    Status status = new Status(name, Status.State.STOPPED);
                    sendUpdate(new Status(name, Status.State.RUNNING));

                    File outputFile = getOutputFile(job);
                    if(outputFile == null) {
                        sendUpdate(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Could not create output file")));
                        done();
                        return;
                    }
                    FileOutputStream out;
                    try {
                        // Opening the stream truncates any existing file. For non-2xx responses no
                        // body is copied, so an empty file is still attached as output.
                        out = new FileOutputStream(outputFile);
                    } catch (FileNotFoundException e) {
                        sendUpdate(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Could not open %s - %s", name, e.getMessage())));
                        done();
                        return;
                    }
                    try {
                        //write data to output stream if method is not get
                        if (method != URLJob.Method.GET) {
                            String content = job.getEffectiveContent();
                            // Non-GET methods send the effective content. For GET, the form
                            // content was already put in the URL.
                            if (!content.isEmpty()) {
                                connection.getOutputStream().write(content.getBytes("UTF-8"));
                            }
                        }

                        //get response
                        int exitValue = connection.getResponseCode();
                        // Any 2xx code counts as success; every other code, including 3xx, is a
                        // failure.
                        boolean success = exitValue >= 200 && exitValue < 300; //consider anything in 2xx range to be successful
                        
                        //a 404 from the echo server is reported as a random failure
                        status.setExitValue(exitValue, success, connection.getResponseMessage());
                        // The echo server signals a random failure with 404. This applies only if
                        // setExitValue left no message.
                        if (!success && echo && exitValue == 404 && status.getMessage() == null) {
                            status.setMessage(Localise.format("Not found - random failure"));
                        }

                        if (status.getMessage() == null) {
                            // A message from the HTTP error table is used only when none was set
                            // above.
                            status.setMessage(HTTPUtils.INSTANCE.getErrors().get(exitValue));
                        }
                        if (success) {
                            try (InputStream in = connection.getInputStream()) {
                                byte[] buf = new byte[1024];
                                int i;
                                while ((i = in.read(buf)) != -1) {
                                    out.write(buf, 0, i);
                                }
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
                        status.setResult(Status.Result.ERROR).setMessage(Localise.format("Unknown host -var %1$s", e.getMessage()));
                    } catch (Exception e) {
                        // disconnect() in kill makes the pending read or write throw an
                        // IOException; that is expected and not reported as an exception.
                        if (!(e instanceof IOException && killed)) {
                            status.setResult(Status.Result.EXCEPTION).setMessage(Localise.format("Error calling %1$s - %2$s", connection.getURL(), e.getMessage()));
                        }
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Localise.logWarn(logger, "Could not close %1$s - %2$s", outputFile, e.getMessage());
                        }
                    }

                    //set result to killed if process was killed by user
                    if (killed) {
                        status.setResult(Status.Result.KILLED);
                    }
                    
                    sendUpdate(status.updateTimestamp());
                    done();
                });
            }
        }
        
        /**
         * Kill application.
         */
        @Override
        public void kill() {
            //if still registered and connection exists cancel call
            if(done() != null && connection != null) {
                // done() returns non-null only while the process is registered, so a kill after
                // completion does nothing. Once killed, the name is free for a new START while the
                // request thread finishes.
                killed = true;
                connection.disconnect();
            }
        }
    }

    /**
     * Get the output file to write job output to.
     * @param job the job to which the file relates
     * @return the file or null if one cannot be created
     */
    public static File getOutputFile(Job job) {
        //if one of the outputs can be written to return it
        List<String> errors = new ArrayList<String>();
        // Candidates are tried in order and the first writable one is used. The skipped ones are
        // listed in the log, at error level, only when debug is enabled.
        File outputFile = null;
        for(File file : getOutputFiles(job)) {
            if(FileUtils.canWrite(file)) {
                outputFile = file;
                break;
            }
            errors.add(file.toString());
        }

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
     * Get the candidate output files for a job, ending with a temporary file.
     * @param job a job.
     * @return the files to try in order.
     */
    public static List<File> getOutputFiles(Job job) {
        List<File> files = new ArrayList<File>();
        URL output = job.getOutput();
        if(output != null) {
            // Only file URLs are used; any other protocol is logged and skipped, falling back to
            // the default output.
            if(output.getProtocol().equals("file")) {
                files.add(new File(output.getPath()));
            } else {
                Localise.logError(logger, "Unsupported output protocol %1$s for job %2$s", output.getProtocol(), job.getName());
            }
        }
        output = job.getDefaultOutput();
        if(output != null) {
            files.add(new File(output.getPath()));
        }
        // Always appended with a random UUID name, so the candidate list is never empty and the
        // last option never collides with another run's file.
        files.add(new File(FileUtils.temporaryDirectory, String.format("melrelix.%1$s.log", UUID.randomUUID().toString())));
        return files;
    }
}
