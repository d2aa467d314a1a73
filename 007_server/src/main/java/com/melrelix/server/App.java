/*
 * Starts one server process of a cluster and keeps it running until it is told to stop. main
 * builds an App from the command line, runs it, and turns the returned code into the process exit.
 * The constructor checks the options and the data directory, then calls init, which starts the
 * parts in a fixed order: config, signal and shutdown hooks, the cluster connection, persistence,
 * the user service, connections, queues, calendar, internal jobs and the command manager. run
 * starts the job scheduler, writes the running file and waits in the command manager; signal,
 * exit, the shutdown hook and finalize all share the exitCode and connection fields through close.
 */
package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.FileUtils;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Metrics;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadStats;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.CalendarUpdateJob;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.ServerConnection;
import com.melrelix.service.ad.ADUserService;
import com.melrelix.service.aws.AWSClient;
import com.melrelix.service.aws.AWSStatusService;
import com.melrelix.service.aws.AWSUserService;
import com.melrelix.service.jdbc.JDBCStatusService;
import com.melrelix.service.unix.UnixUserService;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.instance.EndpointQualifier;

import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jnr.constants.platform.Signal;

import org.apache.logging.log4j.Logger;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.Option;

/**
 * Implements the signal handler so that signal receives the OS signals registered in
 * initShutdownHandlers; the constructor does all of the start up, and run keeps the server alive
 * until the command manager returns.
 */
public class App implements Program.SignalHandler {

    static final Logger logger = LogUtils.getLogger (App.class);

    /**
     * The file that shows the server is running, written once it has started and deleted on exit.
     */
    @StringConfig.Annotation (defaultValue = "/tmp/melrelix.running", startup = true)
    public static final String CONFIG_RUNNING_FILE = "MELRELIX_RUNNING_FILE";

    /**
     * Start the server even when it would refuse to, as --force does.
     */
    @BooleanConfig.Annotation (startup = true)
    public static final String CONFIG_FORCE_START = "MELRELIX_FORCE_START";

    /**
     * Enable the features of early access releases, e.g. the AD user service.
     */
    @BooleanConfig.Annotation (startup = true)
    public static final String CONFIG_EARLY_ACCESS = "MELRELIX_EARLY_ACCESS";

    /**
     * Stop once the server has started, to measure the start up.
     */
    @BooleanConfig.Annotation (hidden = true)
    public static final String CONFIG_BENCHMARK_START = "melrelix.benchmark.start";

    static {
        // Registers this class's four annotated config names before any instance exists, because
        // the constructor reads MELRELIX_FORCE_START and run reads the benchmark and running-file
        // settings.
        Configs.addConfigs (App.class);
        // MELRELIX_DATA_DIR, read below before persistence starts
        Configs.addConfigs (PersistManager.class);
    }

    /**
     * Stays null unless given; it is copied into MELRELIX_CLUSTER_NAME only when it is non-empty,
     * so otherwise the configured cluster name applies.
     */
    private @Option (name = "--cluster", aliases = "-c", 
            usage = "Name of cluster to start/join. Default = melrelix.")
    String argCluster = null;
    
    /**
     * A value given here overrides MELRELIX_DATA_DIR; when it is absent the constructor fills it
     * from that config or exits.
     */
    private @Option (name = "--data", aliases = "-d", metaVar = "<path>",
            usage = "Location of data directory.")
    File dirData = null;
    
    /**
     * Also switched on by MELRELIX_FORCE_START; it is passed to PersistManager and selects the
     * "Force started" wording of the start up message.
     */
    private @Option (name = "--force", aliases = "-f", 
            usage = "Force server to start.")
    boolean argForce;
    
    private @Option (name = "--help", aliases = "-?", 
            usage = "Print this message.")
    boolean argHelp;
    
    private @Option (name = "--version", aliases = "-v", 
            usage = "Print program version")
    boolean argVersion;

    /**
     * Passed unchanged to ServerConnection in initHazelcast.
     */
    private @Argument (metaVar = "[<server>][:<port>] ...",
            usage = "Servers name and/or port number")
    List<InetSocketAddress> servers;
    
