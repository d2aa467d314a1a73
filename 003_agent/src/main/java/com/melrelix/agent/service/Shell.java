package com.melrelix.agent.service;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Output;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * A shell to execute commands. Encapsulates executing remote commands VIA SSH.
 */
public class Shell {
	static final Logger logger = LogUtils.getLogger(Shell.class);

	// Default environment entry parameters.
	public static final String	ENVIRONMENT_PATH = "PATH";
	@StringConfig.Annotation(defaultValue="/bin:/usr/bin")
	public static final String	ENVIRONMENT_PATH_VALUE  = "melrelix.shell.environment.path";

	// Command to determine whether the shell connection is active.
	@StringConfig.Annotation(defaultValue="echo '%s'")
	public static final String COMMAND_CONNECTED = "melrelix.shell.command.connected";
	// The value returned from the connected command which indicates that the shell session is active.
	@StringConfig.Annotation(defaultValue="<< CONNECTED >>")
	public static final String COMMAND_CONNECTED_VALUE = "melrelix.shell.command.connected.value";

	// Command to start a shell session.
	@StringConfig.Annotation(defaultValue="bash")
	public static final String COMMAND_SHELL = "melrelix.shell.command.shell";
	// Regular expression pattern to extract the error message from a shell start error.
	@StringConfig.Annotation(defaultValue="bash: line \\d+:\\s+(.+)\\s*$")
	public static final String COMMAND_SHELL_ERROR_REGEX = "melrelix.shell.command.shell.error.regex";
	// Regular expression pattern to extract the error message from a command error.
	@StringConfig.Annotation(defaultValue="\\S+:\\s+(\\S+:\\s.+)\\s*$")
	public static final String COMMAND_ERROR_REGEX = "melrelix.shell.command.error.regex";

	// Command to close the shell session.
	@StringConfig.Annotation(defaultValue="exit")
	public static final String COMMAND_EXIT = "melrelix.shell.command.exit";

	// Command to return the exit value.
	@StringConfig.Annotation(defaultValue="echo '<< EXIT-VALUE='$?' >>'")
	public static final String COMMAND_EXIT_VALUE = "melrelix.shell.command.exit.value";

	// Command to return the exit values of a command with a pipe.
	@StringConfig.Annotation(defaultValue="echo '<< EXIT-VALUE='${PIPESTATUS[0]}'/'$?' >>'")
	public static final String COMMAND_PIPE_EXIT_VALUE = "melrelix.shell.command.pipe.exit.value";

	// Regular expression pattern to extract the exit value from the output of the exit value command.
	@StringConfig.Annotation(defaultValue="^<< EXIT-VALUE=(\\d+)(/(\\d+))? >>")
	public static final String COMMAND_EXIT_VALUE_REGEX = "melrelix.shell.command.exit.value.regex";

	// SSH command. There are two %s parameters, (1) Hostname, (2) Environment variables.
	@StringConfig.Annotation(defaultValue="ssh -o BatchMode=yes %1$s env -i %2$s bash")
	public static final String COMMAND_SSH = "melrelix.shell.command.ssh";
	// SSH command where the user must be specified. There are three %s parameters, (1) user name, (2) Hostname, (3) Environment variables.
	@StringConfig.Annotation(defaultValue="ssh -o BatchMode=yes %1$s@%2$s env -i %3$s bash")
	public static final String COMMAND_SSH_USER = "melrelix.shell.command.ssh.user";

	// Command to redirect standard error to standard out. 
	@StringConfig.Annotation(defaultValue="exec 2>&1")
	public static final String COMMAND_STDERR_REDIRECT	= "melrelix.shell.stderr.redirect";

	// Command which will return the current operating system
	@StringConfig.Annotation(defaultValue="uname -s")
	public static final String COMMAND_UNAME = "melrelix.shell.command.uname";

	// Default temporary directory.
	@StringConfig.Annotation(defaultValue="/tmp", regex=".+")
	public static final String DIRECTORY_TEMP = "melrelix.shell.directory.temp";

	// Value of the PATH environment variable.
	public static String PATH;

