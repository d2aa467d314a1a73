package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLicense;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The terms a server or a user runs under: a type, an expiry, the maximum numbers of servers,
 * calendars, jobs and daily executions, and the licensed features as properties (e.g.
 * commandJobs).
 *
 * new License() is the built-in default licence: FREE, valid without any key, never expiring, one
 * server, no maximum of calendars, jobs or executions (Long.MAX_VALUE), and no licensed feature.
 * A licence text is valid only with the vendor's signature. No key to verify a signature is
 * available, so every licence read from a text is refused: isValid() is false and getReason()
 * says why. A licence that is not valid grants no feature: getProperty returns null.
 */
public class License implements Message<License>, JSON<License>
{
    private static final String MESSAGE_TAG = "license";

    public static final String JSON_TYPE = "type";
    public static final String JSON_INSTANCE = "instance";
    public static final String JSON_ISSUED = "issued";
    public static final String JSON_EXPIRY = "expiry";
    public static final String JSON_MAX_SERVERS = "maxServers";
    public static final String JSON_MAX_CALENDARS = "maxCalendars";
    public static final String JSON_MAX_JOBS = "maxJobs";
    public static final String JSON_MAX_EXECUTIONS = "maxExecutions";
    public static final String JSON_TEST = "test";
    public static final String JSON_PROPERTIES = "properties";
    public static final String JSON_SIGNATURE = "signature";

    /**
     * The expiry of a licence that never expires.
     */
    private static final long NEVER = Long.MAX_VALUE;

    /**
     * Licence types.
     */
    public enum Type
    {
        FREE(false),
        EVALUATION(true);

        static EnumMap<Type, ProtoLicense.License.Type> typeMap =
            new EnumMap<Type, ProtoLicense.License.Type>(Type.class, ProtoLicense.License.Type.class);

        private final boolean hardExpiry;

        Type(boolean hardExpiry)
        {
            this.hardExpiry = hardExpiry;
        }

        /**
         * A licence with a hard expiry stops working when it expires. One without keeps working
         * with the releases built before its expiry.
         */
        public boolean hasHardExpiry()
        {
            return hardExpiry;
        }

        public static Type fromProto(ProtoLicense.License.Type type)
        {
            return typeMap.getA(type);
        }

        public ProtoLicense.License.Type toProto()
        {
            return typeMap.getB(this);
        }
    }

    private Type type;
    private String instance;
    private Date issued;
    private Date expiry;
    private int maxServers;
    private long maxCalendars;
    private long maxJobs;
    private long maxExecutions;
    private boolean test;
    private Map<String, String> properties = new TreeMap<>();
    private String signature;

    /**
     * Set when the licence was read from a licence text, which is never valid without its
     * signature being verified.
     */
    private boolean text = false;

    /**
     * The built-in default licence.
     */
    public License()
    {
        reset();
    }

    /**
     * Reads a licence text in YAML (or JSON) form.
     *
     * @param in the licence text
     * @throws IOException if the text cannot be read or is not a licence
     */
    public License(InputStream in)
        throws IOException
    {
        this(in, true);
    }