    /**
     * Starts at 1, so run reports failure unless signal has set it to 0 for the stop signal or 2
     * for any other signal.
     */
    private int exitCode = 1;

    /**
     * Set from the return value of Program.registerHandler; signal compares incoming signals with
     * it to choose the exit code.
     */
    private Signal stopSignal;

    /**
     * True when the local member heads the cluster's member list at connect time; it controls
     * immediate promotion, the server limit in promoteHazelcast and whether the init message says
     * started or joined.
     */
    private boolean firstMember = false;

    // Host connection to cluster
    private ServerConnection connection = null;

    /**
     * Stays null until initCommandManager runs near the end of init; run dereferences it, so it
     * must not be called on an App whose init failed.
     */
    private CommandManager commandManager = null;

    public static void main(String[] args) {
        
        /*
         * Global initialisation
         */
        Localise.addBundle ("bc-server");
        // These defaults are set before any App is built, so argument parsing and the connection
        // opened later can use them.
        NetUtils.setDefaultHostName (Hazelcast.DEFAULT_HOST);
        NetUtils.setDefaultPort (Hazelcast.DEFAULT_PORT);
        
        try {
            
            /*
             *  Run App from the instance and get the exit code
             */
            int exitCode = new App (args).run();
            
            //  On completion say so
            boolean error = exitCode != 0;
            // Only a zero code prints the stopped message; a non-zero code goes to Program.exit
            // flagged as an error.
            if (!error)
                LogUtils.consolePrint (logger, Program.getName() + " stopped " + new Date());

            Program.exit(exitCode, error, false);
            
        } catch (Exception e) {
            // Any exception that escapes construction or run is logged together with OS and Java
            // details to help diagnosis, and the process then exits with 1.
            Localise.logFatal (logger, e, "Unexpected exception");
            Localise.logFatal (logger, "  OS: %1$s %2$s %3$s", 
                    Program.getOsName(), Program.getOsArch(), Program.getOsVersion());
            Localise.logFatal (logger, "Java: %1$s %2$s", 
                    Program.getJavaVersion(), Program.getJavaVendor());
            Program.exit(1);
        }
    }
    
    /**
     * Parses the options, handles the version, help and root-user cases, resolves and checks the
     * data directory, records the cluster name and then calls init. By the time it returns, the
     * cluster connection and all managers are running.
     */
    @SuppressWarnings("squid:S1698")
    public App (String[] args) {
        
        //  Process the command line arguments
        Program program = new Program (this);
        try {
            // A bad option prints the parser message and usage to stderr, then exits with 1 before
            // any other check is made.
            program.parseArgs (args);
        } catch (CmdLineException e) {
            System.err.println (Program.getName() + ": " + e.getMessage());
            program.printUsage (System.err);
            System.exit (1);
        }
        
        //  Check the environment for forcing the start of the server
        if (!argForce)
            argForce = (boolean) Configs.get ("MELRELIX_FORCE_START");
        
        // Intercept required program exit conditions
        if (argVersion) {
            
            // Version is tested first, and help and the root check sit in the else branch, so
            // --version works even for the root user.
            Program.printVersion();
            System.exit (0);
            
        } else {
            
            if (argHelp) {
                program.printUsage (System.out, true);
                System.exit (0);
            }
    
            // The server refuses to run as root; this check happens before the data directory is
            // touched.
            if (Program.isRootUser()) {
                System.err.println (Localise.format ("%1$s: run as a non-root user",
                        Program.getName()));
                System.exit (1);
            }
        }

        //  Set the data directory based on the command line if provided or the environment
        if (dirData != null) {
            
            // A command-line directory overrides the config, so later readers of
            // MELRELIX_DATA_DIR see the same path.
            Configs.set ("MELRELIX_DATA_DIR", dirData.toString());
            
        } else {
        
            // Used only when no --data option was given; an empty value counts as undefined and
            // stops the process.
            String s = (String) Configs.get ("MELRELIX_DATA_DIR");
            if (!StringUtils.isNullOrEmpty (s))
                dirData = new File (s);
            else {
                System.err.println (Localise.format ("%1$s: data directory undefined", 
                        Program.getName()));
                System.exit (1);
            }
        }

        // The three checks run in order, and each failure exits with 1. dirData cannot be null
        // here, because the undefined case has already exited.
        if (!dirData.exists()) {
            
            System.err.println (Localise.format ("%1$s: data directory %2$s does not exist", 
                    Program.getName(), dirData.toString()));
            System.exit (1);
            
        } else if (!dirData.isDirectory()) {
            
            System.err.println (Localise.format ("%1$s: data directory %2$s is not a directory", 
                    Program.getName(), dirData.toString()));
            System.exit (1);
            
        } else if (!dirData.canWrite()) {
            
            System.err.println (Localise.format ("%1$s: data directory %2$s is not writable", 
                    Program.getName(), dirData.toString()));
            System.exit (1);
        }

        //  Set the cluster name into config if provided
        if (!StringUtils.isNullOrEmpty (argCluster))
            Configs.set ("MELRELIX_CLUSTER_NAME", argCluster);
        
        // init runs inside the constructor, so building an App already connects to the cluster;
        // run must follow it.
        init();
    }
    