	// Regular expression pattern to match output with shell start error message.
	private static final Pattern SHELL_ERROR_REGEX;
	// Regular expression pattern to match output with command error message.
	private static final Pattern ERROR_REGEX;
	// Regular expression pattern to match exit value. Value is saved as group 1.
	private static final Pattern EXIT_VALUE_REGEX;

	private static String connectedCommand;
	private static String connectedValue;

	private static String shellCommand;

	private static String exitCommand;
	private static String exitValueCommand;
	private static String pipeExitValueCommand;

	private static String sshCommand;
	private static String sshCommandUser;

	private static String stderrRedirectCommand;

	private static String unameCommand;

	// The underlying shell process.
	private Process process;

	// Used to read output from the process.
	private BufferedReader processOut;

	// Used to send commands to the process.
	private PrintWriter processIn;

	// Current operating system.
	private Program.OS os = Program.OS.UNKNOWN;

	// Is the connection being closed?
	private boolean closing = false;

	// Was the connection successfully established.
	private boolean connected = false;

	// Process exit value. 0 = OK, anything else is an error.
	private int exitValue = 0;
	// Did the last command succeed?
	private boolean success = true;
	// The error message from the command.
	private String errorMessage = "";

	// The output from the last command.
	private Output output;

	static {
		// Registers the annotated defaults and must run before any Configs.get below. Values are
		// read only here, so later config changes reach no shell.
		Configs.addConfigs(Shell.class);

		// Read by getLocalProcess and getSshProcess each time a shell starts.
		PATH = Configs.get(ENVIRONMENT_PATH_VALUE);

		SHELL_ERROR_REGEX = Configs.getPattern(COMMAND_SHELL_ERROR_REGEX);
		ERROR_REGEX = Configs.getPattern(COMMAND_ERROR_REGEX);
		EXIT_VALUE_REGEX = Configs.getPattern(COMMAND_EXIT_VALUE_REGEX);

		connectedCommand = Configs.get(COMMAND_CONNECTED);
		connectedValue = Configs.get(COMMAND_CONNECTED_VALUE);

		shellCommand = Configs.get(COMMAND_SHELL);

		exitCommand = Configs.get(COMMAND_EXIT);
		exitValueCommand = Configs.get(COMMAND_EXIT_VALUE);
		pipeExitValueCommand = Configs.get(COMMAND_PIPE_EXIT_VALUE);

		sshCommand = Configs.get(COMMAND_SSH);
		sshCommandUser = Configs.get(COMMAND_SSH_USER);

		stderrRedirectCommand = Configs.get(COMMAND_STDERR_REDIRECT);

		unameCommand = Configs.get(COMMAND_UNAME);
	}

	/**
	 * Creates a local Shell with an empty environment.
	 *
	 * @exception IOException
	 */
	public Shell() throws IOException {
		this(null, null, new HashMap<String,String>());
	}

	/**
	 * Creates a local or remote Shell with an empty environment.
	 *
	 * @param hostName The hostname or null for local Shell.
	 *
	 * @exception IOException Error executing shell command.
	 */
	public Shell(String hostName) throws IOException {
		this(hostName, null, new HashMap<String,String>());
	}

