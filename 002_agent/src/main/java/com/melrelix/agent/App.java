/*
 * Runs the agent process. main sets the localisation bundle and default Hazelcast host and port,
 * then builds an App, which parses command-line options into the annotated fields. Construction
 * then handles version, help and root-user exits, and init logs the environment, writes option
 * values into Configs, registers config classes, installs signal and shutdown handlers, and opens
 * the AgentConnection. run hands that connection to a ProcessManager, blocks in its run, then
 * closes and returns exitCode. exitCode starts at 1; signal sets it to 0 for the registered stop
 * signal and to 2 for any other, so run reports 1 when no signal arrived first.
 */
package com.melrelix.agent;

import com.melrelix.agent.service.CommandService;
import com.melrelix.agent.service.ProcessList;
import com.melrelix.agent.service.Shell;
import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.AgentConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.service.kubernetes.KubernetesAgentService;

import java.util.Date;
import java.util.List;

import jnr.constants.platform.Signal;

import org.apache.logging.log4j.Logger;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.Option;

/**
 * Main application - Agent
 */
public class App implements Program.SignalHandler {

    static final Logger logger = LogUtils.getLogger(App.class);

    /** Program name */
    public static final String programName = Program.getName();

    //region Command line arguments

    @Option(name = "--host",
            aliases = "-h",
            usage = "Set the host name of the agent.")
    private String argHostName = null;

    /**
     * Can also be switched on later from MELRELIX_AGENT_LOCAL in init; it is passed to
     * ProcessManager and, negated, to AgentConnection.
     */
    @Option(name = "--local",
            aliases = "-l",
            usage = "Start as a local agent only.")
    private boolean argLocal = false;

    @Option(name = "--cluster",
            aliases = "-c",
            usage = "Name of cluster to connect to. Default = melrelix.")
    private String argCluster = null;

    @Option(name = "--help",
            aliases = "-?",
            usage = "Print this message.")
    private boolean argHelp = false;

    @Option(name = "--version",
            aliases = "-v",
            usage = "Print program version.")
    private boolean argVersion = false;

    /**
     * Positional arguments; passed unchanged to AgentConnection.
     */
    @Argument(metaVar = "[<server>][:<port>] ...",
            usage = "Server/s name and/or port number")
    private List<InetSocketAddress> servers;

    //endregion

    private int exitCode = 1;
    /**
     * The signal returned by Program.registerHandler; signal() compares against it to pick exit
     * code 0.
     */
    private Signal stopSignal;
    /**
     * Shared by run, signal and the shutdown hook; close sets it back to null.
     */
    private AgentConnection connection = null;

