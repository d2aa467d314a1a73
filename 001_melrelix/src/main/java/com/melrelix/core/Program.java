/*
 * Holds process-wide program facts and helpers: the parsed command line, the program's name,
 * title, version and vendor, the home directory, the OS, the POSIX user and group IDs, credits,
 * orderly exit and stop-signal handling. Most facts are computed on first request and cached in
 * static fields, drawing on the environment, system properties, the main class's package,
 * class-path resources or a web application's manifest. setMainClass clears those caches, so the
 * next getter derives its value again. An instance only wraps an args4j parser around one bean and
 * builds a usage text from that bean's Option and Argument annotations.
 */
package com.melrelix.core;

import com.melrelix.core.config.StringConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import jnr.constants.platform.Signal;
import jnr.posix.LibC;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;

import org.apache.logging.log4j.Logger;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class Program {

    static final Logger logger = LogUtils.getLogger(Program.class);

    /** file containing program credits in YAML format */
    public static final String CREDITS_FILE = "credits.yaml";

    /**
     * The same key is read first as a system property and then as an environment variable by
     * getHome.
     */
    public static final String PROGRAM_HOME = "PROGRAM_HOME";

    /**
     * May be set by the shell command
     */
    public static final String PROGRAM_NAME_ENV = "PROGRAM_NAME";

    /**
     * Use this property when running your code using Java, or when the setting the environment variable {@link #PROGRAM_NAME_ENV} is not possible
     */
    public static final String PROGRAM_NAME_PROPERTY = "program.name";
    public static final String VERSION_FILE = "version.txt";
    public static final String COPYRIGHT = "Copyright Northwind Pty Ltd and related entities";

    /**
     * The signal that stops the program normally, with or without the "SIG" prefix, in any case.
     */
    @StringConfig.Annotation(defaultValue = "TERM")
    public static final String CONFIG_SIGNAL_STOP = "melrelix.signal.stop";

    /**
     * Gives handlers the LibC handler shape, so registerHandler can pass each handler the number
     * of the signal received.
     */
    public interface SignalHandler extends LibC.LibCSignalHandler {
    }

    /**
     * Constant names are matched against the upper-cased os.name property by getOs(String), so a
     * new constant must be spelled the way that property reports it.
     */
    public static enum OS {
        UNKNOWN("unknown"),
        LINUX("linux"), MACOSX("macosx"), SUNOS("sunos"),
        WINDOWS("windows");

        private final String label;

        OS(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Native POSIX binding used for the process ID, the user and group IDs and the root check.
     */
    public static final POSIX posix = POSIXFactory.getNativePOSIX();

    /**
     * Lazily filled by getMainPackage and cleared by setMainClass, which forces a fresh lookup.
     */
    private static Package mainPackage = null;

    private static String mainClassName = null;

    /**
     * These caches stay null until their getter first runs; setMainClass resets the last four, and
     * parseManifest may fill them directly.
     */
    private static File home = null;
    private static String name = null;
    private static String title = null;
    private static Version version = null;
    private static String vendor = null;
    /**
     * Fixed once in the static initialiser from os.name, so getOs() never parses that property
     * again.
     */
    private static final OS os;

    private static final String osName = System.getProperty("os.name");
    private static final String osArch = System.getProperty("os.arch");
    private static final String osVersion = System.getProperty("os.version");


    private static final String userName = System.getProperty("user.name");

    /**
     * Never null after class setup: a failed load leaves an empty list.
     */
    private static List<Credit> credits = null;

    /**
     * Volatile so isShuttingDown can read it without taking the class lock that setShuttingDown
     * holds.
     */
    private static volatile boolean shuttingDown = false;
    /**
     * Read and written only inside the synchronized block in exit, so exactly one caller gets as
     * far as System.exit.
     */
    private static boolean exiting = false;


    private final CmdLineParser parser;
    /**
     * Keyed by option name plus aliases; the TreeMap keeps usage output sorted by that key.
     */
    private final Map<String, Option> options = new TreeMap<>();
    /**
     * Keyed by argument index, so arguments print in positional order; a later annotation with the
     * same index replaces an earlier one.
     */
    private final Map<Integer, Argument> arguments = new TreeMap<>();

    private final int usageWidth = 80;
    /**
     * Starts at 3 and grows to the longest option key or argument meta-variable, giving the width
     * of the first column in the detailed usage.
     */
    private int usageKeyWidth = 3;

    static {
        // Registration is global to args4j and happens before any parser is built, so bean fields
        // of these types can be parsed.
        CmdLineParser.registerHandler(InetSocketAddress.class, InetSocketAddress.OptionHandler.class);
        CmdLineParser.registerHandler(Period.class, Period.OptionHandler.class);

        os = getOs(System.getProperty("os.name"));

        try {
            // Loads every credits.yaml resource visible to the class loader, not just the first
            // one found.
            credits = Credit.loadCredits(Program.class.getClassLoader().getResources(CREDITS_FILE));
        } catch (Exception e) {
            credits = new ArrayList<>();
            Localise.logWarn(logger, "Could not load program credits %1$s - %2$s",
                    CREDITS_FILE, e);
        }
    }






    /**
     * Builds the parser and then scans only the fields declared by the bean's own class, so
     * annotated fields inherited from a superclass never reach the usage tables.
     */
    public Program(final Object bean) {
        getMainClassName();             // caches the main class name from the current call stack

        parser = new CmdLineParser(bean);
        parser.setUsageWidth(this.usageWidth);

        for (final Field field : bean.getClass().getDeclaredFields()) {
            for (final Annotation annotation : field.getDeclaredAnnotations()) {
                if (annotation instanceof Option) {
                    final Option option = (Option) annotation;
                    String key = option.name();
                    // With one alias the key becomes, for example, "-v (--verbose)", 14 characters
                    // long, which raises usageKeyWidth to 14.
                    if (option.aliases().length > 0) {
                        key += " (";
                        key += StringUtils.join(", ", option.aliases());
                        key += ")";
                    }
                    this.options.put(key, option);
                    if (key.length() > this.usageKeyWidth) {
                        this.usageKeyWidth = key.length();
                    }
                } else if (annotation instanceof Argument) {
                    final Argument argument = (Argument) annotation;
                    // Unnamed, optional arguments without a usage text are left out of the usage
                    // line and the details.
                    if ((argument.metaVar().length() > 0)
                            || (argument.usage().length() > 0)
                            || (argument.required() == true)) {
                        this.arguments.put(argument.index(), argument);
                        if (argument.metaVar().length() > this.usageKeyWidth) {
                            this.usageKeyWidth = argument.metaVar().length();
                        }
                    }
                }
            }
        }
    }




    /**
     * Fills the bean's annotated fields; throws CmdLineException on bad input, leaving any earlier
     * fields already set.
     */
    public void parseArgs(final String... args) throws CmdLineException {
        this.parser.parseArgument(args);
    }




    public void printUsage() {
        printUsage(System.out);
    }




    public void printUsage(final OutputStream out) {
        printUsage(out, false);
    }




    /**
     * Builds one line of the form "usage: name [opt] ... ARG [OPT_ARG ...]", plus, when asked, one
     * "key : usage" line for each option and argument.
     */
    public void printUsage(final OutputStream out, final boolean includeDetails) {
        final StringBuilder sb = new StringBuilder();

        sb.append("usage: ").append(getName());
        for (final Option option : this.options.values()) {
            sb.append(" [").append(option.name()).append("]");
        }
        for (final Argument argument : this.arguments.values()) {
            // Required arguments are printed bare and optional ones in brackets; a multi-valued
            // argument gets " ..." inside the same brackets.
            sb.append(argument.required() ? " " : " [");
            sb.append(argument.metaVar());
            if (argument.multiValued()) {
                sb.append(" ...");
            }
            if (!argument.required()) {
                sb.append("]");
            }
        }

        if (includeDetails) {
            // With usageKeyWidth 14 this yields "\n %-14s : %s", so every key is left-aligned and
            // padded to the same column.
            final String format = "\n %-" + this.usageKeyWidth + "s : %s";

            for (final String option : this.options.keySet()) {
                sb.append(String.format(format, option, this.options.get(option).usage()));
            }
            for (final Argument argument : this.arguments.values()) {
                sb.append(String.format(format, argument.metaVar(), argument.usage()));
            }
        }

        new PrintStream(out).println(sb);
    }




    public static void printVersion() {
        printVersion(System.out, new HashMap<String, String>());
    }




    public static void printVersion(final Map<String, String> options) {
        printVersion(System.out, options);
    }




    /**
     * Writes "name: version" and then a headerless table with a Java row followed by one row per
     * map entry, taken in the map's own iteration order.
     */
    public static void printVersion(final OutputStream out, final Map<String, String> options) {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s: %s\n", getName(), getVersion()));

        final TableFormatter table = new TableFormatter().setIndent("  ").setColumnSeparator(" ");
        table.displayHeader(false);
        // Right-aligning the label column lines up the colons of the names.
        table.alignColumn(0, TableFormatter.Column.Align.RIGHT);

        table.addRow("Java:", String.format("%s %s", getJavaVersion(), getJavaVendor()));
        for (final String name : options.keySet()) {
            table.addRow(String.format("%s:", name), String.format("%s", options.get(name)));
        }

        sb.append(table);
        new PrintStream(out).print(sb);
    }




    public static void println(final String message) {
        println(System.out, message);
    }




    /**
     * Prefixes the message with getName(), so the first call may trigger the whole name lookup.
     */
    public static void println(final OutputStream out, final String message) {
        new PrintStream(out).println(getName() + ": " + message);
    }





    /**
     * Resolution order is the system property, then the environment variable, then the class path,
     * then user.dir; the result is cached until getHome(true).
     */
    public static File getHome() {
        if (Program.home == null) {

            String name = System.getProperty(PROGRAM_HOME);

            if (name == null) {
                name = System.getenv(PROGRAM_HOME);
            }

            if (name == null) {
                // Class-path entries are split on ':' only.
                final String[] paths = System.getProperty("java.class.path").split(":");
                if (paths.length > 0) {
                    String path = paths[0];

                    // For "/opt/app/lib/a.jar:/opt/app/lib/b.jar" the first entry gives
                    // "/opt/app"; i must be above zero, so an entry starting with "/lib/" is
                    // ignored.
                    int i = path.lastIndexOf("/lib/");
                    if (i > 0) {
                        name = path.substring(0, i);

                        // Every class-path entry must start with the candidate, otherwise the
                        // class-path guess is dropped entirely.
                        for (final String s : paths) {
                            if (!s.startsWith(name)) {
                                name = null;
                                break;
                            }
                        }
                    }
                }
            }

            // A candidate that is missing or is not a directory is logged and replaced by user.dir
            // below.
            if (name != null) {
                Program.home = new File(name);
                if (!Program.home.exists()) {
                    Localise.logError(logger, "Directory %1$s does not exist", name);
                    name = null;
                } else if (Program.home.isDirectory() == false) {
                    Localise.logError(logger, "%1$s is not a directory", name);
                    name = null;
                }
            }

            if (name == null) {
                name = System.getProperty("user.dir");
                Program.home = new File(name);
            }
        }

        return Program.home;
    }


    public static void printEnv() {
        printEnv(System.out);
    }


    public static void printEnv(final PrintStream out) {
        final Map<String, String> env = System.getenv();
        // Copies the keys into a TreeSet so the variables print in sorted order.
        for (final String key : new TreeSet<>(env.keySet())) {
            out.println(key + ": " + env.get(key));
        }
    }


    /**
     * Passing true discards the cached directory so the lookup runs again, picking up changed
     * properties or environment.
     */
    public static File getHome(final boolean reset) {
        if (reset) {
            Program.home = null;
        }
        return getHome();
    }




    /**
     * Tries the environment variable, then the system property, then the package title, then the
     * simple name of the main class; the first non-null result is cached.
     */
    public static String getName() {
        if (Program.name == null) {
            Program.name = System.getenv(Program.PROGRAM_NAME_ENV);
            if (Program.name == null) {
                Program.name = System.getProperty(Program.PROGRAM_NAME_PROPERTY);
            }
            if (Program.name == null) {
                Program.name = getTitle();
                // A title mentioning Java is treated as unusable; e.g. main class
                // "com.melrelix.Main" gives the name "Main".
                if ((Program.name == null) || Program.name.contains("Java") || Program.name.contains("java")) {
                    Program.name = getMainClassName();
                    if (Program.name.lastIndexOf('.') >= 0) {
                        Program.name = Program.name.substring(Program.name.lastIndexOf('.') + 1);
                    }
                }
            }
        }

        return Program.name;
    }




    public static void setName(final String name) {
        Program.name = name;
    }




    /**
     * Null when the main package is unknown or its manifest has no implementation title; a null
     * result is not cached, so later calls retry.
     */
    public static String getTitle() {
        if (Program.title == null) {
            final Package pkg = getMainPackage();
            if (pkg != null) {
                Program.title = pkg.getImplementationTitle();
            }
        }
        return Program.title;
    }





    /**
     * An empty or unreadable version file yields the no-argument Version, which is then cached
     * like any other value.
     */
    public static Version getVersion() {
        if (Program.version == null) {
            try {
                final String versionString = IOUtils.readResource(Program.VERSION_FILE);
                if (!StringUtils.isNullOrEmpty(versionString)) {
                    Program.version = new Version(versionString);
                }
            } catch (IOException e) {
                Localise.logError(logger, e, "Unexpected exception reading version file");
            }

            if (Program.version == null) {
                Program.version = new Version();
            }
        }

        return Program.version;
    }





    public static void setVersion(final String version) {
        Program.version = new Version(version);
    }




    /**
     * Falls back to a fixed vendor name when the package reports none or an empty string.
     */
    public static String getVendor() {
        if (Program.vendor == null) {
            final Package pkg = getMainPackage();
            if (pkg != null) {
                Program.vendor = pkg.getImplementationVendor();
            }
            if ((Program.vendor == null) || (Program.vendor.length() < 1)) {
                Program.vendor = "Northwind";
            }
        }

        return Program.vendor;
    }




    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }




    public static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }




    public static OS getOs() {
        return Program.os;
    }




    /**
     * Tries the whole upper-cased name first and then the token StringUtils.firstToken returns; if
     * both fail it logs a warning and returns UNKNOWN.
     */
    public static OS getOs(final String osName) {
        OS os = OS.UNKNOWN;

        try {
            os = OS.valueOf(StringUtils.strip(osName.toUpperCase(), " "));
        } catch (IllegalArgumentException e) {
            try {
                os = OS.valueOf(StringUtils.firstToken(osName.toUpperCase(), " "));
            } catch (IllegalArgumentException e1) {
                Localise.logWarn(logger, "Unknown OS - %1$s", osName);
            }
        }

        return os;
    }




    public static String getOsName() {
        return Program.osName;
    }




    public static String getOsArch() {
        return Program.osArch;
    }




    public static String getOsVersion() {
        return Program.osVersion;
    }




    public static int getPID() {
        return posix.getpid();
    }




    public static String getUserName() {
        return userName;
    }




    public static long getUserID() {
        return posix.getuid();
    }




    public static long getEffectiveUserID() {
        return posix.geteuid();
    }




    public static long getGroupID() {
        return posix.getgid();
    }




    public static long getEffectiveGroupId() {
        return posix.getegid();
    }




    /**
     * True when any of the real or effective user or group IDs is 0.
     */
    public static boolean isRootUser() {
        return ((posix.getuid() == 0) || (posix.geteuid() == 0) || (posix.getgid() == 0) || (posix.getegid() == 0));
    }

    public static String getCopyright() {
        return COPYRIGHT;
    }


    public static List<Credit> getCredits() {
        return credits;
    }




    /**
     * A non-zero status counts as an error, so the stop message is logged at fatal rather than
     * info level.
     */
    public static void exit(final int status) throws ProgramExitingException {
        exit(status, status != 0, true);
    }




    public static void exit(final int status, final boolean error) throws ProgramExitingException {
        exit(status, error, true);
    }




    /**
     * Only the first caller exits; any later or concurrent call throws ProgramExitingException
     * instead of logging or exiting again.
     */
    public static void exit(final int status, final boolean error, final boolean shutdownMessage)
            throws ProgramExitingException {
        synchronized (Program.class) {
            // At debug level the stack of the caller is dumped, which shows where the exit came
            // from.
            if (logger.isDebugEnabled()) {
                Thread.dumpStack();
            }

            if (exiting) {
                throw new ProgramExitingException();
            }
            exiting = true;
        }

        // Logging happens outside the lock, after the exiting flag is set.
        if (shutdownMessage) {
            if (!error) {
                Localise.logInfo(logger, "%1$s stopped", getName());
            } else {
                Localise.logFatal(logger, "%1$s stopped", getName());
            }
        }

        System.exit(status);
    }




    public static boolean isShuttingDown() {
        return shuttingDown;
    }




    /**
     * Synchronized so the read of the old value and the write of the new one happen as one step;
     * returns the previous value, letting a caller see whether shutdown had already begun.
     */
    public static synchronized boolean setShuttingDown(final boolean shuttingDown) {
        final boolean b = Program.shuttingDown;
        Program.shuttingDown = shuttingDown;
        return b;
    }




    /**
     * Resolves the main class by name and caches its package; on failure it logs and returns null,
     * and the next call tries again.
     */
    public static Package getMainPackage() {
        if (Program.mainPackage == null) {
            try {
                Program.mainPackage = Class.forName(getMainClassName()).getPackage();
            } catch (ClassNotFoundException e) {
                Localise.logError(logger, "Could not get package for %1$s", getMainClassName());
            }
        }
        return Program.mainPackage;
    }




    /**
     * Takes the class of the last stack frame, the outermost one of the calling thread, so the
     * result depends on which thread first calls this.
     */
    public static String getMainClassName() {
        if (Program.mainClassName == null) {
            final StackTraceElement[] elements = Thread.currentThread().getStackTrace();

            for (final StackTraceElement element : elements) {
                Program.mainClassName = element.getClassName();
            }
        }
        return Program.mainClassName;
    }




    public static void setMainClassName(final String mainClassName) {
        try {
            setMainClass(Class.forName(mainClassName));
        } catch (ClassNotFoundException e) {
            Localise.logError(logger, "Could not get class %1$s - %2$s", mainClassName, e.getMessage());
        }
    }




    /**
     * Clears every cached fact derived from the main class, so the next getter recomputes it from
     * the new class.
     */
    public static void setMainClass(final Class<?> mainClass) {
        Program.mainClassName = mainClass.getName();
        Program.mainPackage = null;
        Program.name = null;
        Program.title = null;
        Program.version = null;
        Program.vendor = null;

        // Path of the jar or directory the class was loaded from.
        final String location = mainClass.getProtectionDomain().getCodeSource().getLocation().getPath();


        // For "/srv/app/WEB-INF/classes/" the manifest read is "/srv/app/META-INF/MANIFEST.MF";
        // class code elsewhere skips this step.
        if ((location != null) && location.contains("/WEB-INF/")) {
            if (location.endsWith(".class") || location.endsWith("/classes/")) {
                parseManifest(new File(location
                        .substring(0, location.indexOf("/WEB-INF/")) + "/META-INF/MANIFEST.MF"));
            }
        }
    }




    /**
     * A missing, non-regular or unreadable file is logged and leaves the caches untouched.
     */
    private static void parseManifest(final File file) {
        if (!file.exists()) {
            Localise.logError(logger, "Manifest file %1$s does not exist", file);
            return;
        }

        if (!file.isFile()) {
            Localise.logError(logger, "Manifest file %1$s is not a file", file);
            return;
        }

        Manifest manifest = null;
        try (FileInputStream in = new FileInputStream(file)) {
            manifest = new Manifest(in);
        } catch (IOException e) {
            Localise.logError(logger, "Could not parse manifest %1$s - %2$s", file, e.getMessage());
            return;
        }
        final Attributes attributes = manifest.getMainAttributes();

        // Overwrites title, version and vendor directly with the manifest's implementation
        // attributes, even when they are absent.
        Program.title = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
        Program.version = new Version(attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
        Program.vendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
    }




    /**
     * Prints the environment in map order, each line indented by one space.
     */
    public static void printDebugInformation() {
        final Map<String, String> env = System.getenv();
        System.out.println("Environment variables");
        for (final String name : env.keySet()) {
            System.out.println(" " + name + ": " + env.get(name));
        }
    }




    /**
     * Reads the configured stop signal, adds the "SIG" prefix when missing, and installs the
     * handler for it; the chosen signal is returned.
     */
    public static Signal registerHandler(final SignalHandler handler) {
        final String name = getSignalName((String) Configs.get("melrelix.signal.stop"));
        Signal signal = null;
        try {
            signal = Signal.valueOf(name);
        } catch (IllegalArgumentException e) {
            // An unknown name falls back to the configured default, "TERM" on the constant's
            // annotation, which becomes SIGTERM.
            signal = Signal.valueOf(getSignalName((String) Configs.getDefault("melrelix.signal.stop")));
            Localise.logError(logger, "Unsupported signal %1$s using %2$s instead", name, signal.description());
        }

        registerHandler(handler, signal);

        return signal;
    }




    /**
     * Upper-cases first, so "term", "TERM" and "sigterm" all give "SIGTERM".
     */
    private static String getSignalName(final String value) {
        final String name = value.toUpperCase();
        return name.startsWith("SIG") ? name : "SIG" + name;
    }




    /**
     * The JVM runs the handler on a thread of its own. A native handler would run Java code on
     * whichever thread the signal interrupts, which may hold a lock that the handler then waits for.
     */
    public static void registerHandler(final SignalHandler handler, final Signal... signals) {
        for (final Signal signal : signals) {
            // Drops the three-character "SIG" prefix because these signal names are given without
            // it, e.g. SIGTERM becomes "TERM".
            sun.misc.Signal.handle(new sun.misc.Signal(signal.name().substring(3)), s -> handler.signal(s.getNumber()));
        }
    }

    /**
     * Unchecked so exit can throw it from any call path without a throws clause.
     */
    public static class ProgramExitingException extends RuntimeException {
    }
}
