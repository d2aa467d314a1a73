package com.melrelix.core;

import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.DoubleConfig;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;

/**
 * The typed configuration of the program, shared with the cluster.
 *
 * Configs are defined by annotated static String fields, whose values are the config names, e.g.
 *
 * <pre>
 * &#64;PeriodConfig.Annotation(defaultValue = "2 minutes")
 * public static final String CONFIG_TIMEOUT = "melrelix.example.timeout";
 * </pre>
 *
 * addConfigs(Class) reads a class's definitions. The definitions of the core classes are read when
 * Configs is first used, without running the static initialisers of those classes, so that a class
 * whose static initialiser reads configs finds them defined.
 *
 * A config's value comes from, in order, the system property or environment variable of its
 * name, the config service named by MELRELIX_CONFIG_SERVICE, and the cluster (setHazelcast); a
 * later source overrides an earlier one. Startup configs (whose names are upper case, e.g.
 * MELRELIX_DATA_DIR) take their value from the system property or environment variable only, and
 * are never shared. set and setConfig change a value here and, but for a startup config, in the
 * cluster and in the config service. A value that its config does not accept (e.g. "abc" for an
 * integer) is refused.
 *
 * A name that no field defines, e.g. a user's "melrelix.environment.path.ops", has a string config
 * once it is set.
 */
public final class Configs
{
    static final Logger logger = LogUtils.getLogger(Configs.class);

    /**
     * The directory of configuration files; a relative file name in a config is found in it.
     */
    @StringConfig.Annotation(startup = true)
    public static final String CONFIG_DIR = "MELRELIX_CONFIG_DIR";

    /**
     * A password config whose value starts with this names the file holding the password, e.g.
     * "file:/etc/melrelix/cluster.password"; its first line is the password.
     */
    private static final String PASSWORD_FILE_PREFIX = "file:";

    /**
     * The cluster map of the values set, by config name, as text.
     */
    private static final String CLUSTER_MAP = "melrelix.configs";

    /**
     * The core classes that define configs.
     */
    private static final String[] CORE_CLASSES = {
        "com.melrelix.core.Configs",
        "com.melrelix.core.ConfigService",
        "com.melrelix.core.City",
        "com.melrelix.core.MailUtils",
        "com.melrelix.core.NetUtils",
        "com.melrelix.core.Program",
        "com.melrelix.core.Role",
        "com.melrelix.core.Service",
        "com.melrelix.core.ThreadUtils",
        "com.melrelix.core.TimeUtils",
        "com.melrelix.core.Versions",
        "com.melrelix.core.agent.AgentService",
        "com.melrelix.core.calendar.ICalendarData",
        "com.melrelix.core.job.CalendarUpdateJob",
        "com.melrelix.core.job.Command",
        "com.melrelix.core.job.CommandJob",
        "com.melrelix.core.job.ContainerJob",
        "com.melrelix.core.job.Output",
        "com.melrelix.core.job.StatusService",
        "com.melrelix.core.job.URLJob",
        "com.melrelix.core.security.UserACLValidator",
        "com.melrelix.core.user.LocalUser",
        "com.melrelix.core.user.User",
        "com.melrelix.core.user.UserService",
        "com.melrelix.messaging.AgentConnection",
        "com.melrelix.messaging.CommandConnection",
        "com.melrelix.messaging.Connection",
        "com.melrelix.messaging.ServerConnection",
        "com.melrelix.messaging.WebConnection",
        "com.melrelix.messaging.message.Connection",
        "com.melrelix.messaging.message.Link"
    };

    /**
     * Told when the value of a config changes, here or in the cluster.
     */
    public interface Listener
    {
        void configChanged(Config<?> config);
    }

    /**
     * The configs by name. A stored config is never changed: a change replaces it.
     */
    private static final Map<String, Config<?>> configs = new ConcurrentHashMap<>();

    /**
     * The names defined by annotated fields; the other configs only hold a value set.
     */
    private static final Set<String> defined = ConcurrentHashMap.newKeySet();

    private static final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    private static boolean serviceLoaded = false;

