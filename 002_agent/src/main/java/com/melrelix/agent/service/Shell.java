/*
 * Drives one long-lived bash session, local or over ssh, by writing commands to its stdin and
 * reading its merged output. The constructor sends an echo of a marker and reads until the marker
 * returns, then asks uname for the OS and redirects later stderr into stdout. Each executeCommand
 * writes the command, any input lines and an echo of the exit status in a recognisable line, then
 * collects output up to that line. It sets the exit value, success flag and error message, which
 * the getters return until the next command. Every command shares one process and reads back the
 * output of the command it wrote, so calls must not interleave.
 */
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

public class Shell {

    final static Logger logger = LogUtils.getLogger(Shell.class);

    public static final String ENVIRONMENT_PATH = "PATH";
    /**
     * Each config key carries its default in the annotation; the static block below registers them
     * before any value is read.
     */
    @StringConfig.Annotation(defaultValue = "/bin:/usr/bin")
    public static final String ENVIRONMENT_PATH_VALUE = "melrelix.shell.environment.path";

    @StringConfig.Annotation(defaultValue = "echo '%s'")
    public static final String COMMAND_CONNECTED = "melrelix.shell.command.connected";
    @StringConfig.Annotation(defaultValue = "<< CONNECTED >>")
    public static final String COMMAND_CONNECTED_VALUE = "melrelix.shell.command.connected.value";

    @StringConfig.Annotation(defaultValue = "bash")
    public static final String COMMAND_SHELL = "melrelix.shell.command.shell";

    /**
     * The default matches bash lines of the form "bash: line N: message" and captures the message.
     */
    @StringConfig.Annotation(defaultValue = "bash: line \\d+:\\s+(.+)\\s*$")
    public static final String COMMAND_SHELL_ERROR_REGEX = "melrelix.shell.command.shell.error.regex";
    /**
     * The default matches lines of the form "program: subject: message" and captures from the
     * subject onward.
     */
    @StringConfig.Annotation(defaultValue = "\\S+:\\s+(\\S+:\\s.+)\\s*$")
    public static final String COMMAND_ERROR_REGEX = "melrelix.shell.command.error.regex";
    @StringConfig.Annotation(defaultValue = "exit")
    public static final String COMMAND_EXIT = "melrelix.shell.command.exit";
    @StringConfig.Annotation(defaultValue = "echo '<< EXIT-VALUE='$?' >>'")
    public static final String COMMAND_EXIT_VALUE = "melrelix.shell.command.exit.value";
    /**
     * PIPESTATUS[0] is the status of the first command in the pipeline and $? is that of the whole
     * pipeline, giving a line such as "<< EXIT-VALUE=0/1 >>".
     */
    @StringConfig.Annotation(defaultValue = "echo '<< EXIT-VALUE='${PIPESTATUS[0]}'/'$?' >>'")
    public static final String COMMAND_PIPE_EXIT_VALUE = "melrelix.shell.command.pipe.exit.value";
    /**
     * Group 1 holds the first number; group 3 holds the optional second number written by the pipe
     * variant.
     */
    @StringConfig.Annotation(defaultValue = "^<< EXIT-VALUE=(\\d+)(/(\\d+))? >>")
    public static final String COMMAND_EXIT_VALUE_REGEX = "melrelix.shell.command.exit.value.regex";
    /**
     * BatchMode makes ssh fail instead of prompting for a password; env -i starts the remote bash
     * with only the listed variables.
     */
    @StringConfig.Annotation(defaultValue = "ssh -o BatchMode=yes %1$s env -i %2$s bash")
    public static final String COMMAND_SSH = "melrelix.shell.command.ssh";
    @StringConfig.Annotation(defaultValue = "ssh -o BatchMode=yes %1$s@%2$s env -i %3$s bash")
    public static final String COMMAND_SSH_USER = "melrelix.shell.command.ssh.user";
    /**
     * Run inside the shell, this sends the stderr of later commands into stdout, so their error
     * lines are read like output.
     */
    @StringConfig.Annotation(defaultValue = "exec 2>&1")
    public static final String COMMAND_STDERR_REDIRECT = "melrelix.shell.stderr.redirect";
    @StringConfig.Annotation(defaultValue = "uname -s")
    public static final String COMMAND_UNAME = "melrelix.shell.command.uname";

