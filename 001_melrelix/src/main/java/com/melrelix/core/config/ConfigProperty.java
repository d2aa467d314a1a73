package com.melrelix.core.config;

import com.melrelix.core.JSON;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a property of a config.
 */
public class ConfigProperty implements Message<ConfigProperty>,
    JSON<ConfigProperty>
{
    /**
     * Shares the tag string "config" with Config.MESSAGE_TAG.
     */
    public static final String MESSAGE_TAG = "config";

    private String name;
    private String value;

    /**
     * Constructs an instance of ConfigProperty.
     */
    public ConfigProperty()
    {
    }

    /**
     * Constructs an instance of ConfigProperty.
     *
     * @param name the name of the property. Should match the config name.
     * @param value the value of the property. Should match the config value.
     */
    public ConfigProperty(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * Gets the name of the config.
     *
     * @return the name of the config
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the config's value.
     *
     * @return the value of the config
     */
    public String getValue()
    {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();

        // Name
        json.put(Config.JSON_NAME, name);

        // Value
        if (!StringUtils.isNullOrEmpty(value))
        {
            // A null or empty value is omitted. fromJSON reads a missing value back as "", so a
            // null value comes back as "" rather than null.
            json.put(Config.JSON_VALUE, value);
        }

        return json;
    }

    /** {@inheritDoc} */
    @Override
    public ConfigProperty fromJSON(JSONObject json)
        throws JSONException
    {
        // Name
        name = json.getString(Config.JSON_NAME);

        // Value
        value = json.optString(Config.JSON_VALUE);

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
    public ProtoProperty.Property.Builder toProto()
    {
        ProtoProperty.Property.Builder builder =
            ProtoProperty.Property.newBuilder();

        // Name
        builder.setName(name);

        // Value
        if (!StringUtils.isNullOrEmpty(value))
        {
            // Same omission rule as toJSON. fromProto turns an absent value into "", never null.
            builder.setValue(value);
        }

        return builder;
    }

    /** {@inheritDoc} */
    @Override
    public ConfigProperty fromProto(byte[] message)
        throws InvalidProtocolBufferException
    {
        ProtoProperty.Property proto =
            ProtoProperty.Property.parseFrom(message);

        // Name
        name = proto.getName();

        // Value
        value = proto.hasValue() ? proto.getValue() : "";

        return this;
    }
}