	/**
	 * Creates a local or remote Shell.
	 *
	 * @param hostName The hostname or null for local shell.
	 * @param sshUserName The user name connect with or null.
	 * @param baseEnvironment The required environment variables.
	 *
	 * @exception IOException Error executing shell command.
	 */
	public Shell(String hostName, String sshUserName, Map<String,String> baseEnvironment) throws IOException {

		// A null or empty host name gives a local shell.
		process = (StringUtils.isNullOrEmpty(hostName)) ? getLocalProcess(baseEnvironment) : getSshProcess(hostName, sshUserName, baseEnvironment);

		processOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Auto-flush is on so each println reaches the shell at once; every read below waits on
		// the shell's reply.
		processIn = new PrintWriter(process.getOutputStream(), true);

		// With the defaults this sends echo '<< CONNECTED >>'. Anything printed before that
		// marker, such as ssh or shell start-up errors, is collected as output.
		processIn.println(String.format(connectedCommand, connectedValue));

		Output.Builder outputBuilder = new Output.Builder();
		String line;
		while (true) {
			line = processOut.readLine();

			// If reach end-of-stream before connected value then the shell failed to start up.
			if (line == null) {
				// The stream ended before the marker: use the process exit value if it has ended,
				// otherwise -1.
				exitValue = process.isAlive() ? -1 : process.exitValue();
				break;
			}

			// If read the connected value then the shell has started up.
			if (line.equals(connectedValue)) {
				connected = true;
				break;
			}
			outputBuilder.addLine(line);
		}
		output = outputBuilder.build();

		// Check if we are connected.
		if (!connected) {
			// The error is the first line printed before the stream ended, e.g. an ssh error.
			errorMessage = output.getFirstLine();
			return;
		}

		// Check the start up exit value.
		if (exitValue != 0) {
			return;
		}

		// uname output is compared in upper case: "Linux" gives LINUX, "Darwin" gives MACOSX,
		// anything else leaves UNKNOWN.
		if (executeCommand(unameCommand) == 0) {
			switch (getOutput().getFirstLine().toUpperCase()) {
				case "LINUX":
					os = Program.OS.LINUX;
					break;
				case "DARWIN":
					os = Program.OS.MACOSX;
					break;
			}
		} else {
			Localise.logError(logger, "Could not determine os - %s", getErrorMessage());
		}

		// Makes the shell send its standard error to standard output, so error text arrives in
		// order ahead of the exit-value line, where parseErrorMessage can read it.
		if (executeCommand(stderrRedirectCommand) != 0) {
			Localise.logError(logger, "Could not redirect stderr to stdout - %s", getErrorMessage());
		}
	}

	/**
	 * Close the connection.
	 */
	public void close() {
		if (logger.isDebugEnabled()) {
			Localise.logDebug(logger, "Closing shell - %s", Boolean.toString(process.isAlive()));
		}

		// Anything left open?
		if (process.isAlive()) {
			try {
				// Makes executeCommand wait for the exit command to end the process before
				// deciding whether to ask for an exit value.
				closing = true;
				executeCommand(exitCommand);

				processIn.close();
				processOut.close();
			} catch (IOException exception) {
				Localise.logError(logger, "Unexpected exception closing shell - %s", exception.getMessage());
			} finally {
				// Reset even on failure so later commands do not pause.
				closing = false;
			}

			// Kill the underlying process if still running.
			if (process.isAlive()) {
				// The shell did not end after exit, so it is terminated.
				process.destroyForcibly();
			}
		}
	}

	/**
	 * Is the connection open and operational?.
	 *
	 * @return Was the connection successfully established.
	 */
	public boolean isConnected() {
		// Requires both a completed start-up handshake and a live process.
		return connected && process.isAlive();
	}
	
	/**
	 * Returns the operating system.
	 * 
	 * @return The operating system.
	 */
	public Program.OS getOS() {
		return os;
	}

	/**
	 * Create a Process which will execute a shell on the local machine.
	 *
	 * @param environment Required environment variables.
	 * @return Process that was started.
	 */
	private Process getLocalProcess(Map<String,String> environment) throws IOException {

		// Start a local process.
		ProcessBuilder builder = new ProcessBuilder(shellCommand);
		// The working directory is the configured temp directory, "/tmp" by default.
		builder.directory(new File(Configs.get(DIRECTORY_TEMP)));
		builder.redirectErrorStream(true);

		// Clear the environment variables and set only the required ones.
		Map<String,String> processEnvironment = builder.environment();
		// The inherited environment is dropped; only the given variables remain, and PATH is set
		// last so the configured value overrides any PATH in the map.
		processEnvironment.clear();
		processEnvironment.putAll(environment);
		processEnvironment.put(ENVIRONMENT_PATH, PATH);

		return builder.start();
	}