    @StringConfig.Annotation(defaultValue = "/tmp", regex = ".+")
    public static final String DIRECTORY_TEMP = "melrelix.shell.directory.temp";

    static {
        // Must run before the static fields below, which read these configs; static initialisers
        // run in textual order.
        Configs.addConfigs(Shell.class);
    }

    /**
     * Used for both local and ssh sessions, where it replaces any PATH in the base environment.
     */
    public static String PATH = (String) Configs.get(ENVIRONMENT_PATH_VALUE);

    private static final Pattern SHELL_ERROR_REGEX = Configs.getPattern(COMMAND_SHELL_ERROR_REGEX);
    private static final Pattern ERROR_REGEX = Configs.getPattern(COMMAND_ERROR_REGEX);
    private static final Pattern EXIT_VALUE_REGEX = Configs.getPattern(COMMAND_EXIT_VALUE_REGEX);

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
    static {
        connectedCommand = (String) Configs.get(COMMAND_CONNECTED);
        connectedValue = (String) Configs.get(COMMAND_CONNECTED_VALUE);
        shellCommand = (String) Configs.get(COMMAND_SHELL);
        exitCommand = (String) Configs.get(COMMAND_EXIT);
        exitValueCommand = (String) Configs.get(COMMAND_EXIT_VALUE);
        pipeExitValueCommand = (String) Configs.get(COMMAND_PIPE_EXIT_VALUE);
        sshCommand = (String) Configs.get(COMMAND_SSH);
        sshCommandUser = (String) Configs.get(COMMAND_SSH_USER);
        stderrRedirectCommand = (String) Configs.get(COMMAND_STDERR_REDIRECT);
        unameCommand = (String) Configs.get(COMMAND_UNAME);
    }

    private Process process;
    private BufferedReader processOut;
    private PrintWriter processIn;
    private Program.OS os = Program.OS.UNKNOWN;
    /**
     * Set only while close sends its exit command; it tells executeCommand to wait for the process
     * to end.
     */
    private boolean closing = false;

    private boolean connected = false;
    /**
     * This field and those below hold the results of the most recent command, or of the connection
     * handshake until the first command runs.
     */
    private int exitValue = 0;
    private boolean success = true;
    private String errorMessage = "";
    private Output output;

    public Shell() throws IOException {
        this(null, null, new HashMap<>());
    }

    public Shell(String hostName) throws IOException {
        this(hostName, null, new HashMap<>());
    }

    /**
     * A null or empty host name starts a local shell; any other value connects over ssh, as
     * sshUserName when that is given.
     */
    public Shell(String hostName, String sshUserName, Map<String, String> baseEnvironment) throws IOException {

        process = StringUtils.isNullOrEmpty(hostName) ? getLocalProcess(baseEnvironment)
                : getSshProcess(hostName, sshUserName, baseEnvironment);

        processOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Auto-flush is on, so every println reaches the shell at once.
        processIn = new PrintWriter(process.getOutputStream(), true);

        String line;

        // Lines read before the marker comes back, such as ssh banners or connection errors, are
        // kept as output; if the stream ends first, the shell never connected.
        processIn.println(String.format(connectedCommand, connectedValue));

        Output.Builder outputBuilder = new Output.Builder();
        while (true) {

            line = processOut.readLine();
            if (line == null) {
                // At end of stream the exit value is -1 while the process is still alive,
                // otherwise its real exit status.
                exitValue = process.isAlive() ? -1 : process.exitValue();
                break;
            }
            if (line.equals(connectedValue)) {
                connected = true;
                break;
            }
            outputBuilder.addLine(line);
        }

        output = outputBuilder.build();

        if (!connected) {
            // The first line read becomes the error message.
            errorMessage = output.getFirstLine();
            return;
        }

        // Connected

        if (exitValue != 0)
            return;

        // Initialise OS
        if (executeCommand(unameCommand) == 0) {
            // Only Linux and Darwin are recognised; any other name leaves os as UNKNOWN.
            switch (getOutput().getFirstLine().toUpperCase()) {
                case "LINUX":
                    os = Program.OS.LINUX;
                    break;
                case "DARWIN":
                    os = Program.OS.MACOSX;
                    break;
            }
        } else
            Localise.logError(logger, "Could not determine os - %s", getErrorMessage());

        // Redirect stderr
        if (executeCommand(stderrRedirectCommand) != 0)
            Localise.logError(logger, "Could not redirect stderr to stdout - %s", getErrorMessage());
    }