    private static volatile ConfigService service = null;

    private static volatile IMap<String, String> clusterMap = null;

    private static String clusterListener = null;

    static
    {
        for (String className : CORE_CLASSES)
        {
            try
            {
                addConfigs(Class.forName(className, false, Configs.class.getClassLoader()));
            }
            catch (ClassNotFoundException | LinkageError e)
            {
                Localise.logError(logger, "Could not load class %1$s for its configs - %2$s", className, e.getMessage());
            }
        }
    }

    private Configs()
    {
    }

    //-------------------------------------------------------------------------
    // Definitions

    /**
     * Defines the configs of the annotated static fields of a class. A name already defined keeps
     * its definition. A value set before the name was defined is kept if the config accepts it.
     *
     * @param clazz the class
     */
    public static synchronized void addConfigs(Class<?> clazz)
    {
        Map<String, String> constants = null;
        for (Field field : clazz.getDeclaredFields())
        {
            for (Annotation annotation : field.getDeclaredAnnotations())
            {
                if (!(annotation instanceof StringConfig.Annotation
                      || annotation instanceof IntegerConfig.Annotation
                      || annotation instanceof DoubleConfig.Annotation
                      || annotation instanceof BooleanConfig.Annotation
                      || annotation instanceof PeriodConfig.Annotation))
                {
                    continue;
                }
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != String.class)
                {
                    Localise.logError(logger, "Config field %1$s.%2$s is not a static String",
                                      clazz.getName(), field.getName());
                    continue;
                }
                if (constants == null)
                {
                    constants = getConstants(clazz);
                }
                String name = constants.get(field.getName());
                if (name == null)
                {
                    // Not a constant, so the field is read, which initialises the class.
                    try
                    {
                        field.setAccessible(true);
                        name = (String) field.get(null);
                    }
                    catch (IllegalAccessException e)
                    {
                        Localise.logError(logger, "Could not read config field %1$s.%2$s - %3$s",
                                          clazz.getName(), field.getName(), e.getMessage());
                        continue;
                    }
                }
                if (!defined.contains(name))
                {
                    define(newConfig(name, annotation));
                }
            }
        }
    }

    private static Config<?> newConfig(String name, Annotation annotation)
    {
        if (annotation instanceof StringConfig.Annotation)
        {
            StringConfig.Annotation a = (StringConfig.Annotation) annotation;
            StringConfig config = new StringConfig(name, a.description(), a.defaultValue(),
                java.util.regex.Pattern.compile(a.regex()), a.regexDescription(), a.initValue(),
                a.secret(), a.startup(), a.hidden());
            if (a.system())
            {
                config.setType(Config.Type.SYSTEM);
            }
            return config;
        }
        if (annotation instanceof IntegerConfig.Annotation)
        {
            IntegerConfig.Annotation a = (IntegerConfig.Annotation) annotation;
            return new IntegerConfig(name, a.description(), a.defaultValue(), a.minValue(), a.maxValue(),
                                     a.secret(), a.startup(), a.hidden());
        }
        if (annotation instanceof DoubleConfig.Annotation)
        {
            DoubleConfig.Annotation a = (DoubleConfig.Annotation) annotation;
            return new DoubleConfig(name, a.description(), a.defaultValue(), a.minValue(), a.maxValue(),
                                    a.secret(), a.startup(), a.hidden());
        }
        if (annotation instanceof BooleanConfig.Annotation)
        {
            BooleanConfig.Annotation a = (BooleanConfig.Annotation) annotation;
            return new BooleanConfig(name, a.description(), a.defaultValue(), a.secret(), a.startup(),
                                     a.hidden());
        }
        PeriodConfig.Annotation a = (PeriodConfig.Annotation) annotation;
        return new PeriodConfig(name, a.description(), new Period(a.defaultValue()), a.minValue(),
                                a.maxValue(), a.minUnit(), a.maxUnit(), a.secret(), a.startup(), a.hidden());
    }

    /**
     * Stores a new definition with its value from the system property or environment variable,
     * the config service, a value set before, and the cluster, in that order.
     */
    private static void define(Config<?> config)
    {
        String name = config.getName();
        Config<?> current = configs.get(name);

        String value = System.getProperty(name);
        if (value == null)
        {
            value = System.getenv(name);
        }
        if (value != null)
        {
            setValue(config, value, Config.Type.EXTERNAL);
        }

        if (!config.isStartup() && service != null)
        {
            try
            {
                value = service.getProperty(name);
                if (value != null)
                {
                    setValue(config, value, Config.Type.EXTERNAL);
                }
            }
            catch (ServiceException e)
            {
                Localise.logError(logger, "Could not get %1$s from the configuration service - %2$s",
                                  name, e.getMessage());
            }
        }

        // A value set before the name was defined, but a startup config does not take one that
        // came from the config service.
        if (current != null && !current.isDefault()
            && !(config.isStartup() && current.getType() == Config.Type.EXTERNAL))
        {
            setValue(config, toString(current), current.getType());
        }

        if (!config.isStartup() && clusterMap != null)
        {
            value = clusterMap.get(name);
            if (value != null)
            {
                setValue(config, value, Config.Type.INTERNAL);
            }
        }

        defined.add(name);
        configs.put(name, config);
    }

    /**
     * Sets a config from text, logging the error if the config does not accept it.
     *
     * @return true if the value was set
     */
    private static boolean setValue(Config<?> config, String value, Config.Type type)
    {
        try
        {
            config.set(value, type);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            Localise.logError(logger, "Invalid value %1$s for %2$s - %3$s",
                              config.isSecret() ? Config.HIDDEN : value, config.getName(), e.getMessage());
            return false;
        }
    }

    /**
     * A string config for a name that is not defined, taking any text.
     */
    private static StringConfig newStringConfig(String name)
    {
        return new StringConfig(name, "", "", null, "", "", false, false, false);
    }

    /**
     * The text of a config's value, as its set(String) reads it.
     */
    private static String toString(Config<?> config)
    {
        Object value = config.getValue();
        return (value instanceof Period) ? ((Period) value).toString(true) : String.valueOf(value);
    }

    /**
     * The values of the static final String constants of a class, by field name, read from its
     * class file. Reading them there, rather than through the fields, does not run the static
     * initialiser of the class. Empty if the class file cannot be read.
     */
    private static Map<String, String> getConstants(Class<?> clazz)
    {
        Map<String, String> constants = new HashMap<>();
        String resource = clazz.getName().replace('.', '/') + ".class";
        ClassLoader loader = clazz.getClassLoader();
        try (InputStream stream = (loader != null) ? loader.getResourceAsStream(resource)
                                                   : ClassLoader.getSystemResourceAsStream(resource))
        {
            if (stream == null)
            {
                return constants;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(stream));

            // Magic number and version
            skip(in, 8);

            // Constant pool: the UTF-8 texts, and the text index of each string constant
            int count = in.readUnsignedShort();
            String[] texts = new String[count];
            int[] strings = new int[count];
            for (int i = 1; i < count; i++)
            {
                int tag = in.readUnsignedByte();
                switch (tag)
                {
                    case 1:                         // Utf8
                        texts[i] = in.readUTF();
                        break;
                    case 8:                         // String
                        strings[i] = in.readUnsignedShort();
                        break;
                    case 7: case 16: case 19: case 20:  // Class, MethodType, Module, Package
                        skip(in, 2);
                        break;
                    case 15:                        // MethodHandle
                        skip(in, 3);
                        break;
                    case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                        // Integer, Float, the member references, NameAndType and the dynamics
                        skip(in, 4);
                        break;
                    case 5: case 6:                 // Long and Double take two entries
                        skip(in, 8);
                        i++;
                        break;
                    default:
                        return constants;
                }
            }

            // Access flags, this and super class, interfaces
            skip(in, 6);
            skip(in, 2 * in.readUnsignedShort());

            // Fields, with the ConstantValue attribute of each constant
            int fields = in.readUnsignedShort();
            for (int i = 0; i < fields; i++)
            {
                skip(in, 2);
                String name = texts[in.readUnsignedShort()];
                skip(in, 2);
                int attributes = in.readUnsignedShort();
                for (int j = 0; j < attributes; j++)
                {
                    String attribute = texts[in.readUnsignedShort()];
                    int length = in.readInt();
                    if (attribute.equals("ConstantValue"))
                    {
                        int index = in.readUnsignedShort();
                        if (strings[index] > 0)
                        {
                            constants.put(name, texts[strings[index]]);
                        }
                        skip(in, length - 2);
                    }
                    else
                    {
                        skip(in, length);
                    }
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            Localise.logWarn(logger, "Could not read the constants of %1$s - %2$s", clazz.getName(), e.getMessage());
        }
        return constants;
    }

    private static void skip(DataInputStream in, int length)
        throws IOException
    {
        in.readFully(new byte[length]);
    }

    //-------------------------------------------------------------------------
    // Values

    /**
     * The value of a config, e.g. a String, Integer, Double, Boolean or Period.
     *
     * @param name the config name
     * @return the value, its default if it is not set, or null if there is no such config
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String name)
    {
        Config<?> config = configs.get(name);
        return (config != null) ? (T) config.getValue() : null;
    }

    /**
     * The value of a config for an operating system: the value of the config of the name with the
     * OS label appended, e.g. "melrelix.command.mail.macosx" (or "_MACOSX" for an upper-case
     * startup name), if there is one, otherwise the value of the config.
     *
     * @param name the config name
     * @param os the operating system
     * @return the value, or null if there is no such config
     */
    public static <T> T get(String name, Program.OS os)
    {
        String osName = name.equals(name.toUpperCase())
            ? name + "_" + os.getLabel().toUpperCase()
            : name + "." + os.getLabel();
        return configs.containsKey(osName) ? get(osName) : get(name);
    }

    /**
     * The default value of a config.
     *
     * @param name the config name
     * @return the default, or null if there is no such config
     */
    @SuppressWarnings("unchecked")
    public static <T> T getDefault(String name)
    {
        Config<?> config = configs.get(name);
        return (config != null) ? (T) config.getDefault() : null;
    }

    /**
     * The value of a password config. A value starting with PASSWORD_FILE_PREFIX names the file
     * holding the password, e.g. "file:cluster.password"; a relative name is found in the
     * MELRELIX_CONFIG_DIR directory.
     *
     * @param name the config name
     * @return the password, or null if there is no such config
     * @throws IOException if the password file cannot be read
     */
    public static String getPassword(String name)
        throws IOException
    {
        String value = get(name);
        if (value == null || !value.startsWith(PASSWORD_FILE_PREFIX))
        {
            return value;
        }
        File file = resolveFile(value.substring(PASSWORD_FILE_PREFIX.length()));
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
        {
            String line = in.readLine();
            return (line != null) ? line : "";
        }
    }

    /**
     * The value of a config as a regular expression.
     *
     * @param name the config name
     * @return the pattern, or null if there is no such config
     * @throws java.util.regex.PatternSyntaxException if the value is not a regular expression
     */
    public static java.util.regex.Pattern getPattern(String name)
    {
        String value = get(name);
        return (value != null) ? java.util.regex.Pattern.compile(value) : null;
    }

    /**
     * The file a config names; a relative name is found in the MELRELIX_CONFIG_DIR directory, or
     * the working directory if that is not set.
     *
     * @param name the config name
     * @return the file, or null if the config is not set or the file does not exist
     */
    public static File getFile(String name)
    {
        String value = get(name);
        if (StringUtils.isNullOrEmpty(value))
        {
            return null;
        }
        File file = resolveFile(value);
        return file.isFile() ? file : null;
    }

    private static File resolveFile(String fileName)
    {
        File file = new File(fileName);
        String dirName = get(CONFIG_DIR);
        if (!file.isAbsolute() && !StringUtils.isNullOrEmpty(dirName))
        {
            file = new File(dirName, fileName);
        }
        return file;
    }

    /**
     * Whether a config has no value set, so that its default is used.
     *
     * @param name the config name
     * @return true if the config is not set or does not exist
     */
    public static boolean isDefault(String name)
    {
        Config<?> config = configs.get(name);
        return config == null || config.isDefault();
    }

    /**
     * A copy of a config; changing it changes nothing until it is given to setConfig.
     *
     * @param name the config name
     * @return the copy, or null if there is no such config
     */
    @SuppressWarnings("unchecked")
    public static <T extends Config<?>> T getConfig(String name)
    {
        Config<?> config = configs.get(name);
        return (config != null) ? (T) config.duplicate() : null;
    }

    /**
     * Copies of the configs, in name order.
     *
     * @param startup whether startup configs are included
     * @return the configs
     */
    public static Collection<Config<?>> getConfigs(boolean startup)
    {
        return getConfigs("", startup);
    }

    /**
     * Copies of the configs whose names start with a prefix, in name order.
     *
     * @param prefix the start of the names, e.g. "org.quartz."
     * @param startup whether startup configs are included
     * @return the configs
     */
    public static Collection<Config<?>> getConfigs(String prefix, boolean startup)
    {
        List<Config<?>> list = new ArrayList<>();
        for (Config<?> config : configs.values())
        {
            if (config.getName().startsWith(prefix) && (startup || !config.isStartup()))
            {
                list.add(config.duplicate());
            }
        }
        Collections.sort(list, (a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    //-------------------------------------------------------------------------
    // Changes

    /**
     * Sets a config from text, as a string config if the name is not defined.
     *
     * @param name the config name
     * @param value the value, e.g. "5 minutes" for a period config
     * @throws IllegalArgumentException if the config does not accept the value
     */
    public static void set(String name, String value)
        throws IllegalArgumentException
    {
        Config<?> config = getConfig(name);
        if (config == null)
        {
            config = newStringConfig(name).set(value, Config.Type.USER);
        }
        else
        {
            config.set(value);
        }
        setConfig(config);
    }

    /**
     * Sets the value of a config to the value of the one given (or unsets it, if the one given is
     * not set). The value of a defined config is checked against its definition. The value of any
     * but a startup config is also set in the cluster and in the config service.
     *
     * @param config the config with the value
     * @throws IllegalArgumentException if the defined config does not accept the value
     */
    public static synchronized void setConfig(Config<?> config)
        throws IllegalArgumentException
    {
        String name = config.getName();
        Config<?> current = configs.get(name);
        Config<?> stored = config;
        if (current != null && defined.contains(name))
        {
            stored = current.duplicate();
            if (config.isDefault())
            {
                stored.unset();
            }
            else
            {
                stored.set(toString(config), config.getType());
            }
        }
        configs.put(name, stored);

        if (!stored.isStartup())
        {
            if (clusterMap != null)
            {
                if (stored.isDefault())
                {
                    clusterMap.remove(name);
                }
                else
                {
                    clusterMap.put(name, toString(stored));
                }
            }
            if (service != null && !stored.isDefault())
            {
                try
                {
                    service.setProperty(name, toString(stored));
                }
                catch (ServiceException e)
                {
                    Localise.logError(logger, "Could not set %1$s in the configuration service - %2$s",
                                      name, e.getMessage());
                }
            }
        }

        notifyListeners(stored);
    }

    /**
     * Unsets a config, here and in the cluster, so that its default is used. A name that is not
     * defined no longer has a config.
     *
     * @param name the config name
     */
    public static synchronized void unset(String name)
    {
        Config<?> current = configs.get(name);
        if (current == null)
        {
            return;
        }
        if (clusterMap != null && !current.isStartup())
        {
            clusterMap.remove(name);
        }
        unsetLocal(current);
    }

    private static void unsetLocal(Config<?> current)
    {
        Config<?> config = current.duplicate();
        config.unset();
        if (defined.contains(config.getName()))
        {
            configs.put(config.getName(), config);
        }
        else
        {
            configs.remove(config.getName());
        }
        notifyListeners(config);
    }

    /**
     * Adds a listener told when the value of a config changes.
     *
     * @param name the config name
     * @param listener the listener
     */
    public static void addListener(String name, Listener listener)
    {
        listeners.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    private static void notifyListeners(Config<?> config)
    {
        List<Listener> list = listeners.get(config.getName());
        if (list != null)
        {
            for (Listener listener : list)
            {
                listener.configChanged(config);
            }
        }
    }

    /**
     * Applies a value from the config service or the cluster to any but a startup config.
     */
    private static synchronized void apply(String name, String value, Config.Type type)
    {
        Config<?> current = configs.get(name);
        if (current != null
            && (current.isStartup() || (!current.isDefault() && toString(current).equals(value))))
        {
            return;
        }
        Config<?> config = (current != null) ? current.duplicate() : newStringConfig(name);
        if (setValue(config, value, type))
        {
            configs.put(name, config);
            notifyListeners(config);
        }
    }

    /**
     * Applies the removal of a value from the cluster.
     */
    private static synchronized void applyUnset(String name)
    {
        Config<?> current = configs.get(name);
        if (current != null && !current.isStartup() && !current.isDefault())
        {
            unsetLocal(current);
        }
    }

    //-------------------------------------------------------------------------
    // Config service

    /**
     * The config service named by MELRELIX_CONFIG_SERVICE, loaded and connected on the first call,
     * and its values applied. A config service that cannot be loaded ends the program.
     *
     * @return the config service, or null if none is configured
     */
    public static synchronized ConfigService getService()
    {
        if (!serviceLoaded)
        {
            serviceLoaded = true;
            try
            {
                ConfigService configService = ConfigService.getService();
                if (configService != null)
                {
                    service = configService;
                    for (Map.Entry<String, String> property : configService.getProperties().entrySet())
                    {
                        apply(property.getKey(), property.getValue(), Config.Type.EXTERNAL);
                    }
                }
            }
            catch (ServiceException e)
            {
                Localise.logFatal(logger, "Could not load the configuration service - %1$s", e.getMessage());
                Program.exit(1);
            }
        }
        return service;
    }

    /**
     * Whether a config service is configured; it is loaded if it is not yet.
     */
    public static boolean hasService()
    {
        return getService() != null;
    }

    //-------------------------------------------------------------------------
    // Cluster

    /**
     * Shares the values with the cluster. Values set here and not yet in the cluster are added to
     * it; the values in the cluster are applied here, now and whenever they change.
     *
     * @param hazelcast the cluster, or null to stop sharing
     */
    public static synchronized void setHazelcast(HazelcastInstance hazelcast)
    {
        if (clusterMap != null)
        {
            clusterMap.removeEntryListener(clusterListener);
            clusterMap = null;
        }
        if (hazelcast == null)
        {
            return;
        }

        IMap<String, String> map = hazelcast.getMap(CLUSTER_MAP);
        for (Config<?> config : configs.values())
        {
            // Values from the environment or the config service stay local.
            if (!config.isStartup() && !config.isDefault() && config.getType() != Config.Type.EXTERNAL)
            {
                map.putIfAbsent(config.getName(), toString(config));
            }
        }
        clusterListener = map.addEntryListener(new ClusterListener(), true);
        clusterMap = map;
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            apply(entry.getKey(), entry.getValue(), Config.Type.INTERNAL);
        }
    }

    /**
     * Whether the values are shared with a cluster.
     */
    public static boolean isClustered()
    {
        return clusterMap != null;
    }

    /**
     * Applies the changes of values in the cluster.
     */
    private static class ClusterListener implements EntryAddedListener<String, String>,
        EntryUpdatedListener<String, String>, EntryRemovedListener<String, String>
    {
        @Override
        public void entryAdded(EntryEvent<String, String> event)
        {
            apply(event.getKey(), event.getValue(), Config.Type.INTERNAL);
        }

        @Override
        public void entryUpdated(EntryEvent<String, String> event)
        {
            apply(event.getKey(), event.getValue(), Config.Type.INTERNAL);
        }

        @Override
        public void entryRemoved(EntryEvent<String, String> event)
        {
            applyUnset(event.getKey());
        }
    }
}