	/**
	 * Create a Process which will ssh to a remote machine to execute a shell.
	 *
	 * @param hostName The hostname to ssh to.
	 * @param userName User to connect with.
	 * @param environment Required environment variables.
	 * @return Process that was started.
	 */
	private Process getSshProcess(String hostName, String userName, Map<String,String> environment) throws IOException {

		// Use SSH local process.
		List<String> environmentList = new ArrayList<String>();
		// Each pair is single quoted for the remote shell, e.g. 'PATH'='/bin:/usr/bin'. PATH goes
		// first and the caller's PATH is skipped below, so the configured value always wins.
		environmentList.add(String.format("'%s'='%s'", Shell.ENVIRONMENT_PATH, Shell.PATH));
		for (String entry : environment.keySet()) {
			if (entry.equals(ENVIRONMENT_PATH)) {
				continue;
			}
			String value = environment.get(entry);
			environmentList.add(String.format("'%s'='%s'", entry, value));
		}

		ProcessBuilder builder;
		if (StringUtils.isNullOrEmpty(userName)) {
			// With the defaults this runs: ssh -o BatchMode=yes host env -i 'PATH'='/bin:/usr/bin'
			// bash. BatchMode stops ssh from prompting, and env -i gives bash only the listed
			// variables, as for a local shell.
			builder = new ProcessBuilder(StringUtils.split(String.format(sshCommand, hostName, StringUtils.join(" ", environmentList)),false));
		} else {
			builder = new ProcessBuilder(StringUtils.split(String.format(sshCommandUser, userName, hostName, StringUtils.join(" ", environmentList)),false));
		}
		
		builder.directory(new File(Configs.get(DIRECTORY_TEMP)));
		// ssh's own error messages join the output, so a failed connection becomes the
		// constructor's error message.
		builder.redirectErrorStream(true);
		return builder.start();
	}

	/**
	 * Did the last command succeed.
	 *
	 * @return Did the last command succeed.
	 */
	public boolean wasSuccess() {
		return success;
	}

	/**
	 * Returns the exit value from the last command.
	 *
	 * @return Exit value.
	 */
	public int getExitValue() {
		return exitValue;
	}

	/**
	 * Returns the error message from the last command.
	 *
	 * @return Error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the output from the last command.
	 *
	 * @return The output from the last command.
	 */
	public Output getOutput() {
		return output;
	}

	/**
	 * Run a command which is not expected to receive any input and has a 0 exit status.
	 *
	 * @param command Command to run.
	 *
	 * @return Exit value.
	 *
	 * @throws IOException Shell is closed.
	 */
	public int executeCommand(String command) throws IOException {
		// Behaves like the varargs form with no values, since an empty list also means only 0
		// succeeds.
		return executeCommand(new Output.Builder(), command, null, false, 0);
	}

	/**
	 * Run a command which is not expected to receive any input.
	 *
	 * @param command Command to run.
	 * @param expectedExitValues Expected exit values.
	 *
	 * @return Exit value.
	 *
	 * @throws IOException Shell is closed.
	 */
	public int executeCommand(String command, int... expectedExitValues) throws IOException {
		return executeCommand(new Output.Builder(), command, null, false, expectedExitValues);
	}

	/**
	 * Run a command with input and expected exit values.
	 *
	 * @param command Command to run.
	 * @param input Input to command.
	 * @param includesPipe Command includes pipe and requires expected exit values must be checked against the PIPESTATUS array.
	 * @param expectedExitValues Expected exit values.
	 *
	 * @return Exit value.
	 *
	 * @throws IOException Shell is closed.
	 */
	public int executeCommand(String command, List<String> input, boolean includesPipe, int... expectedExitValues) throws IOException {
		return executeCommand(new Output.Builder(), command, input, includesPipe, expectedExitValues);
	}