    /**
     * Startup execution.
     */
    public static void main(String[] args) {
        // Set before the App is constructed, because construction parses arguments and connects.
        Localise.addBundle("bc-agent");
        NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST);
        NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT);

        try {
            int exitCode = new App(args).run();
            // Only a zero code prints the stopped message; any other code goes to Program.exit as
            // an error.
            boolean error = exitCode != 0;

            if (!error)
                LogUtils.consolePrint(logger, Program.getName() + " stopped " + new Date());

            Program.exit(exitCode, error, false);

        } catch (Exception e) {
            // Logs the exception with OS and Java details, then exits with 1.
            Localise.logFatal(logger, e, "Unexpected exception");
            Localise.logFatal(logger, "  OS: %s %s %s", Program.getOsName(), Program.getOsArch(), Program.getOsVersion());
            Localise.logFatal(logger, "Java: %s %s", Program.getJavaVersion(), Program.getJavaVendor());
            Program.exit(1);
        }
    }


    /**
     * Create this agent
     */
    public App(String[] args) {
        Program program = new Program(this);

        try {
            // Fills this object's option fields, since the Program was created with this.
            program.parseArgs(args);
        } catch (CmdLineException e) {
            System.err.println(programName + ": " + e.getMessage());
            program.printUsage(System.err);
            Program.exit(1);
        }

        // Version is checked before help, so giving both prints only the version; the root check
        // runs only when neither flag is set.
        if (argVersion) {
            Program.printVersion();
            System.exit(0);

        } else if (argHelp) {
            program.printUsage(System.out, true);
            Program.exit(0);

        } else if (Program.isRootUser()) {
            System.err.println(Localise.format("%1$s: run as a non-root user", Program.getName()));
            System.exit(1);
        }

        init();
    }


    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Run the process manager.
     * @return application exit code
     */
    public int run() {
        ProcessManager processManager = new ProcessManager(connection, argLocal);
        LogUtils.consolePrint(logger, Localise.format("Job execution: %s", StringUtils.join(", ", " & ", processManager.getServiceNames())));
        LogUtils.consolePrint(logger, Localise.format("%s started %s", Program.getName(), new Date()));
        processManager.run();
        // Also reached when signal() has already closed; close then returns early.
        close();
        return exitCode;
    }

    private synchronized void close() {
        // A warning is logged whenever Program.setShuttingDown(true) returns false.
        if (!Program.setShuttingDown(true))
            Localise.logWarn(logger, "Shutting down due to an external event");

        // Returning when the connection is null or closing lets run, signal and the shutdown hook
        // each call close without closing twice.
        if (connection == null || connection.isClosing())
            return;

        connection.close();

        connection = null;
    }

    private void init() {
        LogUtils.consolePrint(logger, Program.getName() + " " + Program.getVersion());
        LogUtils.consolePrint(logger, Program.getCopyright());
        LogUtils.consolePrint(logger, "OS: " + Program.getOsName() + " " + Program.getOsVersion() + " " + Program.getOsArch());
        LogUtils.consolePrint(logger, "Java: " + Program.getJavaVersion() + " " + Program.getJavaVendor());
        LogUtils.consolePrint(logger, "Process ID: " + Program.posix.getpid());
        LogUtils.consolePrintConfigURL(logger);

        // command line args precede other configuration
        if (! StringUtils.isNullOrEmpty(argCluster))
            Configs.set("MELRELIX_CLUSTER_NAME", argCluster);

        if (! StringUtils.isNullOrEmpty(argHostName))
            Configs.set("MELRELIX_HOST_NAME", argHostName);

        // The config can only turn local mode on, never off.
        if (! argLocal)
            argLocal = Boolean.TRUE.equals(Configs.get("MELRELIX_AGENT_LOCAL"));

        // Handlers are installed before connecting, so a signal during the connect finds
        // connection null and signal() exits directly.
        initConfig();

        initShutdownHandlers();

        initHazelcast();
    }


    private void initConfig() {
        if (Configs.hasService())
            LogUtils.consolePrint(logger, "Configuration service: " + Configs.getService().getServiceDescription());

        Configs.addConfigs(CommandService.class);
        Configs.addConfigs(ProcessList.class);
        Configs.addConfigs(Shell.class);
        // Kubernetes configs are added only when the flag is exactly Boolean TRUE.
        if (Boolean.TRUE.equals(Configs.get("MELRELIX_EARLY_ACCESS")))
            Configs.addConfigs(KubernetesAgentService.class);
    }


    private void initHazelcast() {

        Localise.logInfo(logger, "Connecting to MelreLix");

        // connect to hazelcast as an agent
        try {
            // A local agent passes false as the second argument, a non-local one true.
            connection = new AgentConnection(servers, ! argLocal);
        } catch (Exception e) {
            Localise.logFatal(logger, "Could not connect to MelreLix server/s - %s", e.getMessage());
            Program.exit(1);
        }

        Localise.logInfo(logger, "Connected:");
        Localise.logInfo(logger, "  cluster: %s", connection.getClusterName());
    }


    private void initShutdownHandlers() {

        stopSignal = Program.registerHandler(this);

        // add a shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Localise.logDebug(logger, "Shutdown hook called");
            close();
        }));
    }

    @Override
    public void signal(int value) {
        Signal signal = Signal.valueOf(value);
        Localise.logDebug(logger, "Received %s (%d)", signal.description(), signal.intValue());

        // For example, receiving the stop signal gives 0 and any other signal gives 2.
        exitCode = signal == stopSignal
                ? 0
                : 2;

        if (exitCode == 0)
            Program.setShuttingDown(true);

        // With an open connection it is closed; otherwise the process exits at once with the code
        // above.
        if (connection != null)
            close();
        else
            Program.exit(exitCode);
    }

}
