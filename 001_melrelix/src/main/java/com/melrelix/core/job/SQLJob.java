/*
 * Holds the JDBC URL and the SQL lines of a job that an agent runs, and moves them between the
 * job's constructors, variable expansion, diffs, JSON and protobuf. The constructors fill the two
 * fields from another SQLJob or from template defaults. expand substitutes variables into both
 * fields before a run. toJSON/fromJSON and toProto/fromProto write and read the same fields, with
 * each reader replacing whatever the job held before. canEnableReason refuses a job that lacks
 * either field.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs SQL lines through JDBC on an agent. The PARAMETER properties are the connection
 * properties given to the driver with the JDBC URL.
 */
public class SQLJob extends AgentJob {
    /**
     * One shared list, returned as is by getPropertyTypes, so every SQLJob reports the same two
     * property types.
     */
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.PARAMETER,
                                                                               Property.Type.VARIABLE);

    public static final String JSON_URL = "url";
    public static final String JSON_SQL = "sql";

    /**
     * SQL jobs have no host of their own, so they go to the agent that runs URL jobs. Read once
     * when the class loads.
     */
    private static String hostName = Configs.get("MELRELIX_AGENT_HOST_NAME_URL", Program.getOs());

    /**
     * JDBC URL, e.g. "jdbc:postgresql://host/database".
     */
    private URI url = null;
    /**
     * Never null: every writer clears and refills this list rather than replacing it, so a list
     * obtained from getSQL sees later changes.
     */
    private List<String> sql = new ArrayList<>();

    /**
     * ATTENTION - Only used by message framework
     */
    public SQLJob() {
        // Every constructor calls init, so each SQLJob offers the START and KILL actions.
        init();
    }

    /**
     * Only url and SQL carry over from another SQLJob.
     */
    public SQLJob(Job job) {
        super(job);

        init();
        // Any other kind of job leaves url null and sql empty, so canEnableReason then reports
        // that the job has no URL.
        if (job instanceof SQLJob) {
            SQLJob j = (SQLJob) job;
            url = j.url;
            sql.addAll(j.sql);
        }
    }

    public SQLJob(Name name) {
        this(name, null);
    }

    /**
     * The "url" and "sql" template values are taken unexpanded; the SQL template is split into
     * lines.
     */
    public SQLJob(Name name, PropertyDefaults defaults) {
        super(name, defaults);
        init();

        if (defaults != null) {
            String s = defaults.getTemplateValue(JSON_URL, false);
            if (!StringUtils.isNullOrEmpty(s)) {
                try {
                    url = new URI(s);
                } catch (URISyntaxException e) {
                    // The bad URL is only logged, so construction still succeeds, with url left
                    // null.
                    Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_URL, s, e.getMessage());
                }
            }
            s = defaults.getTemplateValue(JSON_SQL, false);
            if (!StringUtils.isNullOrEmpty(s)) {
                // A template value of "SELECT 1\nSELECT 2" gives two lines. A carriage return
                // before a newline stays at the end of its line, and trailing empty lines are
                // dropped by String.split.
                Collections.addAll(sql, s.split("\\n"));
            }
        }
    }

    private void init() {
        addAction(Action.START);
        addAction(Action.KILL);
    }

    @Override
    public Type getType() {
        return Type.SQL;
    }

    @Override
    public Property.Type getDefaultPropertyType() {
        return Property.Type.PARAMETER;
    }

    @Override
    public List<Property.Type> getPropertyTypes() {
        return propertyTypes;
    }

    @Override
    public boolean isEchoJob() {
        return url != null && NetUtils.isEchoHost(url);
    }

    @Override
    public String canEnableReason() {
        // The checks run in order (URL, then SQL, then the base class), and the first failing
        // reason is returned.
        if (url == null) {
            return Localise.format("Job has no URL");
        }
        if (sql.isEmpty()) {
            return Localise.format("Job has no SQL");
        }
        return super.canEnableReason();
    }

    @Override
    public String getHostName() {
        // The same static host for every SQL job, whatever host the URL names.
        return hostName;
    }

    public URI getURL() {
        return url;
    }

    public SQLJob setURL(URI url) {
        this.url = url;
        return this;
    }

    public List<String> getSQL() {
        // This is the live list, so edits made through it change the job itself.
        return sql;
    }

    /**
     * The lines are copied.
     */
    public SQLJob setSQL(List<String> lines) {
        sql.clear();
        sql.addAll(lines);
        return this;
    }

    /**
     * The URL is expanded as text and parsed again; if the result is not a URI the unexpanded URL
     * is kept and the error logged. Each SQL line is expanded.
     */
    @Override
    protected Job expand(VariableFormatter formatter) {
        super.expand(formatter);

        if (url != null) {
            try {
                url = new URI(formatter.expand(url.toString()));
            } catch (URISyntaxException e) {
                Localise.logError(logger, "Could not expand %1$s - %2$s", url.toString(), e.getMessage());
            }
        }

        // Each line is expanded in place, so the number of lines stays the same.
        sql.replaceAll(formatter::expand);

        return this;
    }

    @Override
    public JSONObject diff(Job that, boolean showSecrets) {
        JSONObject diffs = super.diff(that, showSecrets);

        if (that instanceof SQLJob) {
            SQLJob sThat = (SQLJob) that;

            JSONArray diff = Diff.diff(url, sThat.url);
            if (diff.length() > 0) {
                diffs.put(JSON_URL, diff);
            }

            // The SQL is compared as one ordered list, and any change records both full lists as
            // [this, that].
            if (!sql.equals(sThat.sql)) {
                diff = new JSONArray();
                diff.put(JSON.array(sql));
                diff.put(JSON.array(sThat.sql));
                diffs.put(JSON_SQL, diff);
            }
        }

        return diffs;
    }

    @Override
    public JSONObject toJSON(boolean showSecrets) {
        JSONObject json = super.toJSON(showSecrets);

        if (url != null) {
            json.put(JSON_URL, url.toString());
        }
        // With no lines the key is left out, and fromJSON reads a missing key back as an empty
        // list, so the round trip holds.
        if (!sql.isEmpty()) {
            JSONArray array = new JSONArray();
            for (String line : sql) {
                array.put(line);
            }
            json.put(JSON_SQL, array);
        }

        return json;
    }

    /**
     * A missing url or sql key clears that field.
     */
    @Override
    public SQLJob fromJSON(JSONObject json) {
        super.fromJSON(json);

        if (json.has(JSON_URL)) {
            try {
                url = new URI(json.getString(JSON_URL));
            } catch (URISyntaxException e) {
                // Unlike the constructor and fromProto, a bad URL here fails the whole read
                // instead of being logged.
                throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_URL,
                                                        json.get(JSON_URL).toString(), e.getMessage()));
            }
        } else {
            url = null;
        }

        sql.clear();
        JSONArray array = json.optJSONArray(JSON_SQL);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getString throws a JSONException if an element is not a string.
                sql.add(array.getString(i));
            }
        }

        return this;
    }

    /**
     * A summary attaches an empty SQL extension.
     */
    @Override
    public ProtoJob.Job.Builder toProto(boolean summary) {
        ProtoJob.Job.Builder baseBuilder = super.toProto(summary);

        ProtoJob.SQLJob.Builder builder = ProtoJob.SQLJob.newBuilder();
        // A summary leaves both the URL and the SQL out of the extension.
        if (!summary) {
            if (url != null) {
                builder.setUrl(url.toString());
            }
            builder.addAllSql(sql);
        }

        baseBuilder.setSqlExt(builder);
        return baseBuilder;
    }

    @Override
    public SQLJob fromProto(byte[] data) throws InvalidProtocolBufferException {
        // The extension and the base fields are parsed from the same bytes, so the base fromProto
        // reads the same message again.
        ProtoJob.SQLJob proto = ProtoJob.Job.parseFrom(data).getSqlExt();
        super.fromProto(data);

        // The URL is reset first, so a missing or unparseable URL leaves it null rather than
        // keeping the previous value.
        url = null;
        if (proto.hasUrl()) {
            try {
                url = new URI(proto.getUrl());
            } catch (URISyntaxException e) {
                Localise.logError(logger, "Could not parse - %1$s - %2$s", proto.getUrl(), e.getMessage());
            }
        }

        sql.clear();
        sql.addAll(proto.getSqlList());

        return this;
    }
}