    /**
     * Calls close as a last fallback; close does nothing with a connection it has already cleared.
     */
    @Override
    protected void finalize() throws Throwable {
        
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Marks the program as shutting down, closes the connection and then ends with the given code;
     * init steps call this on fatal failures.
     */
    private void exit (int code) {

        Program.setShuttingDown (true);
        close();
        Program.exit (code);
    }
    
    // Run the server
    public int run() {
        
        // Benchmark mode returns 0 right after the constructor has done all of init, so only start
        // up time is measured: no scheduler, running file or command loop.
        if ((boolean) Configs.get ("melrelix.benchmark.start"))
            return 0;
        
        //  Start the job scheduling service
        JobManager.getInstance (connection.getHazelcast())
                .startScheduler();
        
        //  Create our running file and show that start up has completed
        String startTime = new Date().toString();
        
        // Picks the running file. When the configured path is not writable and differs from the
        // default, the default path is tried instead, and if that fails as well no file is
        // written. When the configured path is the default and is not writable, it is still kept
        // and the write below simply logs an error.
        StringConfig config = (StringConfig) Configs.getConfig ("MELRELIX_RUNNING_FILE");
        File file = new File (config.getValue());
        if (!FileUtils.canWrite (file)) {
            
            Localise.logError (logger, "Cannot create running file - %s", file.toString());
            if (!config.isDefault()) {
                
                file = new File (config.getDefault());
                if (!FileUtils.canWrite (file)) {
                    
                    Localise.logError (logger, "Cannot create default running file - %s", file.toString());
                    file = null;
                }
            }
        }
        
        //  Create the running file and include the last line with useful information
        if (file != null) {
            
            // Registered before the write so that a normal JVM exit removes the file even if the
            // write fails part way.
            file.deleteOnExit();
            
            // The content is the start time, the program version and, for any license type other
            // than FREE, the expiry as a six-digit yyMMdd stamp, all joined with " : ".
            List<String> message = new ArrayList<>();
            message.add (startTime);
            message.add (Program.getVersion().toString());
            
            License license = LicenseManager.getInstance (connection.getHazelcast()).getServerLicense();
            if (license.getType() != License.Type.FREE)
                message.add (DateTimeFormatter.ofPattern ("yyMMdd", Locale.US)
                        .format (TimeUtils.getLocalDateTime (license.getExpiry())));
            
            try {
                
                // A failed write is only logged; start up carries on without a running file.
                FileUtils.write (file, StringUtils.join (" : ", message));
                
            } catch (IOException e) {
                
                Localise.logError (logger, e,
                               "Could create running file - %s", file.toString());
            }
        }
        
        // Control then stays in commandManager.run until it returns, after which close runs and
        // the exit code is returned, either the value set by signal or the initial 1.
        LogUtils.consolePrint (logger, Program.getName() + " started " + startTime);
        
        //  Start accepting server control commands
        commandManager.run();
        
        //  Close up shop
        close();
        
        return exitCode;
    }

    /*
     *  Close all threads and components
     */
    private synchronized void close() {
        
        if (!Program.setShuttingDown (true))
            Localise.logWarn (logger, "Shutting down due to an external event");

        // The connection is cleared after closing, so later calls from the shutdown hook, finalize
        // or signal skip it, and one that is already closing is left alone.
        if (connection != null && !connection.isClosing()) {
            
            connection.close();
            connection = null;
        }
    }
    
    /**
     * The steps depend on their order. Shutdown handlers are installed before the connection
     * exists, so an early signal exits directly, and initHazelcast must set connection before
     * every later step that reads it. Members other than the first are promoted only after
     * everything else is ready.
     */
    private void init() {
        
        // Taken before the version banner, so the reported start time covers the whole of init.
        long initStart = System.currentTimeMillis();
        
        /*
         *  Log the application version
         */
        LogUtils.consolePrint (logger, Program.getName() + " " + Program.getVersion());
        LogUtils.consolePrint (logger, Program.getCopyright());
        LogUtils.consolePrint (logger, "Process ID: " + Program.posix.getpid());
        LogUtils.consolePrint (logger, "Java: " + Program.getJavaVersion() + " " + Program.getJavaVendor());
        LogUtils.consolePrintConfigURL (logger);
        
        /*
         * Config
         */
        Localise.logDebug (logger, "Initing MelreLix config");
        // Registers the service configs before the user and status services are loaded from them.
        initConfig();
        
        /*
         *  Shutdown control
         */
        initShutdownHandlers();

        /*
         *  Hazelcast instance
         */
        Localise.logDebug (logger, "Initing Hazelcast");
        // Also sets the connection and firstMember fields; on a failed connection it calls exit.
        HazelcastInstance hazelcast = initHazelcast();

        /*
         * Persistence Manager
         */
        Localise.logDebug (logger, "Initing persistence");
        // Loaded before the user service and the job count, and takes argForce, so forcing can
        // affect how persisted state is loaded.
        initPersistence();

        /*
         *  User service
         */
        try {
            
            // A failing user service is logged but does not stop start up; initCommandManager
            // later reports what state it reached.
            UserManager.getInstance (hazelcast).reloadService();
            
        } catch (ServiceException e) {
            Localise.logError (logger, e, "Unexpected error initing user service - %s", e.getMessage());
        }

        /*
         *  Connection Manager
         */
        Localise.logDebug (logger, "Starting connection manager");
        initConnectionManager();

        /*
         *  Distributed queues
         */
        Localise.logDebug (logger, "Initing queue manager");
        // Called only so that the queue manager singleton is created against this instance; the
        // result is not kept.
        QueueManager.getInstance (hazelcast);
        
        /*
         *  Calendar
         */
        Localise.logDebug (logger, "Initing calendar manager");
        // Created for its side effect, like the queue manager above, before the internal jobs are
        // prepared.
        CalendarManager.getInstance (hazelcast);

        /*
         *  Internal Jobs
         */
        Localise.logDebug (logger, "Initing internal jobs");
        initInternalJobs();
        
        /*
         *   Command manager
         */
        Localise.logDebug (logger, "Initing command manager");
        // After this, a member still running as lite is promoted. That is every member except the
        // first, which initHazelcast has already promoted, and promotion is subject to the
        // licensed server count.
        initCommandManager();
        
        //  Promote the hazelcast instance now we have finished initing
        if (hazelcast.getCluster().getLocalMember().isLiteMember())
            promoteHazelcast (hazelcast);
        
        Localise.logDebug (logger, "Initing complete");
        
        // Lists the thread details only at debug level, once all the managers have started their
        // threads.
        if (logger.isDebugEnabled()) {
            
            Localise.logDebug (logger, "Thread details:");
            for (String s: new ThreadStats().getDetails())
                Localise.logDebug (logger, "  %s", s);
        }
        
        //  Time to launch
        long initEnd = System.currentTimeMillis();
        
        // Counts jobs after the internal jobs have been added; the message goes to the metrics
        // logger when that logger is info-enabled, and to the console otherwise.
        int jobCount = DataManager.getInstance (hazelcast).getJobs().size();
        if (Metrics.logger.isInfoEnabled())
            Metrics.logger.info (getInitTime (initStart, initEnd, jobCount));
        else
            LogUtils.consolePrint (logger, getInitTime (initStart, initEnd, jobCount));
    }

    /**
     * Builds the init message. The first member says "Started", or "Force started" when argForce
     * is set, and includes the cluster name, while other members say "Joined" with no name or
     * force wording. Only a count of exactly 1 uses "job", so with firstMember true, argForce
     * false and jobCount 1 the result is "Started cluster <name> with 1 job in <duration>", and a
     * count of 0 uses "jobs".
     */
    private String getInitTime (long startTime, long endTime, int jobCount) {
        
        if (firstMember) {
            
            if (jobCount != 1) {
                
                if (argForce)
                    return Localise.format ("Force started cluster %1$s with %2$d jobs in %3$s",
                        connection.getClusterName(), jobCount, 
                        TimeUtils.formatDuration (endTime - startTime, true));
                
                return Localise.format ("Started cluster %1$s with %2$d jobs in %3$s",
                        connection.getClusterName(), jobCount, 
                        TimeUtils.formatDuration (endTime - startTime, true));
                
            }
            
            if (argForce)
                return Localise.format ("Force started cluster %1$s with %2$d job in %3$s",
                        connection.getClusterName(), jobCount, 
                        TimeUtils.formatDuration (endTime - startTime, true));
            
            return Localise.format ("Started cluster %1$s with %2$d job in %3$s",
                        connection.getClusterName(), jobCount, 
                        TimeUtils.formatDuration (endTime - startTime, true));
        }
        
        if (jobCount != 1)
            return Localise.format ("Joined cluster with %1$d jobs in %2$s",  
                    jobCount, TimeUtils.formatDuration (endTime - startTime, true));
        
        return Localise.format ("Joined cluster with %1$d job in %2$s",  
                jobCount, TimeUtils.formatDuration (endTime - startTime, true));
    }
    
    /**
     * Logs the data directory and configuration service, registers the config names of the AWS,
     * JDBC and Unix services, and registers those of the AD service only when early access is on.
     */
    private void initConfig() {
        
        //  Log the configuration
        LogUtils.consolePrint (logger, "Data directory: " + dirData);
        
        if (Configs.hasService())
            LogUtils.consolePrint (logger, "Configuration service: " + 
                    Configs.getService().getServiceDescription());
        else
            LogUtils.consolePrint (logger, "Configuration service: none");

        //  Register the service configurations
        Configs.addConfigs (AWSClient.class);
        Configs.addConfigs (AWSStatusService.class);
        Configs.addConfigs (AWSUserService.class);
        Configs.addConfigs (JDBCStatusService.class);
        Configs.addConfigs (UnixUserService.class);
        
        // Boolean.TRUE.equals treats a null value as false instead of failing on unboxing.
        if (Boolean.TRUE.equals (Configs.get ("MELRELIX_EARLY_ACCESS")))
            Configs.addConfigs (ADUserService.class);

        //  Report Startup configuration variables
        if (logger.isDebugEnabled()) {
            
            LogUtils.consolePrint (logger, "Startup configuration variables:");

            // Only configs marked as startup are listed, and those still at their default value
            // are tagged "(default)".
            for (Config<?> config : Configs.getConfigs (true)) {
                if (config.isStartup()) {
                    
                    if (config.isDefault())
                        Localise.logDebug (logger, "  %1$s: %2$s (default)", 
                                config.getName(), config.getValue());
                    else
                        Localise.logDebug (logger, "  %1$s: %2$s", 
                                config.getName(), config.getValue());
                }
            }
        }
    }
    
    /**
     * Opens the server connection, works out whether this is the first member, promotes it if so,
     * starts the connection manager singleton and adds a listener that logs membership changes.
     * Returns the connection's Hazelcast instance.
     */
    private HazelcastInstance initHazelcast() {
        
        /*
         *  Create the server connection to the cluster
         */
        try {
            
            // On failure exit(1) is called; the statements after this block assume connection was
            // set.
            connection = new ServerConnection (servers);
        
        } catch (ConnectionException e) {
            
            Localise.logError (logger, "Unexpected exception opening server connection - %s",
                           e.getMessage());
            exit (1);
        }

        /*
         *  Get the underlying hazelcast instance from the connection
         */
        HazelcastInstance hazelcast = connection.getHazelcast();

        // firstMember compares the head of the member list with the local member, and this result
        // decides whether this process starts the cluster or joins it.
        Cluster cluster = hazelcast.getCluster();

        // Get a common first member so we know who kicks off
        firstMember = cluster.getMembers().iterator().next().equals (cluster.getLocalMember());
        
        //  The first member is promoted straight away
        if (firstMember)
            promoteHazelcast (hazelcast);

        /*
         * Manage incoming and outgoing clients
         */
        ConnectionManager.getInstance (hazelcast);

        // Log cluster membership changes
        hazelcast.getCluster()
            .addMembershipListener (new MembershipListener () {

                // Membership changes are logged at warn level so that they show up without debug
                // logging.
                @Override
                public void memberAdded (MembershipEvent membershipEvent) {

                    Localise.logWarn (logger, "Member added - %s",
                            membershipEvent.getMember().getSocketAddress (
                                            EndpointQualifier.MEMBER));
                }
        
                @Override
                public void memberRemoved (MembershipEvent membershipEvent) {
        
                    Localise.logWarn (logger, "Member removed - %s",
                            membershipEvent.getMember().getSocketAddress (
                                            EndpointQualifier.MEMBER));
                }
        
                @Override
                public void memberAttributeChanged (
                        MemberAttributeEvent memberAttributeEvent) {
        
                    Localise.logWarn (logger, "Member change - %s", memberAttributeEvent);
                }
            });
        
        return hazelcast;
    }

    /**
     * Checks the count of full members against the licensed limit and, if there is room, turns the
     * local lite member into a full member and gives the instance to Configs.
     */
    private void promoteHazelcast (HazelcastInstance hazelcast) {
        
        Cluster cluster = hazelcast.getCluster();
        
        // The first member does not read the license and uses a limit of 1. Joining members use
        // the license's maximum, so with a maximum of 3 and two full members running, 2 < 3 and
        // promotion goes ahead, while with three full members 3 >= 3 and the process exits.
        int maxServers = firstMember ? 1 : LicenseManager.getInstance (hazelcast).getServerLicense().getMaxServers();
        
        // Count the full (non-lite) members
        int servers = 0;
        for (Member member : cluster.getMembers()) {
    
            if (!member.isLiteMember())
                servers++;
        }
        
        //  Limit the number of servers to the licensed amount
        if (servers >= maxServers) {
            
            Localise.logFatal (logger, 
                    "%1$s %2$s of %3$s servers are running, please contact %4$s if you wish to extend your license.", 
                    Program.getName(), Integer.toString (servers), Integer.toString (maxServers), 
                    Program.getVendor());
            exit (1);
        }
        
        Localise.logDebug (logger, "Promoting hazelcast");
        
        // Configs.setHazelcast below is reached only after a successful promotion, because a
        // failure calls exit.
        try {
            
            cluster.promoteLocalLiteMember();
            
        } catch (Exception e) {
            Localise.logFatal (logger, e, "Unexpected error enabling hazelcast - %s",
                           e.getMessage());
            exit (1);
        }
        
        //  Share the instance with the configuration manager
        Configs.setHazelcast (hazelcast);
    }
    
    /**
     * Starts the connection manager and then registers this host's own connection; a failure to
     * register is fatal.
     */
    private void initConnectionManager() {
        
        // Start the connection manager
        ConnectionManager manager = ConnectionManager.getInstance (connection.getHazelcast());
        manager.start();
        
        /*
         * Register the host in the cluster
         */
        try {
        
            // Register connection with self
            connection.register (null);
            
        } catch (ConnectionException e) {
        
            Localise.logFatal (logger, "Could not register connection with server - %s",
                           e.getMessage());
            
            exit (1);
        }
    }
    
    /**
     * Creates the persistence manager using the force flag. An IllegalStateException has its
     * message printed to the console, with the stack trace at debug level, and a license exception
     * exits without a message here; both end with exit(1).
     */
    private void initPersistence() {
        
        //  Load the persistence manager
        try {
            
            PersistManager.getInstance (connection.getHazelcast(), argForce);
            
        } catch (IllegalStateException e) {
            
            LogUtils.consolePrint (logger, e.getMessage());
            Localise.logDebug (logger, e, e.getMessage());
            exit (1);
            
        } catch (LicenseManager.LicenseException e) {
            
            exit (1);
        }
    }
    
    /**
     * Creates the command manager that run later waits on, then prints the user service state; a
     * null service is reported as "local".
     */
    private void initCommandManager() {

        //  Listen for server control commands
        commandManager = new CommandManager (connection.getHazelcast());
        
        Service service = UserManager.getInstance (connection.getHazelcast()).getUserService();
        if (service != null) {
        
            if (service.isConnected())
                LogUtils.consolePrint (logger, Localise.format ("User service: %s - connected", 
                        service.getServiceName()));
            else
                LogUtils.consolePrint (logger, Localise.format ("User service: %s - attempting to connect", 
                            service.getServiceName()));
                
            if (!StringUtils.isNullOrEmpty (service.getServiceDescription()))
                LogUtils.consolePrint (logger, 
                        "  " + service.getServiceDescription());
            
        } else
            LogUtils.consolePrint (logger, "User service: local");
    }
    
    /**
     * Adds the calendar update job, enabled, only when no job of that name exists, and saves it
     * through persistence. It then calls LicenseManager.addServerJob and prints the status service
     * state, or "none" when there is no service.
     */
    private void initInternalJobs() {
        
        HazelcastInstance hazelcast = connection.getHazelcast();

        JobManager jobManager = JobManager.getInstance (hazelcast);

        // Prepare the calendar update job
        if (!jobManager.isJob (CalendarUpdateJob.NAME)) {
            
            Job job = new CalendarUpdateJob().setMode (Job.Mode.ENABLED);

            //  Add the job to the jobs list
            jobManager.setJob (job);

            PersistManager.getInstance (hazelcast)
                .save (job, connection.getConnection(), 0);
        }
        
        // Runs on every start, even when the calendar job already existed.
        LicenseManager.getInstance (hazelcast).addServerJob();
        
        /*
         *  Job status service summary
         */
        Service service = JobStatusManager.getInstance (hazelcast).getStatusService();
        if (service != null) {
        
            if (service.isConnected())
                LogUtils.consolePrint (logger, Localise.format ("Status service: %s - connected", 
                        service.getServiceName()));
            else
                LogUtils.consolePrint (logger, Localise.format ("Status service: %s - attempting to connect", 
                            service.getServiceName()));
                
            if (!StringUtils.isNullOrEmpty (service.getServiceDescription()))
                LogUtils.consolePrint (logger, 
                        "  " + service.getServiceDescription());
            
        } else
            LogUtils.consolePrint (logger, "Status service: none");
    }
    
    /**
     * registerHandler gives back the signal that counts as a clean stop, and the JVM shutdown hook
     * runs close so the connection is released on any JVM exit.
     */
    private void initShutdownHandlers() {
        
        /*
         * Stop signal handler
         */
        stopSignal = Program.registerHandler (this);
        
        /*
         * Close down on JVM shutdown
         */
        Runtime.getRuntime().addShutdownHook (new Thread (this::close));
    }
        
    /**
     * Sets exitCode to 0 for the registered stop signal and to 2 for any other signal, marks
     * shutdown only for the stop signal, and then closes the connection if one is open. With no
     * connection, for example before initHazelcast has run or after close, it exits the process at
     * once with that code.
     */
    @Override
    public void signal (int value) {
        
        // The raw number is mapped to a jnr-constants Signal, so the identity test against
        // stopSignal below works on the enum constant.
        final Signal signal = Signal.valueOf (value);
        
        Localise.logDebug (logger, "Received %s (%d)", signal.description(), value);

        //  The stop signal exits cleanly, any other signal is an error
        exitCode = signal == stopSignal ? 0 : 2;
        if (exitCode == 0)
            Program.setShuttingDown (true);
        
        if (connection != null)
            close();
        
        else
            Program.exit (exitCode);
    }
}