    /**
     * Does nothing if the process has already exited. Otherwise it sends exit with closing set, so
     * executeCommand waits up to 500 ms for the shell to end, then closes both pipes.
     */
    public void close() {

        if (logger.isDebugEnabled())
            Localise.logDebug(logger, "Closing shell - %s", Boolean.toString(process.isAlive()));

        if (process.isAlive()) {
            try {

                closing = true;

                executeCommand(exitCommand);

                processIn.close();
                processOut.close();

            } catch (IOException e) {
                Localise.logError(logger, "Unexpected exception closing shell - %s", e.getMessage());
            } finally {
                closing = false;
            }

            // Covers a shell that ignored exit or did not finish within the wait.
            if (process.isAlive())
                process.destroyForcibly();
        }
    }

    public boolean isConnected() {
        // A shell that exits after connecting no longer counts as connected.
        return connected && process.isAlive();
    }

    public Program.OS getOS() {
        return os;
    }

    /**
     * The child sees only baseEnvironment plus PATH: the inherited environment is cleared first,
     * and PATH is put last, so it overrides any PATH in the map.
     */
    private Process getLocalProcess(Map<String, String> baseEnvironment) throws IOException {

        ProcessBuilder builder = new ProcessBuilder(shellCommand);
        // Both local and ssh processes start in the configured temp directory, with stderr merged
        // into the stream the reader consumes.
        builder.directory(new File((String) Configs.get(DIRECTORY_TEMP)));
        builder.redirectErrorStream(true);

        Map<String, String> environment = builder.environment();
        environment.clear();

        environment.putAll(baseEnvironment);
        environment.put(ENVIRONMENT_PATH, PATH);

        return builder.start();
    }

    private Process getSshProcess(String hostName, String userName, Map<String, String> baseEnvironment) throws IOException {

        List<String> environment = new ArrayList<>();
        // Each variable becomes a single-quoted 'NAME'='value' argument for the remote env -i.
        // PATH always comes first from the config, and any PATH in the map is skipped. With the
        // default path, {LANG=C} gives 'PATH'='/bin:/usr/bin' 'LANG'='C'.
        environment.add(String.format("'%s'='%s'", ENVIRONMENT_PATH, PATH));
        for (String name : baseEnvironment.keySet()) {
            if (!name.equals(ENVIRONMENT_PATH))
                environment.add(String.format("'%s'='%s'", name, baseEnvironment.get(name)));
        }

        ProcessBuilder builder;
        // Without a user name the host-only template is used; the formatted line is then split
        // into the argument list.
        if (StringUtils.isNullOrEmpty(userName))
            builder = new ProcessBuilder(StringUtils.split(String.format(sshCommand, hostName, StringUtils.join(" ", environment)), false));
        else
            builder = new ProcessBuilder(StringUtils.split(String.format(sshCommandUser, userName, hostName, StringUtils.join(" ", environment)), false));

        builder.directory(new File((String) Configs.get(DIRECTORY_TEMP)));
        builder.redirectErrorStream(true);

        return builder.start();
    }

    public boolean wasSuccess() {
        return success;
    }

