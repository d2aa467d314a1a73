package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to store a double configuration.
 */
public class DoubleConfig extends Config<Double>
{
    /** The default value */
    public static final double DEFAULT_VALUE = 0;

    /** JSON constant for min_value */
    public static final String JSON_MIN_VALUE = "minValue";

    /** JSON constant for max_value */
    public static final String JSON_MAX_VALUE = "maxValue";

    private double minValue;

    private double maxValue;

    /**
     * Constructs an instance of DoubleConfig.
     */
    public DoubleConfig()
    {
        super();
    }

    /**
     * Constructs an instance of DoubleConfig.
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
    public DoubleConfig(String name, String description,
        double defaultValue, double minValue, double maxValue,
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
    public double getMinValue()
    {
        return minValue;
    }

    /**
     * Gets the maximum value.
     *
     * @return the max value
     */
    public double getMaxValue()
    {
        return maxValue;
    }

    /** {@inheritDoc} */
    @Override
    public DoubleConfig set(String value, Type type)
        throws IllegalArgumentException
    {
        try
        {
            // NumberFormatException already extends IllegalArgumentException. Rewrapping keeps
            // only its message, and a rejection from validate propagates unchanged.
            setValue(Double.valueOf(value), type);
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
    public String validate(Double value)
    {
        // Both bounds are inclusive. With min 1 and max 10, the values 1 and 10 pass, while 0.5
        // and 10.5 fail.
        if (value < minValue)
        {
            return maxValue == Double.MAX_VALUE ?
                Localise.format("value must be >= %1$s", minValue) :
                Localise.format("value must be >= %1$s and <= %2$s", minValue, maxValue);
        }
        else if (value > maxValue)
        {
            return minValue == -Double.MAX_VALUE ?
                Localise.format("value must be <= %1$s", maxValue) :
                Localise.format("value must be >= %1$s and <= %2$s", minValue, maxValue);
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
            // back to, so leaving them out loses nothing on a round trip.
            json.put(JSON_DEFAULT, defaultValue);
        }

        // Min value
        if (minValue != -Double.MAX_VALUE)
        {
            json.put(JSON_MIN_VALUE, minValue);
        }

        // Max value
        if (maxValue != Double.MAX_VALUE)
        {
            json.put(JSON_MAX_VALUE, maxValue);
        }

        return json;
    }

    /** {@inheritDoc} */
    @Override
    public DoubleConfig fromJSON(JSONObject json)
        throws JSONException
    {
        // Unlike the constructor, fromJSON and fromProto store the bounds as read, without
        // reordering them.
        super.fromJSON(json);

        // Default
        defaultValue = json.optDouble(JSON_DEFAULT, DEFAULT_VALUE);

        // Min value
        minValue = json.optDouble(JSON_MIN_VALUE, -Double.MAX_VALUE);

        // Max value
        maxValue = json.optDouble(JSON_MAX_VALUE, Double.MAX_VALUE);

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ProtoConfig.Config.Builder toProto()
    {
        ProtoConfig.Config.Builder baseBuilder = super.toProto();
        ProtoConfig.ConfigDouble.Builder builder = ProtoConfig.ConfigDouble.newBuilder();

        // Value
        if (value != null)
        {
            // A null value leaves the field unset, so fromProto restores null ("not set") rather
            // than 0.
            builder.setValue(value.doubleValue());
        }

        // Default
        if (defaultValue != DEFAULT_VALUE)
        {
            builder.setDefaultValue(defaultValue.doubleValue());
        }

        // Min value
        if (minValue != -Double.MAX_VALUE)
        {
            builder.setMinValue(minValue);
        }

        // Max value
        if (maxValue != Double.MAX_VALUE)
        {
            builder.setMaxValue(maxValue);
        }

        baseBuilder.setDoubleExt(builder);

        return baseBuilder;
    }

    /** {@inheritDoc} */
    @Override
    public DoubleConfig fromProto(byte[] message)
        throws InvalidProtocolBufferException
    {
        // The extension is parsed separately from the base fields, which super.fromProto reads
        // from the same bytes.
        ProtoConfig.ConfigDouble proto =
            ProtoConfig.Config.parseFrom(message).getDoubleExt();
        super.fromProto(message);

        // Value
        value = proto.hasValue() ? proto.getValue() : null;

        // Default
        defaultValue =
            proto.hasDefaultValue() ? proto.getDefaultValue() : DEFAULT_VALUE;

        // Min value
        minValue = proto.hasMinValue() ? proto.getMinValue() : -Double.MAX_VALUE;

        // Max value
        maxValue = proto.hasMaxValue() ? proto.getMaxValue() : Double.MAX_VALUE;

        return this;
    }

    /**
     * Creates and returns a duplicate of this config.
     *
     * @return a duplicate of this config.
     */
    @Override
    public DoubleConfig duplicate()
    {
        try
        {
            // The copy is made by a protobuf round trip, so exactly the fields toProto writes are
            // copied. On a parse failure this logs and returns null.
            return new DoubleConfig().fromProto(toProto().build().toByteArray());
        }
        catch (InvalidProtocolBufferException e)
        {
            Localise.logError(logger,
                "Unexpected exception duplicating config - %1$s", e.getMessage());
        }

        return null;
    }

    /**
     * An annotation that can be used to define a double config.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Annotation
    {
        /**
         * The description of the double config.
         */
        String description() default "";

        /**
         * A default value for this config. In cases when this config is
         * requested and it is not set, this value is automatically used.
         */
        double defaultValue() default DEFAULT_VALUE;

        /**
         * The minimum allowed value for the config.
         */
        double minValue() default -Double.MAX_VALUE;

        /**
         * The maximum allowed value for the config.
         */
        double maxValue() default Double.MAX_VALUE;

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
