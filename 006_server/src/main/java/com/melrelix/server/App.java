/*
 * Starts a server process that forms or joins a Hazelcast cluster, checks its start-up settings,
 * brings up the server managers in a fixed order, and then blocks in the command manager until it
 * is shut down. The constructor parses the arguments, resolves the data directory and calls init,
 * so the connection and managers all exist before main calls run. run starts the job scheduler,
 * writes the running file, waits in the command loop, and closes. The shutdown hook, the signal
 * handler, finalize, run and the fatal-error exit path all share close. exitCode is set by signal
 * and returned by run.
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

public class App implements Program.SignalHandler {
	final static Logger logger = LogUtils.getLogger(App.class);

	@Option(name = "--cluster", aliases = { "-c" }, usage = "Name of cluster to start/join. Default = melrelix.")
	private String argCluster = null;

	@Option(name = "--data", aliases = { "-d" }, metaVar="<path>", usage = "Location of data directory.")
	private File dirData = null;

	/**
	 * This is also set when the MELRELIX_FORCE_START config is true. It is passed to
	 * PersistManager and picks the "Force started" wording of the start-up message.
	 */
	@Option(name = "--force", aliases = { "-f" }, usage = "Force server to start.")
	private boolean argForce;

	@Option(name = "--help", aliases = { "-?" }, usage = "Print this message.")
	private boolean argHelp;

	@Option(name = "--version", aliases = { "-v" }, usage = "Print program version")
	private boolean argVersion;

	/**
	 * Server addresses from the command line, handed as given to the ServerConnection opened in
	 * initHazelcast.
	 */
	@Argument(metaVar = "[<server>][:<port>] ...", usage = "Servers name and/or port number")
	private List<InetSocketAddress> servers;

	/**
	 * Stays 1 unless a signal arrives. The stop signal sets it to 0 and any other signal sets it
	 * to 2. run returns it after the command loop ends.
	 */
	private int exitCode = 1;
	/**
	 * This is the signal that Program.registerHandler returns. signal compares against it to tell
	 * a requested stop from any other signal.
	 */
	private Signal stopSignal;
	/**
	 * True when the local member is the first one in the cluster's member set. It sets the server
	 * limit used in promoteHazelcast and the wording of getInitTime.
	 */
	private boolean firstMember = false;
	private ServerConnection connection = null;
	private CommandManager commandManager = null;

	/**
	 * The resource bundle and the default host and port are set before the App is built, because
	 * the constructor parses the arguments and opens the cluster connection.
	 */
	public static void main(String[] args) {
		Localise.addBundle("bc-server");

		NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST);
		NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT);

		try {
			int exitCode = new App(args).run();

			// Only a zero code prints the "stopped" line. A non-zero code is passed to
			// Program.exit with its error flag set.
			boolean error = exitCode != 0;
			if (!error) {
				LogUtils.consolePrint(logger, Program.getName() + " stopped "+ new Date());
			}

			Program.exit(exitCode, error, false);
		} catch (Exception e) {
			Localise.logFatal(logger, e, "Unexpected exception");
			Localise.logFatal(logger, "  OS: %1$s %2$s %3$s", Program.getOsName(),
				Program.getOsArch(), Program.getOsVersion());
			Localise.logFatal(logger, "Java: %1$s %2$s", Program.getJavaVersion(),
					Program.getJavaVendor());
			Program.exit(1);
		}
	}

	/**
	 * Every check here that fails ends the process with System.exit before init runs, so a bad
	 * command line never opens a cluster connection.
	 */
	public App(String[] args) {
		Program program = new Program(this);

		try {
			program.parseArgs(args);
		} catch (CmdLineException e) {
			// if there's a problem in the command line, you'll get this exception. this will report
			// an error message.
			System.err.println(Program.getName() + ": " + e.getMessage());
			program.printUsage(System.err);
			System.exit(1);
		}

		if (!argForce) {
			argForce = (boolean)Configs.get("MELRELIX_FORCE_START");
		}

		// Version is checked before help, and both come before the root check, so they still work
		// when run as root.
		if (argVersion) {
			Program.printVersion();
			System.exit(0);
		} else if (argHelp) {
			program.printUsage(System.out, true);
			System.exit(0);
		} else if (Program.isRootUser()) {
			System.err.println(Localise.format("%1$s: run as a non-root user", Program.getName()));
			System.exit(1);
		}

		// A data directory given on the command line is written back into the config, so code that
		// reads MELRELIX_DATA_DIR sees the same path.
		if (dirData != null) {
			Configs.set("MELRELIX_DATA_DIR", dirData.toString());
		} else {
			String s = (String)Configs.get("MELRELIX_DATA_DIR");
			if (!StringUtils.isNullOrEmpty(s)) {
				dirData = new File(s);
			} else {
				System.err.println(Localise.format(
						"%1$s: data directory undefined", Program.getName()));
				System.exit(1);
			}
		}

		// The directory must exist, be a directory and be writable. Each of these checks exits
		// with 1 on its own message.
		if (!dirData.exists()) {
			System.err.println(Localise.format("%1$s: data directory %2$s does not exist",
					Program.getName(), dirData.toString()));
			System.exit(1);
		} else if (!dirData.isDirectory()) {
			System.err.println(Localise.format("%1$s: data directory %2$s is not a directory",
					Program.getName(), dirData.toString()));
			System.exit(1);
		} else if (!dirData.canWrite()) {
			System.err.println(Localise.format("%1$s: data directory %2$s is not writable",
					Program.getName(), dirData.toString()));
			System.exit(1);
		}

		dirData = dirData.getAbsoluteFile();
		if (!StringUtils.isNullOrEmpty(argCluster)) {
			Configs.set("MELRELIX_CLUSTER_NAME", argCluster);
		}

		// init runs inside the constructor, so a fatal error during start-up exits through exit()
		// before main ever calls run.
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
	 * Closes the cluster connection and then ends the process. Init steps use it on fatal errors,
	 * which can happen before run exists to return a code.
	 */
	private void exit(int code) {
		Program.setShuttingDown(true);
		close();
		Program.exit(code);
	}

	public int run() {
		// When the benchmark start config is true, construction has already finished start-up, so
		// this returns 0 without starting the scheduler, writing the running file or entering the
		// command loop.
		if ((boolean)Configs.get("melrelix.benchmark.start")) {
			return 0;
		}

		JobManager.getInstance(connection.getHazelcast()).startScheduler();
		String startTime = new Date().toString();

		{
			// Tries the configured running file first. If it is not writable and the config is not
			// on its default, the default path is tried instead. If that also fails, no file is
			// written.
			StringConfig config = (StringConfig) Configs.getConfig("MELRELIX_RUNNING_FILE");
			File value = new File(config.getValue());
			if (!FileUtils.canWrite(value)) {
				Localise.logError(logger, "Cannot create running file - %s", value.toString());
				if (!config.isDefault()) {
					value = new File(config.getDefault());
					if (!FileUtils.canWrite(value)) {
						Localise.logError(logger, "Cannot create default running file - %s",
								value.toString());
						value = null;
					}
				}
			}

			if (value != null) {
				// Marks the file for deletion so that a normal JVM exit removes it.
				value.deleteOnExit();

				// The line written holds the start time and the version, plus the licence expiry
				// as yyMMdd for any licence that is not FREE. The fields are joined with " : ",
				// giving "a : b" or "a : b : c".
				List<String> message = new ArrayList<>();
				message.add(startTime);
				message.add(Program.getVersion().toString());

				License license = LicenseManager
						.getInstance(connection.getHazelcast())
						.getServerLicense();
				if (license.getType() != License.Type.FREE) {
					// license expiry date
					message.add(DateTimeFormatter.ofPattern("yyMMdd", Locale.US)
							.format(TimeUtils.getLocalDateTime(license.getExpiry())));
				}

				try {
					FileUtils.write(value, new String[] { StringUtils.join(" : ", message) });
				} catch (IOException e) {
					Localise.logError(logger, e, "Could create running file - %s", value.toString());
				}
			}
		}

		LogUtils.consolePrint(logger, Program.getName() + " started "+ startTime);
		// Blocks until the command manager returns. close then runs here, and its connection check
		// makes any later close from the hook a no-op.
		commandManager.run();
		close();

		return exitCode;
	}

	/**
	 * Synchronized because the shutdown-hook thread, the signal handler, finalize and run can all
	 * call it. Nulling the connection after closing keeps a second call from closing it again.
	 */
	synchronized private void close() {
		if (!Program.setShuttingDown(true)) {
			Localise.logWarn(logger, "Shutting down due to an external event");
		}

		if (connection != null && !connection.isClosing()) {
			connection.close();
			connection = null;
		}
	}

	/**
	 * The order matters. Service configs are registered before anything reads them. Shutdown
	 * handlers come before the connection, so an early signal still exits. Persistence is created
	 * with the force flag before the internal jobs save through it. The command manager is built
	 * last, before a still-lite member is promoted.
	 */
	private void init() {
		long initStart = System.currentTimeMillis();

		LogUtils.consolePrint(logger, Program.getName() + " " + Program.getVersion());
		LogUtils.consolePrint(logger, Program.getCopyright());

		LogUtils.consolePrint(logger, "OS: " + Program.getOsName() + " " + Program.getOsVersion()
				+ " " + Program.getOsArch());
		LogUtils.consolePrint(logger, "Java: " + Program.getJavaVersion() + " "
				+ Program.getJavaVendor());
		LogUtils.consolePrint(logger, "Process ID: " + Program.posix.getpid());
		LogUtils.consolePrintConfigURL(logger);

		Localise.logDebug(logger, "Initing MelreLix config");
		initConfig();

		initShutdownHandlers();

		Localise.logDebug(logger, "Initing Hazelcast");
		HazelcastInstance hazelcast = initHazelcast();

		Localise.logDebug(logger, "Initing persistence");
		initPersistence();

		try {
			UserManager.getInstance(hazelcast).reloadService();
		} catch (ServiceException e) {
			Localise.logError(logger, e, "Unexpected error initing user service - %s", e.getMessage());
		}

		Localise.logDebug(logger, "Starting connection manager");
		initConnectionManager();

		Localise.logDebug(logger, "Initing queue manager");
		QueueManager.getInstance(hazelcast);

		Localise.logDebug(logger, "Initing calendar manager");
		CalendarManager.getInstance(hazelcast);

		Localise.logDebug(logger, "Initing internal jobs");
		initInternalJobs();

		Localise.logDebug(logger, "Initing command manager");
		initCommandManager();

		// A member that joined an existing cluster is still lite here. It is promoted only after
		// every manager is up, subject to the licence's server count.
		if (hazelcast.getCluster().getLocalMember().isLiteMember()) {
			promoteHazelcast(hazelcast);
		}

		Localise.logDebug(logger, "Initing complete");
		if (logger.isDebugEnabled()) {
			Localise.logDebug(logger, "Thread details:");
			for (String s : new ThreadStats().getDetails()) {
				Localise.logDebug(logger, "  %s", s);
			}
		}

		long initEnd = System.currentTimeMillis();

		// The job count only selects the singular or plural wording of the start-up message.
		int jobCount = DataManager.getInstance(hazelcast).getJobs().size();
		// When the metrics logger accepts info, the timing line goes there instead of the console.
		if (Metrics.logger.isInfoEnabled()) {
			Metrics.logger.info(getInitTime(initStart, initEnd, jobCount));
		} else {
			LogUtils.consolePrint(logger, getInitTime(initStart, initEnd, jobCount));
		}
	}

	/**
	 * Builds the start-up line from whether this member started the cluster, the force flag, and
	 * whether jobCount is exactly 1. For example, the first member, not forced, with 3 jobs in 2s
	 * gives "Started cluster X with 3 jobs in 2s". A joiner with 1 job gives "Joined cluster with
	 * 1 job in …", and 0 jobs uses "jobs".
	 */
	private String getInitTime(long startTime, long endTime, int jobCount) {
		if (firstMember) {
			if (jobCount != 1) {
				if (argForce) {
					return Localise.format("Force started cluster %1$s with %2$d jobs in %3$s",
						connection.getClusterName(), jobCount, TimeUtils
							.formatDuration(endTime - startTime, true));
				} else {
					return Localise.format("Started cluster %1$s with %2$d jobs in %3$s",
						connection.getClusterName(), jobCount, TimeUtils
							.formatDuration(endTime - startTime, true));
				}
			} else {
				if (argForce) {
					return Localise.format("Force started cluster %1$s with %2$d job in %3$s",
						connection.getClusterName(), jobCount, TimeUtils
							.formatDuration(endTime - startTime, true));
				} else {
					return Localise.format("Started cluster %1$s with %2$d job in %3$s",
							connection.getClusterName(),
							jobCount,
							TimeUtils.formatDuration(endTime - startTime, true));
				}
			}
		} else {
			if (jobCount != 1) {
				return Localise.format("Joined cluster with %1$d jobs in %2$s",
					jobCount, TimeUtils.formatDuration(endTime - startTime, true));
			} else {
				return Localise.format("Joined cluster with %1$d job in %2$s", jobCount,
					TimeUtils.formatDuration(endTime - startTime, true));
			}
		}
	}

	private void initConfig() {
		LogUtils.consolePrint(logger, "Data directory: " + dirData);

		if (Configs.hasService()) {
			LogUtils.consolePrint(logger, "Configuration service: " + Configs.getService().getServiceDescription());
		} else {
			LogUtils.consolePrint(logger, "Configuration service: none");
		}

		// Registers the config definitions of the service classes so they can be read and listed.
		// The AD user service is added only when MELRELIX_EARLY_ACCESS is exactly Boolean.TRUE, so
		// null or any other value leaves it out.
		Configs.addConfigs(AWSClient.class);
		Configs.addConfigs(AWSStatusService.class);
		Configs.addConfigs(AWSUserService.class);
		Configs.addConfigs(JDBCStatusService.class);
		Configs.addConfigs(UnixUserService.class);

		if (Boolean.TRUE.equals(Configs.get("MELRELIX_EARLY_ACCESS"))) {
			Configs.addConfigs(ADUserService.class);
		}

		// At debug level, lists only the startup configs and marks those still on their default
		// value.
		if (logger.isDebugEnabled()) {
			LogUtils.consolePrint(logger, "Startup configuration variables:");
			for (Config<?> config : Configs.getConfigs(true)) {
				if (config.isStartup()) {
					if (config.isDefault()) {
						Localise.logDebug(logger, "  %1$s: %2$s (default)", config.getName(),
							config.getValue());
					} else {
						Localise.logDebug(logger, "  %1$s: %2$s", config.getName(), config.getValue());
					}
				}
			}
		}
	}

	private HazelcastInstance initHazelcast() {
		try {
			connection = new ServerConnection(servers);
		} catch (ConnectionException e) {
			Localise.logError(logger, "Unexpected exception opening server connection - %s", e.getMessage());
			// exit ends the process here, so the code below never runs with a null connection.
			exit(1);
		}

		HazelcastInstance hazelcast = connection.getHazelcast();

		Cluster cluster = hazelcast.getCluster();
		// The first entry of the member set is compared with the local member. The result decides
		// whether this process promotes itself at once.
		firstMember = cluster.getMembers().iterator().next().equals(cluster.getLocalMember());

		if (firstMember) {
			promoteHazelcast(hazelcast);
		}

		ConnectionManager.getInstance(hazelcast);

		// The listener only logs membership changes at warn level and changes no state.
		hazelcast.getCluster().addMembershipListener(new MembershipListener() {
			@Override
			public void memberAdded(MembershipEvent membershipEvent) {
				Localise.logWarn(logger, "Member added - %s",
					membershipEvent.getMember().getSocketAddress(EndpointQualifier.MEMBER));
			}

			@Override
			public void memberRemoved(MembershipEvent membershipEvent) {
				Localise.logWarn(logger, "Member removed - %s",
					membershipEvent.getMember().getSocketAddress(EndpointQualifier.MEMBER));
			}

			@Override
			public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
				Localise.logWarn(logger, "Member change - %s", memberAttributeEvent);
			}
		});

		return hazelcast;
	}

	private void promoteHazelcast(HazelcastInstance hazelcast) {
		Cluster cluster = hazelcast.getCluster();
		// The first member may promote while no full member exists yet, so its limit is 1. A
		// joiner is limited by the licence's maximum server count.
		int maxServers = (firstMember) ? 1 : LicenseManager.getInstance(hazelcast)
				.getServerLicense().getMaxServers();

		// Counts only non-lite members. For example, with a licence maximum of 2 and two full
		// members already running, 2 >= 2, so this member exits instead of promoting.
		int servers = 0;
		for (Member member : cluster.getMembers()) {
			if (!member.isLiteMember()) {
				servers++;
			}
		}

		if (servers >= maxServers) {
			Localise.logFatal(
				logger,
				"%1$s %2$ of %3$s servers are running, please contact %4$s if you wish to extend your license.",
				Program.getName(), Integer.toString(servers), Integer.toString(maxServers),
				Program.getVendor());
			exit(1);
		}

		Localise.logDebug(logger, "Promoting hazelcast");
		try {
			cluster.promoteLocalLiteMember();
		} catch (Exception e) {
			Localise.logFatal(logger, e, "Unexpected error enabling hazelcast - %s", e.getMessage());
			exit(1);
		}

		// The Hazelcast instance is handed to Configs only after the local member has been
		// promoted.
		Configs.setHazelcast(hazelcast);
	}

	private void initConnectionManager() {
		ConnectionManager connectionManager = ConnectionManager.getInstance(connection
				.getHazelcast());
		// The connection manager is started before this process's own connection registers. A
		// failed registration is fatal.
		connectionManager.start();

		try {
			connection.register(null);
		} catch (ConnectionException e) {
			Localise.logFatal(logger, "Could not register connection with server - %s", e.getMessage());
			exit(1);
		}
	}

	private void initPersistence() {
		try {
			// The force flag is passed on here. An IllegalStateException has its message printed
			// to the console and then exits with 1.
			PersistManager.getInstance(connection.getHazelcast(), argForce);
		} catch (IllegalStateException e) {
			LogUtils.consolePrint(logger, e.getMessage());
			Localise.logDebug(logger, e, e.getMessage());

			exit(1);
		} catch (LicenseManager.LicenseException e) {
			// LicenseManager already logs the exception
			exit(1);
		}
	}

	private void initCommandManager() {
		commandManager = new CommandManager(connection.getHazelcast());

		// Reports the user service state. A null service means users are handled locally.
		Service service = UserManager.getInstance(connection.getHazelcast()).getUserService();
		if (service != null) {
			if (service.isConnected()) {
				LogUtils.consolePrint(logger, Localise.format("User service: %s - connected",
						service.getServiceName()));
			} else {
				LogUtils.consolePrint(logger, Localise.format(
						"User service: %s - attempting to connect", service.getServiceName()));
			}
			if (!StringUtils.isNullOrEmpty(service.getServiceDescription())) {
				LogUtils.consolePrint(logger, "  " + service.getServiceDescription());
			}
		} else {
			LogUtils.consolePrint(logger, "User service: local");
		}
	}

	private void initInternalJobs() {
		HazelcastInstance hazelcast = connection.getHazelcast();

		JobManager jobManager = JobManager.getInstance(hazelcast);

		// The calendar update job is created enabled and saved only when no job of that name
		// exists, so restarting or joining never adds a second one.
		if (!jobManager.isJob(CalendarUpdateJob.NAME)) {
			Job job = new CalendarUpdateJob().setMode(Job.Mode.ENABLED);
			jobManager.setJob(job);
			PersistManager.getInstance(hazelcast).save(job, connection.getConnection(), 0);
		}

		LicenseManager.getInstance(hazelcast).addServerJob();

		// Reports the status service the same way as the user service. A null service prints
		// "none".
		Service service = JobStatusManager.getInstance(hazelcast).getStatusService();
		if (service != null) {
			if (service.isConnected()) {
				LogUtils.consolePrint(logger, Localise.format("Status service: %s - connected",
					service.getServiceName()));
			} else {
				LogUtils.consolePrint(logger, Localise.format(
					"Status service: %s - attempting to connect", service.getServiceName()));
			}
			if (!StringUtils.isNullOrEmpty(service.getServiceDescription())) {
				LogUtils.consolePrint(logger, "  " + service.getServiceDescription());
			}
		} else {
			LogUtils.consolePrint(logger, "Status service: none");
		}
	}

	private void initShutdownHandlers() {
		// The handler returns the signal that counts as a normal stop. The JVM shutdown hook calls
		// close on a separate thread.
		this.stopSignal = Program.registerHandler(this);
		Runtime.getRuntime().addShutdownHook(new Thread(this::close));
	}

	@Override
	public void signal(int value) {
		final Signal signal = Signal.valueOf(value);
		Localise.logDebug(logger, "Received %s (%d)", signal.description(), value);

		// The stop signal gives exit code 0 and marks shutdown. Any other signal gives 2, and run
		// returns that code once the command loop ends.
		exitCode = (signal == stopSignal) ? 0 : 2;
		if (exitCode == 0) {
			Program.setShuttingDown(true);
		}

		// if connection not open, we're about to start so exit
		if (connection != null) {
			close();
		} else {
			Program.exit(exitCode);
		}
	}
}