    /**
     * Reads a licence text.
     *
     * @param in the licence text
     * @param yaml true if the text is YAML, false if it is JSON
     * @throws IOException if the text cannot be read or is not a licence
     */
    public License(InputStream in, boolean yaml)
        throws IOException
    {
        this();
        text = true;
        JSONObject json;
        try
        {
            json = yaml ? JSONUtils.fromYAML(in)
                        : new JSONObject(new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8)));
            if (json == null)
            {
                throw new IOException(Localise.format("License is empty"));
            }
            fromJSON(json);
        }
        catch (ClassCastException e)
        {
            throw new IOException(Localise.format("License is not a mapping"), e);
        }
        catch (RuntimeException e)
        {
            // YAML, JSON and value errors all mean the text is not a licence.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Restores the built-in default terms, e.g. when an evaluation licence has expired.
     *
     * @return this licence
     */
    public License reset()
    {
        type = Type.FREE;
        instance = "";
        issued = null;
        expiry = new Date(NEVER);
        maxServers = 1;
        maxCalendars = Long.MAX_VALUE;
        maxJobs = Long.MAX_VALUE;
        maxExecutions = Long.MAX_VALUE;
        test = false;
        properties.clear();
        signature = null;
        return this;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * The server instance (a commit id) the licence is bound to, "" if none.
     */
    public String getInstance()
    {
        return instance;
    }

    /**
     * @return when the licence was issued, or null if unknown
     */
    public Date getIssued()
    {
        return issued;
    }

    /**
     * @return the expiry, Long.MAX_VALUE milliseconds for a licence that never expires
     */
    public Date getExpiry()
    {
        return expiry;
    }

    public boolean isExpired()
    {
        return new Date().after(expiry);
    }

    public int getMaxServers()
    {
        return maxServers;
    }

    public long getMaxCalendars()
    {
        return maxCalendars;
    }

    public long getMaxJobs()
    {
        return maxJobs;
    }

    public long getMaxExecutions()
    {
        return maxExecutions;
    }

    public boolean isTestLicense()
    {
        return test;
    }

    /**
     * A licensed feature, e.g. "commandJobs" gives "true" when command jobs are licensed.
     *
     * @return the value, or null if the feature is not set or the licence is not valid
     */
    public String getProperty(String name)
    {
        return isValid() ? properties.get(name) : null;
    }

    /**
     * True for a licence on the built-in default terms and without a signature.
     */
    public boolean isDefaultLicense()
    {
        return type == Type.FREE
            && instance.isEmpty()
            && expiry.getTime() == NEVER
            && maxServers == 1
            && maxCalendars == Long.MAX_VALUE
            && maxJobs == Long.MAX_VALUE
            && maxExecutions == Long.MAX_VALUE
            && !test
            && properties.isEmpty()
            && StringUtils.isNullOrEmpty(signature);
    }

    /**
     * Only the built-in default licence is valid, since no key is available to verify the signature
     * of any other. A licence read from a text is never valid.
     */
    public boolean isValid()
    {
        return !text && isDefaultLicense();
    }

    /**
     * @return why the licence is not valid, or null if it is valid
     */
    public String getReason()
    {
        if (isValid())
        {
            return null;
        }
        return StringUtils.isNullOrEmpty(signature)
            ? Localise.format("License is not signed")
            : Localise.format("License signature cannot be verified");
    }

    /**
     * A hash of the licence terms and signature, the same for equal licences.
     */
    public String getHash()
    {
        return StringUtils.hashString(toJSON().toString());
    }

    public TableFormatter toTable()
    {
        TableFormatter table = new TableFormatter();
        TimeZone timeZone = TimeZone.getDefault();

        table.addRow(Localise.format("Type"), StringUtils.capitalise(type.toString().toLowerCase()));
        if (!instance.isEmpty())
        {
            table.addRow(Localise.format("Instance"), instance);
        }
        if (issued != null)
        {
            table.addRow(Localise.format("Issued"), TimeUtils.formatDate(issued.getTime(), timeZone));
        }
        table.addRow(isExpired() ? Localise.format("Expired") : Localise.format("Expiry"),
                     expiry.getTime() == NEVER ? Localise.format("never")
                                               : TimeUtils.formatDate(expiry.getTime(), timeZone));
        table.addRow(Localise.format("Servers"), maxServers);
        table.addRow(Localise.format("Calendars"), toString(maxCalendars));
        table.addRow(Localise.format("Jobs"), toString(maxJobs));
        table.addRow(Localise.format("Executions"), Localise.format("%1$s/day", toString(maxExecutions)));
        if (test)
        {
            table.addRow(Localise.format("Test"), true);
        }
        if (!properties.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> property : properties.entrySet())
            {
                if (sb.length() > 0)
                {
                    sb.append('\n');
                }
                sb.append(property.getKey()).append(": ").append(property.getValue());
            }
            // The row name is matched by the web's licence window, so it is not localised.
            table.addRow("Properties", sb);
        }
        return table;
    }

    private static String toString(long maximum)
    {
        return maximum == Long.MAX_VALUE ? Localise.format("unlimited") : Long.toString(maximum);
    }

    //-------------------------------------------------------------------------
    // JSON

    @Override
    public JSONObject toJSON()
    {
        // Terms at their default are left out, and fromJSON restores them.
        JSONObject json = new JSONObject();
        json.put(JSON_TYPE, type.toString().toLowerCase());
        if (!instance.isEmpty())
        {
            json.put(JSON_INSTANCE, instance);
        }
        if (issued != null)
        {
            json.put(JSON_ISSUED, issued.getTime());
        }
        if (expiry.getTime() != NEVER)
        {
            json.put(JSON_EXPIRY, expiry.getTime());
        }
        if (maxServers != 1)
        {
            json.put(JSON_MAX_SERVERS, maxServers);
        }
        if (maxCalendars != Long.MAX_VALUE)
        {
            json.put(JSON_MAX_CALENDARS, maxCalendars);
        }
        if (maxJobs != Long.MAX_VALUE)
        {
            json.put(JSON_MAX_JOBS, maxJobs);
        }
        if (maxExecutions != Long.MAX_VALUE)
        {
            json.put(JSON_MAX_EXECUTIONS, maxExecutions);
        }
        if (test)
        {
            json.put(JSON_TEST, true);
        }
        if (!properties.isEmpty())
        {
            json.put(JSON_PROPERTIES, new JSONObject(properties));
        }
        if (!StringUtils.isNullOrEmpty(signature))
        {
            json.put(JSON_SIGNATURE, signature);
        }
        return json;
    }

    @Override
    public License fromJSON(JSONObject json)
        throws JSONException
    {
        reset();
        try
        {
            type = Type.valueOf(json.optString(JSON_TYPE, Type.FREE.toString()).toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TYPE, json.optString(JSON_TYPE)));
        }
        instance = json.optString(JSON_INSTANCE, "");
        if (json.has(JSON_ISSUED))
        {
            issued = new Date(json.getLong(JSON_ISSUED));
        }
        if (json.has(JSON_EXPIRY))
        {
            expiry = new Date(json.getLong(JSON_EXPIRY));
        }
        maxServers = json.optInt(JSON_MAX_SERVERS, 1);
        maxCalendars = json.optLong(JSON_MAX_CALENDARS, Long.MAX_VALUE);
        maxJobs = json.optLong(JSON_MAX_JOBS, Long.MAX_VALUE);
        maxExecutions = json.optLong(JSON_MAX_EXECUTIONS, Long.MAX_VALUE);
        test = json.optBoolean(JSON_TEST, false);
        JSONObject jsonProperties = json.optJSONObject(JSON_PROPERTIES);
        if (jsonProperties != null)
        {
            for (String name : jsonProperties.keySet())
            {
                // Values are kept as text, e.g. YAML's true becomes "true".
                properties.put(name, jsonProperties.get(name).toString());
            }
        }
        signature = json.optString(JSON_SIGNATURE, null);
        return this;
    }

    //-------------------------------------------------------------------------
    // Message

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoLicense.License.Builder toProto()
    {
        // Terms at their default are left unset; the proto defaults are the same.
        ProtoLicense.License.Builder builder = ProtoLicense.License.newBuilder();
        builder.setType(type.toProto());
        if (!instance.isEmpty())
        {
            builder.setInstance(instance);
        }
        if (issued != null)
        {
            builder.setIssued(issued.getTime());
        }
        if (expiry.getTime() != NEVER)
        {
            builder.setExpiry(expiry.getTime());
        }
        if (maxServers != 1)
        {
            builder.setMaxServers(maxServers);
        }
        if (maxCalendars != Long.MAX_VALUE)
        {
            builder.setMaxCalendars(maxCalendars);
        }
        if (maxJobs != Long.MAX_VALUE)
        {
            builder.setMaxJobs(maxJobs);
        }
        if (maxExecutions != Long.MAX_VALUE)
        {
            builder.setMaxExecutions(maxExecutions);
        }
        if (test)
        {
            builder.setTest(true);
        }
        for (Map.Entry<String, String> property : properties.entrySet())
        {
            builder.addProperties(ProtoLicense.License.Property.newBuilder()
                                  .setName(property.getKey())
                                  .setValue(property.getValue()));
        }
        if (!StringUtils.isNullOrEmpty(signature))
        {
            builder.setSignature(signature);
        }
        return builder;
    }

    @Override
    public License fromProto(byte[] message)
        throws InvalidProtocolBufferException
    {
        ProtoLicense.License proto = ProtoLicense.License.parseFrom(message);
        reset();
        type = Type.fromProto(proto.getType());
        instance = proto.getInstance();
        issued = proto.hasIssued() ? new Date(proto.getIssued()) : null;
        expiry = new Date(proto.getExpiry());
        maxServers = proto.getMaxServers();
        maxCalendars = proto.getMaxCalendars();
        maxJobs = proto.getMaxJobs();
        maxExecutions = proto.getMaxExecutions();
        test = proto.getTest();
        for (ProtoLicense.License.Property property : proto.getPropertiesList())
        {
            properties.put(property.getName(), property.getValue());
        }
        signature = proto.hasSignature() ? proto.getSignature() : null;
        return this;
    }
}