    public int getExitValue() {
        return exitValue;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Output getOutput() {
        return output;
    }

    public int executeCommand(String command) throws IOException {
        // Passing 0 makes 0 the only expected exit value.
        return executeCommand(new Output.Builder(), command, null, false, 0);
    }

    public int executeCommand(String command, int... expectedExitValues) throws IOException {
        // Passing no expected values means only 0 counts as success.
        return executeCommand(new Output.Builder(), command, null, false, expectedExitValues);
    }

    public int executeCommand(String command, List<String> input, boolean includesPipe, int... expectedExitValues) throws IOException {
        return executeCommand(new Output.Builder(), command, input, includesPipe, expectedExitValues);
    }

    /**
     * Input lines follow the command, so a command that reads stdin, such as a here-document,
     * receives its text before the status echo. Returns the exit value and leaves output, success
     * and error message in the fields.
     */
    public int executeCommand(Output.Builder outputBuilder, String command, List<String> input, boolean includesPipe, int... expectedExitValues) throws IOException {

        if (logger.isDebugEnabled())
            Localise.logDebug(logger, "Executing: %s", command);

        processIn.println(command);

        if (input != null) {
            Localise.logTrace(logger, "Input");
            for (String line : input) {
                Localise.logTrace(logger, "- %s", line);
                processIn.println(line);
            }
        }

        // After exit the shell may still be running; waiting up to 500 ms lets the alive check
        // below find it ended, so no status echo is written.
        if (closing) {
            try {
                process.waitFor(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Localise.logInfo(logger, e, "Interrupted waiting for process to exit");
            }
        }

        if (process.isAlive()) {
            processIn.println(includesPipe ? pipeExitValueCommand : exitValueCommand);
            // 255 stays the result if the output ends before a status line is read.
            exitValue = 255; // used if no exit value line is read
        } else
            exitValue = process.exitValue();

        String line;
        Matcher matcher = null;

        Localise.logTrace(logger, "Output");

        while (true) {

            line = processOut.readLine();

            Localise.logTrace(logger, "- %s", line);

            // Reading stops as soon as the process has ended, even if a line was just read; that
            // line is dropped.
            if (line == null || !process.isAlive())
                break;

            matcher = EXIT_VALUE_REGEX.matcher(line);
            // The status line ends reading and is not added to the output.
            if (matcher.matches()) {
                exitValue = Integer.parseInt(matcher.group(1));
                break;
            }

            outputBuilder.addLine(line);
        }

        output = outputBuilder.build();

        errorMessage = "";

        // With expected values, success means exitValue is one of them; without any, only 0
        // counts. For example, with expected values {0, 1} a status of 1 succeeds.
        success = false;
        if (expectedExitValues.length > 0) {
            for (int i : expectedExitValues) {
                if (i == exitValue) {
                    success = true;
                    break;
                }
            }
        } else if (exitValue == 0)
            success = true;

        // A sudo command that exits 1 with a first line from sudo itself counts as a failure, even
        // when 1 was expected.
        if (command.startsWith("sudo") && exitValue == 1 && !output.isEmpty() && output.getFirstLine().startsWith("sudo:"))
            success = false;

        // On failure the error message is parsed from the last output line.
        if (!success)
            errorMessage = parseErrorMessage(output.getLastLine());

        else if (includesPipe && matcher != null && matcher.matches()) {
            // For a pipeline whose first command succeeded, a non-zero group 3 replaces the exit
            // value and the first output line supplies the error, while success stays true; "<<
            // EXIT-VALUE=0/2 >>" returns 2. matcher.matches is checked again above because reading
            // may end without a status line.
            int i = Integer.parseInt(matcher.group(3));
            if (i != 0) {
                exitValue = i;
                errorMessage = parseErrorMessage(output.getFirstLine());
            }
        }

        if (logger.isDebugEnabled()) {
            Localise.logDebug(logger, "Command: %s", command);
            Localise.logDebug(logger, "Exit value: %d", exitValue);
            for (String outputLine : output.getLines())
                Localise.logDebug(logger, "Output: %s", outputLine);
        }

        return exitValue;
    }

    private String parseErrorMessage(String line) {

        if (line == null)
            return ("");

        Matcher matcher = SHELL_ERROR_REGEX.matcher(line);
        if (matcher.matches())
            return (matcher.group(1));

        matcher = ERROR_REGEX.matcher(line);
        if (matcher.matches())
            return (matcher.group(1));

        return (line);
    }
}
