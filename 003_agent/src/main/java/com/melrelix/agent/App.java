/*
 * Agent entry point: main builds App, whose constructor parses the options, handles --version and
 * --help, refuses root, then prints startup details, applies option overrides to the
 * configuration, installs signal and shutdown handling and opens an AgentConnection. run passes
 * that connection to a ProcessManager, blocks in its run, then closes the connection and returns
 * exitCode. signal sets that code when a signal arrives. run, the shutdown hook, finalize and
 * signal all end in the synchronized close, where only a caller that finds the connection open
 * closes it and clears the field.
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
import com.melrelix.core.config.BooleanConfig;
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

public class App implements Program.SignalHandler {

	static final Logger	logger	= LogUtils.getLogger(App.class);

	/**
	 * Start as a local agent only, as --local does: it does not run the shared ssh commands.
	 */
	@BooleanConfig.Annotation(startup = true)
	public static final String CONFIG_AGENT_LOCAL = "MELRELIX_AGENT_LOCAL";

	/**
	 * Enable the features of early access releases, e.g. the Kubernetes agent service.
	 */
	@BooleanConfig.Annotation(startup = true)
	public static final String CONFIG_EARLY_ACCESS = "MELRELIX_EARLY_ACCESS";

	static {
		// Registers this class's annotated config names at class load, before init reads
		// MELRELIX_AGENT_LOCAL through Configs.get.
		Configs.addConfigs(App.class);
	}

	public static final String programName = Program.getName();
	
	@Option(name = "--host", aliases = { "-h" }, usage = "Set the host name of the agent.")
	private String							argHostName		= null;

	@Option(name = "--local", aliases = { "-l" }, usage = "Start as a local agent only.")
	private boolean							argLocal		= false;

	@Option(name = "--cluster", aliases = { "-c" }, usage = "Name of cluster to connect to. Default = melrelix.")
	private String							argCluster		= null;
	
	@Option(name = "--help", aliases = { "-?" }, usage = "Print this message.")
	private boolean							argHelp			= false;

	@Option(name = "--version", aliases = { "-v" }, usage = "Print program version.")
	private boolean							argVersion		= false;

	@Argument(metaVar = "[<server>][:<port>] ...", usage = "Server/s name and/or port number")
	private List<InetSocketAddress>	servers;

	/**
	 * Stays 1 unless signal() runs: the registered stop signal sets 0, any other signal sets 2;
	 * run returns this as the process exit code.
	 */
	private int								exitCode		= 1;		// Assume failure
	private Signal 							stopSignal;

	private AgentConnection	connection	= null;

	public static void main(String[] args) {
		Localise.addBundle("bc-agent");
		NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST);
		NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT);
		try {
			// A zero code prints the stopped message; any other code is passed to Program.exit
			// with the error flag set.
			int exitCode = new App(args).run();
			boolean error = exitCode != 0;
			if (!error) {
				LogUtils.consolePrint(logger, Program.getName() + " stopped " + new Date());
			}
			Program.exit(exitCode, error, false);
		}
		catch (Exception e) {
			Localise.logFatal(logger, e, "Unexpected exception");
			Localise.logFatal(logger, "  OS: %s %s %s", Program.getOsName(), Program.getOsArch(), Program.getOsVersion());
			Localise.logFatal(logger, "Java: %s %s", Program.getJavaVersion(), Program.getJavaVendor());
			Program.exit(1);
		}
	}

	public App(String[] args) {
		Program program = new Program(this);
		try {
			// Fills the @Option and @Argument fields above; a parse error prints usage and exits
			// with 1.
			program.parseArgs(args);
		} catch (CmdLineException e) {
			System.err.println(programName + ": " + e.getMessage());
			program.printUsage(System.err);
			Program.exit(1);
		}
		// Checked in order, so --version wins over --help, and the root check applies only when
		// neither was given.
		if (argVersion) {
			Program.printVersion();
			System.exit(0);
		}
		else if (argHelp) {
			program.printUsage(System.out, true);
			Program.exit(0);
		}
		else if (Program.isRootUser()) {
			System.err.println(Localise.format("%1$s: run as a non-root user", Program.getName()));
			System.exit(1);
		}

		init();
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}

	public int run() {
		// Shared ssh commands are enabled unless the agent is local, the same flag later given to
		// AgentConnection.
		ProcessManager processManager = new ProcessManager(connection, !argLocal);
		LogUtils.consolePrint(logger,
			Localise.format("Job execution: %s", StringUtils.join(", ", " & ", processManager.getServiceNames())));
		LogUtils.consolePrint(logger, Localise.format("%s started %s", Program.getName(), new Date()));
		processManager.run();
		close();
		return exitCode;
	}
	
	private synchronized void close() {
		if (!Program.setShuttingDown(true)) {
			Localise.logWarn(logger, "Shutting down due to an external event");
		}
		// A null or closing connection means close already ran or is running, so repeat calls from
		// the hook, finalize, run or signal do nothing further.
		if ((connection == null) || connection.isClosing()) {
			return;
		}
		connection.close();
		connection = null;
	}

	private void init() {
		LogUtils.consolePrint(logger, Program.getName() + " " + Program.getVersion());
		LogUtils.consolePrint(logger, Program.getCopyright());
		LogUtils.consolePrint(logger, "Process ID: " + Program.posix.getpid());
		LogUtils.consolePrint(logger, "Java: " + Program.getJavaVersion() + " " + Program.getJavaVendor());
		LogUtils.consolePrintConfigURL(logger);
		
		if (!(StringUtils.isNullOrEmpty(argCluster))) {
			Configs.set("MELRELIX_CLUSTER_NAME", argCluster);
		}
		if (!(StringUtils.isNullOrEmpty(argHostName))) {
			Configs.set("MELRELIX_HOST_NAME", argHostName);
		}
		// An explicit --local always wins; without it the MELRELIX_AGENT_LOCAL config decides.
		if (!argLocal) {
			argLocal = (Boolean)Configs.get("MELRELIX_AGENT_LOCAL");
		}
		
		// Overrides are set before initConfig, and handlers are installed before connecting, so a
		// signal during connection finds connection null and exits directly.
		initConfig();
		initShutdownHandlers();
		initHazelcast();
	}

	private void initConfig() {
		if (Configs.hasService()) {
			LogUtils.consolePrint(logger, "Configuration service: " + Configs.getService().getServiceDescription());
		}
		Configs.addConfigs(CommandService.class);
		Configs.addConfigs(ProcessList.class);
		Configs.addConfigs(Shell.class);

		// Boolean.TRUE.equals treats a missing value as false, so the Kubernetes service's configs
		// are added only when the flag is true.
		if (Boolean.TRUE.equals(Configs.get("MELRELIX_EARLY_ACCESS"))) {
			Configs.addConfigs(KubernetesAgentService.class);
		}
	}

	private void initHazelcast() {
		Localise.logInfo(logger, "Connecting to MelreLix");
		try {
			connection = new AgentConnection(servers, !argLocal);
		}
		catch (Exception e) {
			Localise.logFatal(logger, "Could not connect to MelreLix server/s - %s", e.getMessage());
			Program.exit(1);
		}
		Localise.logInfo(logger, "Connected:");
		Localise.logInfo(logger, "  cluster: %s", connection.getClusterName());
	}

	private void initShutdownHandlers() {
		// Keeps the signal that registerHandler returns; signal() compares against it to choose
		// exit code 0.
		stopSignal = Program.registerHandler(this);
		// Shutdown hook
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			Localise.logDebug(logger, "Shutdown hook called");
			close();	
		}));
	}

	@Override
	public void signal(int value) {
		Signal signal = Signal.valueOf(value);
		Localise.logDebug(logger, "Received %s (%d)", signal.description(), signal.intValue());
		// For example, receiving the stored stop signal gives 0 and marks shutdown before closing;
		// any other signal gives 2.
		exitCode = (signal == stopSignal) ? 0 : 2;
		if (exitCode == 0) {
			Program.setShuttingDown(true);
		}
		// With a connection, closing it lets processManager.run return so run reports exitCode;
		// before connecting there is nothing to close, so the process exits at once.
		if (connection != null) {
			close();
		}
		else {
			Program.exit(exitCode);
		}
	}
	
}