	/**
	 * Run a command, with input, expected exit values and output builder.
	 *
	 * @param outputBuilder The output builder for the output from the command.
	 * @param command Command to run.
	 * @param input Input to command.
	 * @param includesPipe Command includes a pipe.
	 * @param expectedExitValues Expected exit values.
	 *
	 * @return Exit value.
	 *
	 * @throws IOException Shell is closed.
	 */
	public int executeCommand(Output.Builder outputBuilder, String command, List<String> input, boolean includesPipe, int... expectedExitValues) throws IOException {
		if (logger.isDebugEnabled()) {
			Localise.logDebug(logger, "Executing: %s", command);
		}
		// Send command to shell process.
		processIn.println(command);
		if (input != null) {
			for (String inputLine : input) {
				// Input lines follow the command on the shell's standard input, where the command
				// can read them.
				processIn.println(inputLine);
			}
		}

		// Wait a bit in case process terminates early.
		if (closing)
		try {
			// Runs only while closing: the braceless if above governs the whole try, giving the
			// exit command up to 500 ms to end the process.
			process.waitFor(500,TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Only send request for exit value if shell process is active.
		if (process.isAlive()) {
			// Shell process alive - send command to obtain exit value and reset exit value to a sensible default.
			processIn.println(includesPipe ? pipeExitValueCommand : exitValueCommand);
			// 255 stands if the stream ends before an exit-value line arrives.
			exitValue = 255;
		} else {
			// Shell process not alive - get last exit value
			exitValue = process.exitValue();
		}

		String line;
		Matcher matcher = null;

		// Reads until the exit-value line or end of stream; once the process has ended, end of
		// stream keeps the exit value taken from the process.
		while (true) {
			line = processOut.readLine();

			if (logger.isTraceEnabled()) {
				Localise.logTrace(logger, "Line: %s", line);
			}

			// Reached end of stream?
			if (line == null) {
				break;
			}

			// Was the output the exit value?
			matcher = EXIT_VALUE_REGEX.matcher(line);
			// matches() needs the whole line. With the pipe form, "<< EXIT-VALUE=0/2 >>" gives
			// group 1 "0", the first command of the pipe, and group 3 "2", the pipeline's $?.
			if (matcher.matches()) {
				exitValue = Integer.parseInt(matcher.group(1));
				break;
			}

			// Otherwise process was normal output from command.
			outputBuilder.addLine(line);
		}
		// The exit-value line itself is never part of the output.
		output = outputBuilder.build();

		// Reset for every command so results never carry over.
		errorMessage = "";
		success = false;

		// Did the exit values match?
		if (expectedExitValues.length > 0) {
			for (int expectedExitValue : expectedExitValues) {
				if (expectedExitValue == exitValue) {
					success = true;
					break;
				}
			}
		} else {
			// Expected exit value was 0.
			if (exitValue == 0) {
				success = true;
			}
		}

		// Parse error message.
		if (!success) {
			// A failing command's message is taken from its last output line.
			errorMessage = parseErrorMessage(output.getLastLine());
		} else if (includesPipe && matcher != null && matcher.matches()) {
			// The first command of the pipe matched; a non-zero last status replaces the exit
			// value, e.g. 0/2 returns 2, with the message from the first output line.
			int pipeExitValue = Integer.parseInt(matcher.group(3));
			if (pipeExitValue != 0) {
				exitValue = pipeExitValue;
				errorMessage = parseErrorMessage(output.getFirstLine());
			}
		}

		if (logger.isDebugEnabled()) {
			Localise.logDebug(logger, "Command: %s", command);
			Localise.logDebug(logger, "Exit value: %d", exitValue);
			for (String outputLine : output.getLines()) {
				Localise.logDebug(logger, "Output: %s", outputLine);
			}
		}

		return exitValue;
	}

	/**
	 * Parse an error message from a line of output.
	 *
	 * @param line The output line.
	 *
	 * @return The error message.
	 */
	private String parseErrorMessage(String line) {
		// A command that printed nothing gives an empty message.
		if (line == null) {
			return "";
		}

		// Was the failure starting shell process?
		Matcher matcher = SHELL_ERROR_REGEX.matcher(line);
		if (matcher.matches()) {
			// With the default pattern, "bash: line 3: foo: command not found" gives "foo: command
			// not found".
			return matcher.group(1);
		}

		// Is it a command error?
		matcher = ERROR_REGEX.matcher(line);
		if (matcher.matches()) {
			// With the default pattern, "ls: /x: No such file or directory" gives "/x: No such
			// file or directory".
			return matcher.group(1);
		}

		// Otherwise return the line.
		return line;
	}
}
