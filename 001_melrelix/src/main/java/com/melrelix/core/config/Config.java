package com.melrelix.core.config;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Duplicatable;
import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.reflect.Method;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all configurations.
 */
public abstract class Config<T> implements
    Diff<Config<T>>, Comparable<Config<T>>,
    Duplicatable<Config<T>>, Message<Config<T>>, JSON<Config<T>>
{
    static final Logger logger = LogUtils.getLogger(Config.class);

    /**
     * The same tag string is used by ConfigProperty.
     */
    private static final String MESSAGE_TAG = "config";

    /** JSON constant for name */
    public static final String JSON_NAME        = "name";

    /** JSON constant for description */
    public static final String JSON_DESCRIPTION = "description";

    /** JSON constant for type */
    public static final String JSON_TYPE        = "type";

    /** JSON constant for secret */
    public static final String JSON_SECRET      = "secret";

    /** JSON constant for startup */
    public static final String JSON_STARTUP     = "startup";

    /** JSON constant for hidden */
    public static final String JSON_HIDDEN      = "hidden";

    /** JSON constant for value */
    public static final String JSON_VALUE       = "value";

    /** JSON constant for default */
    public static final String JSON_DEFAULT    = "default";

    /** The value to print when an config value is hidden */
    public static final String HIDDEN = "********";

    /**
     * Describes the type of this Config.
     */
    public static enum Type
    {
        /** Indicates that the config is from an external source */
        EXTERNAL,
        /** Indicates that the config is internal to the system */
        INTERNAL,
        /** Indicates that the config is a system config */
        SYSTEM,
        /** Indicates that the config is user-defined */
        USER;

        /**
         * Two-way lookup between this enum and the proto enum. Both fromProto and toProto depend
         * on every constant being present in it.
         */
        private static final EnumMap<Type, ProtoConfig.Config.Type>
            typeMap = new EnumMap<Type, ProtoConfig.Config.Type>(
                Type.class, ProtoConfig.Config.Type.class);

        public static Type fromProto(ProtoConfig.Config.Type type)
        {
            return typeMap.getA(type);
        }

        public ProtoConfig.Config.Type toProto()
        {
            return typeMap.getB(this);
        }
    }

    /** The config name */
    protected String name;

    /** The config value */
    protected T value = null;

    /** The default config value */
    protected T defaultValue;

    /** The description for the config */
    private String description;

    /** The type of config */
    private Type type = Type.INTERNAL;

    /** Whether the value is secret */
    private boolean secret;

    /** Whether the value requires startup to change. */
    private boolean startup;

    /** Whether the config should't be shown in lists. */
    private boolean hidden;

    /**
     * Constructs an instance of Config.
     */
    protected Config()
    {
        super();
    }

    /**
     * Constructs an instance of Config.
     *
     * @param name the config name
     * @param description the description of the config
     * @param defaultValue the default value to use when this config is not set
     * @param secret true if set the value should never be returned in plain text, false otherwise
     * @param startup true if the value requires startup to change
     * @param hidden true if the config should't be shown in lists
     */
    protected Config(String name, String description,
        T defaultValue, boolean secret, boolean startup, boolean hidden)
    {
        this.name = name;
        // Only this constructor collapses repeated spaces. fromJSON and fromProto store the
        // description exactly as received.
        this.description = StringUtils.stripDuplicateSpaces(description);
        this.defaultValue = defaultValue;
        this.secret = secret;
        this.startup = startup;
        this.hidden = hidden;
    }

    /**
     * Gets the config name.
     *
     * @return the name of the config
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of the config.
     *
     * @param name the name to use.
     * @return this Config instance.
     */
    public Config<T> setName(String name)
    {
        this.name = name;
        return this;
    }

    /**
     * Gets the path for this config. This is not a file-system path. It is more
     * like a hierarchical name.
     *
     * @return the path of this config.
     */
    public Name getPath()
    {
        return getPath(name);
    }

    /**
     * Gets the path representation of a configs name. This is not a file-system
     * path. It is more like a hierarchical name.
     *
     * @param name the configs name
     * @return the path for a config name.
     */
    public static Name getPath(String name)
    {
        // The name is parsed under BlissUtils.ACL_DIR_CONFIGURATION, so configs share that
        // hierarchy root.
        return Name.parse(BlissUtils.ACL_DIR_CONFIGURATION, name);
    }

    /**
     * Gets the config's default value.
     *
     * @return the default value.
     */
    public T getDefault()
    {
        return defaultValue;
    }

    /**
     * Indicates whether or not there is a default value or not. If there is no
     * default value, calling getDefault may return null.
     *
     * @return true if a default value is set
     */
    public boolean hasDefault()
    {
        return !StringUtils.isNullOrEmpty(defaultValue);
    }

    /**
     * Determines whether the config value is set or not.
     *
     * @return true if this config is not set, otherwise false.
     */
    public boolean isDefault()
    {
        // A null value is the "not set" marker used by unset() and the from* methods. A value
        // equal to the default still counts as set.
        return value == null;
    }

    /**
     * Gets the config value. If the config is not set, the default value will
     * be returned (which may be null). To determine if this config actually
     * has a set value, use isDefault()
     *
     * @return the value.
     */
    public T getValue()
    {
        // Falls back to the default only when no value is set. The default itself may be null.
        return value != null ? value : defaultValue;
    }

    /**
     * Sets the config value. This method will validate the
     * value.
     *
     * @param value the value for this config.
     * @return this Config instance.
     * @throws IllegalArgumentException if the value is not valid.
     */
    public Config<T> setValue(T value)
        throws IllegalArgumentException
    {
        // Keeps the config's current type. This differs from set(String), which always records
        // INTERNAL.
        return setValue(value, type);
    }

    /**
     * Sets the config value. This method will validate the
     * value.
     *
     * @param value the value for this config.
     * @param type the type of the value
     * @return this Config instance.
     * @throws IllegalArgumentException if the value is not valid.
     */
    public Config<T> setValue(T value, Type type)
        throws IllegalArgumentException
    {
        // Validation runs before any assignment, so when a value is rejected, both value and type
        // keep their previous contents.
        String error = validate(value);
        if (error == null)
        {
            this.value = value;
            this.type = type;
            return this;
        }
        else
        {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Set the Config from a string value.
     *
     * @param value the string representation of the value.
     * @return this Config instance.
     */
    public Config<T> set(String value)
        throws IllegalArgumentException
    {
        // String updates without an explicit type are recorded as INTERNAL, replacing whatever
        // type was set before.
        return set(value, Type.INTERNAL);
    }

    /**
     * Set the Config from a string value.
     *
     * @param value the string representation of the value.
     * @param type the type of the value
     * @return this Config instance.
     */
    public abstract Config<T> set(String value, Type type)
        throws IllegalArgumentException;

    /**
     * Unsets the config.
     *
     * @return this Config instance.
     */
    public Config<T> unset()
    {
        // Only the value is cleared. The type recorded by the last setValue stays as it was.
        value = null;
        return this;
    }

    /**
     * Gets the config description.
     *
     * @return the description of this config.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Indicates whether or not the config value has a description or not.
     *
     * @return true if the config has a description.
     */
    public boolean hasDescription()
    {
        return !StringUtils.isNullOrEmpty(description);
    }

    /**
     * Validates a specified value for this config. Derived classes must
     * implement this method. If the value is valid, null should be returned.
     * If the value is not allowed, an error message should be returned.
     *
     * @param value the value to validate
     * @return null if the value is valid, an error message if not.
     */
    public abstract String validate(T value);

    /**
     * Gets the type of config.
     *
     * @return the type of config
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Sets the type of config.
     *
     * @param type the new type of config
     * @return this config instance
     */
    public Config<T> setType(Type type)
    {
        this.type = type;
        return this;
    }

    /**
     * Indicates whether or not this config is secret.
     *
     * @return true if this value is secret, otherwise false
     */
    public boolean isSecret()
    {
        return secret;
    }

    /**
     * Indicates whether or not the config value requires startup to change.
     *
     * @return true if the config value requires startup to change, otherwise false
     */
    public boolean isStartup()
    {
        return startup;
    }

    /**
     * Indicates whether or not the config value should't be shown in lists.
     *
     * @return true if the config value should't be shown in lists, otherwise false
     */
    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * This is a helper function for reading in an Init annotation from a config
     * and it will return the value that is read from it. An Init config follows
     * one of the following two formats:
     * <ul>
     * <li>com.melrelix.package.Class.Member</li>
     * <li>com.melrelix.package.Class.Method()</li>
     * </ul>
     *
     * @param valueName the name of the field or method to get
     * @return the value used.
     */
    @SuppressWarnings("unchecked")
    protected static <T> T getConfigInitValue(String valueName)
    {
        // Split at the last dot. "a.b.C.FIELD" gives class "a.b.C" and member "FIELD";
        // "a.b.C.make()" gives class "a.b.C" and member "make()".
        int i = valueName.lastIndexOf(".");
        if (i < 0)
        {
            Localise.logFatal(logger,
                "Init annotation does not contain a path - %1$s", valueName);
            // Every failure in this method logs a fatal message and calls Program.exit(1) instead
            // of throwing.
            Program.exit(1);
        }

        String className = valueName.substring(0, i);
        String member = valueName.substring(i + 1);
        T value = null;

        // Anything not ending in ")" is read as a field. A name ending in ")" is accepted only
        // when it ends in "()", meaning a no-argument method.
        boolean field = !valueName.endsWith(")");
        if (field || valueName.endsWith("()"))
        {
            Class<?> clazz = null;
            try
            {
                // Classes are resolved through the class loader that loaded Configs.
                clazz = Configs.class.getClassLoader().loadClass(className);
            }
            catch (ClassNotFoundException e)
            {
                Localise.logFatal(logger, e,
                    "Could not load class %1$s for init value %2$s",
                    className, valueName);
                Program.exit(1);
            }

            if (field)
            {
                try
                {
                    // get(null) reads a static field. getDeclaredField sees only fields declared
                    // on that class itself, not inherited ones. The cast to T is unchecked, so a
                    // type mismatch surfaces at the caller, not here.
                    value = (T)clazz.getDeclaredField(member).get(null);
                }
                catch (Exception e)
                {
                    Localise.logFatal(logger, e,
                        "Could not read init value %1$s", valueName);
                    Program.exit(1);
                }
            }
            else
            {
                // The "()" is stripped so getMethod receives the bare method name.
                member = member.replace("()", "");
                try
                {
                    // getMethod finds only public methods (inherited ones included), and
                    // invoke(null) requires the method to be static.
                    Method method = clazz.getMethod(member);
                    value = (T)method.invoke(null);
                }
                catch (Exception e)
                {
                    Localise.logFatal(logger, e,
                        "Could not execute init method %1$s", valueName);
                    Program.exit(1);
                }
            }
        }
        else
        {
            Localise.logFatal(logger,
                "Init methods with parameters are not supported %1$s", member);
            Program.exit(1);
        }

        return value;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Hashing, equality and ordering all use the name only, so name must be non-null. Two
        // configs with the same name are equal even if their values or types differ.
        return name.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof Config))
        {
            return false;
        }

        // Delegates to compareTo, keeping equals consistent with the name ordering used in sorted
        // collections.
        return compareTo((Config)obj) == 0;
    }

    /**
     * Compares this config to another. This method will use the name of the
     * config to perform the comparison.
     *
     * @param c the config to compare to.
     * @return the value 0 if this config is equal to the other config; a value less than 0
     *         if this config's name is less than the other config's name; and a value greater than
     *         0 if this config's name is greater than the other config's name.
     */
    @Override
    public int compareTo(Config c)
    {
        return name.compareTo(c.name);
    }

    /**
     * Calculates a diff between this object and another of the same type.
     *
     * The caller should not assume that the returned contents is <i>valid</i>
     * or <i>complete</i>. It is completely up to this instance to determine
     * what information should be contained in the diff.
     *
     * @param that the item to compare to.
     * @return the difference between this config and the one specified.
     */
    @Override
    public JSONObject diff(Config<T> that)
    {
        return diff(that, false);
    }

    /**
     * Calculates a diff between this object and another of the same type.
     *
     * The caller should not assume that the returned contents is <i>valid</i>
     * or <i>complete</i>. It is completely up to this instance to determine
     * what information should be contained in the diff.
     *
     * @param that the item to compare to.
     * @param showSecrets true to show secrets in the output, otherwise false.
     * @return the difference between this config and the one specified.
     */
    public JSONObject diff(Config<T> that, boolean showSecrets)
    {
        // Only the value is compared; name, description, type and flags never appear in the diff.
        // An empty object means the values are equal.
        JSONObject diffs = new JSONObject();

        // Value
        if (!Objects.equals(value, that.value))
        {
            if (secret && !showSecrets)
            {
                // For a secret config, both sides are masked. The diff still shows that the value
                // changed, but not what it was or became.
                diffs.put(JSON_VALUE, JSON.array(HIDDEN, HIDDEN));
            }
            else
            {
                diffs.put(JSON_VALUE, JSON.array(value, that.value));
            }
        }

        return diffs;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJSON()
    {
        // Each field equal to its default is omitted: INTERNAL type, false flags, empty
        // description and null value. fromJSON restores exactly those defaults.
        JSONObject json = new JSONObject();

        // Name
        json.put(JSON_NAME, name);

        // Description
        if (!StringUtils.isNullOrEmpty(description))
        {
            json.put(JSON_DESCRIPTION, description);
        }

        // Type
        if (type != Type.INTERNAL)
        {
            // Written as the enum constant name. fromJSON upper-cases the text before
            // Type.valueOf, so "user" also parses, but an unknown name throws
            // IllegalArgumentException.
            json.put(JSON_TYPE, type.toString());
        }

        // Security
        if (secret)
        {
            json.put(JSON_SECRET, true);
        }

        // Startup
        if (startup)
        {
            json.put(JSON_STARTUP, true);
        }

        // Hidden
        if (hidden)
        {
            json.put(JSON_HIDDEN, true);
        }

        // Value
        if (value != null)
        {
            json.put(JSON_VALUE, value);
        }

        return json;
    }

    /** {@inheritDoc} */
    @Override
    public Config<T> fromJSON(JSONObject json)
        throws JSONException
    {
        // Name
        name = json.getString(JSON_NAME);

        // Description
        description = json.optString(JSON_DESCRIPTION);

        // Type
        type = Type.valueOf(
            json.optString(JSON_TYPE, Type.INTERNAL.toString()).toUpperCase());

        // Security
        secret = json.optBoolean(JSON_SECRET, false);

        // Startup
        startup = json.optBoolean(JSON_STARTUP, false);

        // Hidden
        hidden = json.optBoolean(JSON_HIDDEN, false);

        // Value
        value = (T)json.opt(JSON_VALUE);

        // By now a missing description is "", a missing type is INTERNAL and a missing value is
        // null. The value is stored with an unchecked cast, so its runtime class is whatever the
        // JSON parser produced.
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    /** {@inheritDoc} */
    @Override
    public ProtoConfig.Config.Builder toProto()
    {
        // Only base fields are written. Each subclass adds its own extension holding the value,
        // default and bounds.
        ProtoConfig.Config.Builder builder = ProtoConfig.Config.newBuilder();

        // Name
        builder.setName(name);

        // Description
        if (!StringUtils.isNullOrEmpty(description))
        {
            builder.setDescription(description);
        }

        // Type
        if (type != Type.INTERNAL)
        {
            builder.setType(type.toProto());
        }

        // Security
        if (secret)
        {
            builder.setSecret(true);
        }

        // Startup
        if (startup)
        {
            builder.setStartup(true);
        }

        // Hidden
        if (hidden)
        {
            builder.setHidden(true);
        }

        return builder;
    }

    /** {@inheritDoc} */
    @Override
    public Config<T> fromProto(byte[] message)
        throws InvalidProtocolBufferException
    {
        // Parses only base fields and leaves value and default to the subclass, which parses the
        // same bytes again. An absent description becomes "".
        ProtoConfig.Config proto = ProtoConfig.Config.parseFrom(message);

        // Name
        name = proto.getName();

        // Description
        description = proto.hasDescription() ? proto.getDescription() : "";

        // Type
        type = Type.fromProto(proto.getType());

        // Security
        secret = proto.getSecret();

        // Startup
        startup = proto.getStartup();

        // Hidden
        hidden = proto.getHidden();

        return this;
    }

    /**
     * Parses the appropriate Config subclass from the bytes provided based on
     * the contents of those bytes. The contents determine the subclass and
     * parsing is delegated to the subclass.
     *
     * @param message the proto message bytes.
     * @return the Config subclass, or null if the config type is unsupported.
     */
    public static Config<?> parseFromProto(byte[] message)
        throws InvalidProtocolBufferException
    {
        Config<?> config;
        // The first extension present, checked in this order, selects the subclass. A message with
        // none logs an error and returns null, so callers must handle null.
        ProtoConfig.Config proto = ProtoConfig.Config.parseFrom(message);

        if (proto.hasStringExt())
        {
            config = new StringConfig();
        }
        else if (proto.hasIntegerExt())
        {
            config = new IntegerConfig();
        }
        else if (proto.hasDoubleExt())
        {
            config = new DoubleConfig();
        }
        else if (proto.hasBooleanExt())
        {
            config = new BooleanConfig();
        }
        else if (proto.hasPeriodExt())
        {
            config = new PeriodConfig();
        }
        else
        {
            Localise.logError(logger, "Unsupported configs received: %s",
                proto.getName());

            return null;
        }

        // The subclass re-parses the bytes itself to read both the base fields and its own
        // extension.
        return config.fromProto(message);
    }
}
