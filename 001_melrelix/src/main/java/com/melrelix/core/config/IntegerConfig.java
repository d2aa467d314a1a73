package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to store an integer configuration.
 */
public class IntegerConfig extends Config<Integer>
{
    /** The default value */
    public static final int DEFAULT_VALUE = 0;

    /** JSON constant for min_value */
    public static final String JSON_MIN_VALUE = "minValue";

    /** JSON constant for max_value */
    public static final String JSON_MAX_VALUE = "maxValue";

    private int minValue;

    private int maxValue;

    /**
     * Constructs an instance of IntegerConfig.
     */
    public IntegerConfig()
    {
        super();
    }

    /**
     * Constructs an instance of IntegerConfig.
     *
     * @param name the config name
     * @param description the description of the config
     * @param defaultValue the default value to use when this config is not set
     * @param minValue the minimum value for the config
     * @param maxValue the maximum value for the config
     * @param secret true if set the value should never be returned in plain text, false otherwise
     * @param startup true if the value requires startup to change
     * @param hidden true if the config should't be shown in lists
     */
    public IntegerConfig(String name, String description,
        int defaultValue, int minValue, int maxValue,
        boolean secret, boolean startup, boolean hidden)
    {
        super(name, description, defaultValue, secret, startup, hidden);

        // The bounds are stored so that minValue is never greater than maxValue, whatever order
        // they were given in. For example, (10, 1) stores min 1 and max 10. Equal bounds take the
        // else branch with the same result.
        if (minValue < maxValue)
        {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
        else
        {
            this.minValue = maxValue;
            this.maxValue = minValue;
        }
    }

    /**
     * Gets the minimum value.
     *
     * @return the min value
     */
    public int getMinValue()
    {
        return minValue;
    }

    /**
     * Gets the maximum value.
     *
     * @return the max value
     */
    public int getMaxValue()
    {
        return maxValue;
    }

    /** {@inheritDoc} */
    @Override
    public IntegerConfig set(String value, Type type)
        throws IllegalArgumentException
    {
        try
        {
            // Only whole decimal numbers inside the int range parse. "1.5" and "2147483648" both
            // raise NumberFormatException, which is rewrapped with its message only.
            setValue(Integer.valueOf(value), type);
            return this;
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Validates the value.
     *
     * @param value the value to validate
     * @return null if the value is valid, an error message if not.
     */
    @Override
    public String validate(Integer value)
    {
        // Both bounds are inclusive. With min 1 and max 10, the values 1 and 10 pass, while 0 and
        // 11 fail.
        if (value < minValue)
        {
            // The short message is used when the other bound is at its int extreme. With min 1 and
            // max Integer.MAX_VALUE, 0 gives "value must be >= 1". With max 10, the same 0 gives
            // "value must be >= 1 and <= 10".
            return maxValue == Integer.MAX_VALUE ?
                Localise.format("value must be >= %1$d", minValue) :
                Localise.format("value must be >= %1$d and <= %2$d", minValue, maxValue);
        }
        else if (value > maxValue)
        {
            return minValue == Integer.MIN_VALUE ?
                Localise.format("value must be <= %1$d", maxValue) :
                Localise.format("value must be >= %1$d and <= %2$d", minValue, maxValue);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJSON()
    {
        JSONObject json = super.toJSON();

        // Default
        if (defaultValue != DEFAULT_VALUE)
        {
            // The default, min and max are each omitted when equal to the constant fromJSON falls
            // back to. Integer.MIN_VALUE and MAX_VALUE therefore round-trip as "no limit written".
            json.put(JSON_DEFAULT, defaultValue);
        }

        // Min value
        if (minValue != Integer.MIN_VALUE)
        {
            json.put(JSON_MIN_VALUE, minValue);
        }

        // Max value
        if (maxValue != Integer.MAX_VALUE)
        {
            json.put(JSON_MAX_VALUE, maxValue);
        }

        return json;
    }

    /** {@inheritDoc} */
    @Override
    public IntegerConfig fromJSON(JSONObject json)
        throws JSONException
    {
        // Unlike the constructor, fromJSON and fromProto store the bounds as read, without
        // reordering them.
        super.fromJSON(json);

        // Default
        defaultValue = json.optInt(JSON_DEFAULT, DEFAULT_VALUE);

        // Min value
        minValue = json.optInt(JSON_MIN_VALUE, Integer.MIN_VALUE);

        // Max value
        maxValue = json.optInt(JSON_MAX_VALUE, Integer.MAX_VALUE);

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ProtoConfig.Config.Builder toProto()
    {
        ProtoConfig.Config.Builder baseBuilder = super.toProto();
        ProtoConfig.ConfigInteger.Builder builder = ProtoConfig.ConfigInteger.newBuilder();

        // Value
        if (value != null)
        {
            // A null value leaves the field unset, so fromProto restores null ("not set") rather
            // than 0.
            builder.setValue(value.intValue());
        }

        // Default
        if (defaultValue != DEFAULT_VALUE)
        {
            builder.setDefaultValue(defaultValue.intValue());
        }

        // Min value
        if (minValue != Integer.MIN_VALUE)
        {
            builder.setMinValue(minValue);
        }

        // Max value
        if (maxValue != Integer.MAX_VALUE)
        {
            builder.setMaxValue(maxValue);
        }

        baseBuilder.setIntegerExt(builder);

        return baseBuilder;
    }

    /** {@inheritDoc} */
    @Override
    public IntegerConfig fromProto(byte[] message)
        throws InvalidProtocolBufferException
    {
        // The extension is parsed separately from the base fields, which super.fromProto reads
        // from the same bytes.
        ProtoConfig.ConfigInteger proto =
            ProtoConfig.Config.parseFrom(message).getIntegerExt();
        super.fromProto(message);

        // Value
        value = proto.hasValue() ? proto.getValue() : null;

        // Default
        defaultValue =
            proto.hasDefaultValue() ? proto.getDefaultValue() : DEFAULT_VALUE;

        // Min value
        minValue =
            proto.hasMinValue() ? proto.getMinValue() : Integer.MIN_VALUE;

        // Max value
        maxValue =
            proto.hasMaxValue() ? proto.getMaxValue() : Integer.MAX_VALUE;

        return this;
    }

    /**
     * Creates and returns a duplicate of this config.
     *
     * @return a duplicate of this config.
     */
    @Override
    public IntegerConfig duplicate()
    {
        try
        {
            // The copy is made by a protobuf round trip, so exactly the fields toProto writes are
            // copied. On a parse failure this logs and returns null.
            return new IntegerConfig().fromProto(toProto().build().toByteArray());
        }
        catch (InvalidProtocolBufferException e)
        {
            Localise.logError(logger,
                "Unexpected exception duplicating config - %1$s", e.getMessage());
        }

        return null;
    }

    /**
     * An annotation that can be used to define an integer config.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Annotation
    {
        /**
         * The description of the integer config.
         */
        String description() default "";

        /**
         * A default value for this config. In cases when this config is
         * requested and it is not set, this value is automatically used.
         */
        int defaultValue() default DEFAULT_VALUE;

        /**
         * The minimum allowed value for the config.
         */
        int minValue() default Integer.MIN_VALUE;

        /**
         * The maximum allowed value for the config.
         */
        int maxValue() default Integer.MAX_VALUE;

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
