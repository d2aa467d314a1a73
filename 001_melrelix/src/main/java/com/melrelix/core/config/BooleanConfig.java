package com.melrelix.core.config;

import com.melrelix.core.BooleanUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to store a boolean configuration.
 */
public class BooleanConfig extends Config<Boolean>
{
    /**
     * Shared by this class's own logging, including the failure path in duplicate().
     */
    static final Logger logger = LogUtils.getLogger(BooleanConfig.class);

    /** The default value */
    public static final boolean DEFAULT_VALUE = false;

    /**
     * Constructs an instance of BooleanConfig.
     */
    public BooleanConfig()
    {
        super();
    }

    /**
     * Constructs an instance of BooleanConfig.
     *
     * @param name the config name
     * @param description the description of the config
     * @param defaultValue the default value to use when this config is not set
     * @param secret true if set the value should never be returned in plain text, false otherwise
     * @param startup true if the value requires startup to change
     * @param hidden true if the config should't be shown in lists
     */
    public BooleanConfig(String name, String description,
        boolean defaultValue, boolean secret, boolean startup, boolean hidden)
    {
        super(name, description, defaultValue, secret, startup, hidden);
    }

    /** {@inheritDoc} */
    @Override
    public BooleanConfig set(String value, Type type)
        throws IllegalArgumentException
    {
        // The parsed value goes through setValue, so the type is recorded only after validate
        // accepts it. Here validate accepts every value.
        setValue(BooleanUtils.valueOf(value), type);
        return this;
    }

    /**
     * Validates the value.
     *
     * @param value the value to validate
     * @return null if the value is valid, an error message if not.
     */
    @Override
    public String validate(Boolean value)
    {
        // Every Boolean is accepted, so setValue never rejects a value for this class.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJSON()
    {
        JSONObject json = super.toJSON();

        // Default
        if (defaultValue.booleanValue())
        {
            // Only a true default is written. fromJSON reads a missing key back as DEFAULT_VALUE
            // (false), so both defaults round-trip.
            json.put(JSON_DEFAULT, defaultValue);
        }

        return json;
    }

    /** {@inheritDoc} */
    @Override
    public Config<Boolean> fromJSON(JSONObject json)
        throws JSONException
    {
        // Base fields are read first. The default is then replaced from this object, overriding
        // anything set in the constructor.
        super.fromJSON(json);

        // Default
        defaultValue = json.optBoolean(JSON_DEFAULT, DEFAULT_VALUE);

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ProtoConfig.Config.Builder toProto()
    {
        ProtoConfig.Config.Builder baseBuilder = super.toProto();
        ProtoConfig.ConfigBoolean.Builder builder = ProtoConfig.ConfigBoolean.newBuilder();

        // Value
        if (value != null)
        {
            // A null value leaves the field unset, so fromProto restores null ("not set") rather
            // than false.
            builder.setValue(value.booleanValue());
        }

        // Default
        if (defaultValue.booleanValue())
        {
            // Same rule as toJSON: only a true default is sent, and fromProto maps an absent field
            // back to DEFAULT_VALUE.
            builder.setDefaultValue(defaultValue.booleanValue());
        }

        baseBuilder.setBooleanExt(builder);

        return baseBuilder;
    }

    /** {@inheritDoc} */
    @Override
    public BooleanConfig fromProto(byte[] message)
        throws InvalidProtocolBufferException
    {
        // The extension comes from its own parse of the bytes. super.fromProto parses the same
        // bytes again for the base fields, so the two steps do not depend on each other's order.
        ProtoConfig.ConfigBoolean proto =
            ProtoConfig.Config.parseFrom(message).getBooleanExt();
        super.fromProto(message);

        // Value
        value = proto.hasValue() ? proto.getValue() : null;

        // Default
        defaultValue =
            proto.hasDefaultValue() ? proto.getDefaultValue() : DEFAULT_VALUE;

        return this;
    }

    /**
     * Creates and returns a duplicate of this config.
     *
     * @return a duplicate of this config.
     */
    @Override
    public BooleanConfig duplicate()
    {
        try
        {
            // The copy is made by a protobuf round trip, so exactly the fields toProto writes are
            // copied. On a parse failure this logs and returns null, and callers must handle null.
            return new BooleanConfig().fromProto(toProto().build().toByteArray());
        }
        catch (InvalidProtocolBufferException e)
        {
            Localise.logError(logger,
                "Unexpected exception duplicating config - %1$s", e.getMessage());
        }

        return null;
    }

    /**
     * An annotation that can be used to define a boolean config.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Annotation
    {
        /**
         * The description of the boolean config.
         */
        String description() default "";

        /**
         * A default value for this config. In cases when this config is
         * requested and it is not set, this value is automatically used.
         */
        boolean defaultValue() default DEFAULT_VALUE;

        /**
         * Whether the value is secret. If secret, the value will never be
         * returned in plain text.
         */
        boolean secret() default false;

        /**
         * Whether the value requires startup to change.
         */
        boolean startup() default false;

        /**
         * Whether the config should't be shown in lists.
         */
        boolean hidden() default false;
    }
}
