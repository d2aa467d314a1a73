package com.melrelix.core.job;

import com.melrelix.core.Diff;
import com.melrelix.core.EnumMap;
import com.melrelix.core.FileUtils;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.proto.ProtoJob;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.HazelcastInstance;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

/**
 * Abstract base of every job type. A job has a name, description, mode, time zone, optional
 * calendar and output, properties, schedules, conditions and the actions it supports. Each type
 * adds its own fields, written to JSON under its own keys and to protobuf in its *_ext message.
 * <p>
 * Jobs are scheduled through Quartz under getKey(); every trigger fires the do-nothing QuartzJob,
 * and the scheduler's job listener executes the job.
 */
public abstract class Job implements Comparable<Job>, NamedMessage<Job>, JSON<Job> {
    protected static final Logger logger = LogUtils.getLogger(Job.class);

    private static final String MESSAGE_TAG = "job";

    public static final String JSON_NAME = "name";
    public static final String JSON_TYPE = "type";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_MODE = "mode";
    public static final String JSON_TIME_ZONE = "timeZone";
    public static final String JSON_CALENDAR = "calendar";
    public static final String JSON_OUTPUT = "output";
    public static final String JSON_PROPERTIES = "properties";
    public static final String JSON_SCHEDULES = "schedules";
    public static final String JSON_CONDITIONS = "conditions";

    /**
     * What a job is asked to do. START is the default, so it is left out of JSON and protobuf
     * forms of schedules and commands.
     */
    public static enum Action {
        START,
        KILL,
        STOP,
        PROBE;

        /**
         * Matched by name. The protobuf numbers are stored, so they must not change.
         */
        private static final EnumMap<Action, ProtoJob.Job.Action> actionMap =
                new EnumMap<>(Action.class, ProtoJob.Job.Action.class);

        public static Action fromProto(ProtoJob.Job.Action action) {
            return actionMap.getA(action);
        }

        public ProtoJob.Job.Action toProto() {
            return actionMap.getB(this);
        }
    }

    /**
     * Declaration order matters: a group's :job-mode overrides a job's mode only when it is
     * declared later (see JobMode), so BYPASS wins over DISABLED, which wins over ENABLED.
     */
    public static enum Mode {
        ENABLED(Localise.format("Enabled")),
        DISABLED(Localise.format("Disabled")),
        BYPASS(Localise.format("Bypass"));

        private final String label;

        private static final EnumMap<Mode, ProtoJob.Job.Mode> modeMap =
                new EnumMap<>(Mode.class, ProtoJob.Job.Mode.class);

        Mode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public static Mode fromProto(ProtoJob.Job.Mode mode) {
            return modeMap.getA(mode);
        }

        public ProtoJob.Job.Mode toProto() {
            return modeMap.getB(this);
        }
    }

    /**
     * Job types. Internal types are created by the server itself; they are not licensed, counted
     * or offered to users.
     */
    public static enum Type {
        COMMAND(Localise.format("Command"), false),
        CONTAINER(Localise.format("Container"), false),
        CUSTOM(Localise.format("Custom"), false),
        MAIL(Localise.format("Mail"), false),
        SQL(Localise.format("SQL"), false),
        TRIGGER(Localise.format("Trigger"), false),
        URL(Localise.format("URL"), false),
        CALENDAR_UPDATE(Localise.format("Calendar update"), true);

        private final String label;
        private final boolean internal;

        private static final EnumMap<Type, ProtoJob.Job.Type> typeMap =
                new EnumMap<>(Type.class, ProtoJob.Job.Type.class);

        Type(String label, boolean internal) {
            this.label = label;
            this.internal = internal;
        }

        public String getLabel() {
            return label;
        }

        public boolean isInternal() {
            return internal;
        }

        public static Type fromProto(ProtoJob.Job.Type type) {
            return typeMap.getA(type);
        }

        public ProtoJob.Job.Type toProto() {
            return typeMap.getB(this);
        }
    }

    /**
     * The Quartz job behind every trigger of a job. It does nothing itself: the job listener of
     * the scheduler is told of each fire and executes the job.
     */
    public static class QuartzJob implements org.quartz.Job {
        @Override
        public void execute(JobExecutionContext context) {
        }
    }

    /**
     * Set once per process by the server (JobManager). Used to send statuses and, by agent jobs,
     * to reach the agent queues. Null in processes that only read or edit jobs.
     */
    protected static HazelcastInstance hazelcast = null;

    private Name name = null;
    private String description = "";
    private Mode mode = Mode.ENABLED;
    private TimeZone timeZone = TimeZone.getDefault();
    private Name calendar = null;
    private URL output = null;

    /**
     * Keyed by property name, so a name appears once and the order is stable.
     */
    private Map<String, Property> properties = new TreeMap<>();

    /**
     * Each schedule refers back to this job, through which it reads the name, time zone and
     * calendar when its trigger is built.
     */
    private List<Schedule> schedules = new ArrayList<>();
    private List<Condition> conditions = new ArrayList<>();
    private Set<Action> actions = EnumSet.noneOf(Action.class);

    /**
     * ATTENTION - Only used by message framework and subclasses
     */
    protected Job() {
    }

    /**
     * Copies the base fields of job. Properties, schedules and conditions are copied, not shared.
     */
    protected Job(Job job) {
        this.name = job.name;
        this.description = job.description;
        this.mode = job.mode;
        this.timeZone = job.timeZone;
        this.calendar = job.calendar;
        this.output = job.output;

        for (Property property : job.properties.values()) {
            setProperty(new Property(property));
        }

        MessageSerializer serializer = new MessageSerializer();
        for (Schedule schedule : job.schedules) {
            addSchedule((Schedule) serializer.duplicate(schedule));
        }
        for (Condition condition : job.conditions) {
            addCondition((Condition) serializer.duplicate(condition));
        }

        actions.addAll(job.actions);
    }

    protected Job(Name name) {
        this(name, null);
    }

    /**
     * With defaults, a new job takes their time zone, and the "description" and "output" template
     * values. The output is kept unexpanded, so its variables are expanded when the job runs.
     */
    protected Job(Name name, PropertyDefaults defaults) {
        this.name = name;

        if (defaults != null) {
            timeZone = defaults.getTimeZone();
            description = defaults.getTemplateValue(JSON_DESCRIPTION, "");

            String s = defaults.getTemplateValue(JSON_OUTPUT, false);
            if (!StringUtils.isNullOrEmpty(s)) {
                try {
                    output = new URL(s);
                } catch (MalformedURLException e) {
                    Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_OUTPUT, s, e.getMessage());
                }
            }
        }
    }

    public static void setHazelcast(HazelcastInstance hazelcast) {
        Job.hazelcast = hazelcast;
    }

    // ----------------------------------------------------
    // Type specific
    // ----------------------------------------------------

    abstract public Type getType();

    /**
     * True for jobs that only simulate their work (e.g. hosts in the example.com domain).
     */
    abstract public boolean isEchoJob();

    /**
     * The type a DEFAULT property takes in this job.
     */
    abstract public Property.Type getDefaultPropertyType();

    /**
     * The property types this job uses, in loading order.
     */
    abstract public List<Property.Type> getPropertyTypes();

    /**
     * Runs an action of the job, reporting progress through setStatus.
     *
     * @param action         the action
     * @param startTimestamp the start time of the run, which identifies it
     * @param parent         the status of the job that triggered this run, or null
     */
    abstract public void execute(Action action, long startTimestamp, Status parent);

    /**
     * The property types that a job of the given type uses.
     */
    public static List<Property.Type> getPropertyTypes(Type type) {
        return newJob(type).getPropertyTypes();
    }

    /**
     * An empty job of the given type, to be filled by fromProto or fromJSON.
     */
    private static Job newJob(Type type) {
        switch (type) {
            case CALENDAR_UPDATE:
                return new CalendarUpdateJob();
            case CONTAINER:
                return new ContainerJob();
            case CUSTOM:
                return new CustomJob();
            case MAIL:
                return new MailJob();
            case SQL:
                return new SQLJob();
            case TRIGGER:
                return new TriggerJob();
            case URL:
                return new URLJob();
            case COMMAND:
            default:
                return new CommandJob();
        }
    }

    /**
     * Returns null when the job can be enabled, otherwise the reason it cannot. Subclasses check
     * their own fields and then defer to this.
     */
    public String canEnableReason() {
        return null;
    }

    public boolean canEnable() {
        return canEnableReason() == null;
    }

    // ----------------------------------------------------
    // Fields
    // ----------------------------------------------------

    @Override
    public Name getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Job setDescription(String description) {
        this.description = description;
        return this;
    }

    public Mode getMode() {
        return mode;
    }

    public Job setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public boolean isEnabled() {
        return mode == Mode.ENABLED;
    }

    public boolean isDisabled() {
        return mode == Mode.DISABLED;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Job setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public Name getCalendar() {
        return calendar;
    }

    public boolean hasCalendar() {
        return calendar != null;
    }

    public Job setCalendar(Name calendar) {
        this.calendar = calendar;
        return this;
    }

    /**
     * The output set on the job, or null. A job expanded for a run always has one (see
     * expand).
     */
    public URL getOutput() {
        return output;
    }

    public boolean hasOutput() {
        return output != null;
    }

    public Job setOutput(URL output) {
        this.output = output;
        return this;
    }

    /**
     * The output used when the job sets none: "melrelix.<encoded name>.log" in the temporary
     * directory of the host running the job.
     */
    public URL getDefaultOutput() {
        File file = new File(FileUtils.temporaryDirectory,
                             String.format("melrelix.%s.log", VariableFormatter.formatName(name, false, true)));
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            Localise.logError(logger, "Invalid default output %1$s - %2$s", file, e.getMessage());
            return null;
        }
    }

    // Properties

    public Collection<Property> getProperties() {
        return properties.values();
    }

    /**
     * The properties of one type, where a DEFAULT property counts as the job's default type.
     */
    public List<Property> getProperties(Property.Type type) {
        Property.Type defaultType = getDefaultPropertyType();
        List<Property> list = new ArrayList<>();
        for (Property property : properties.values()) {
            if (property.getType(defaultType) == type) {
                list.add(property);
            }
        }
        return list;
    }

    public Property getProperty(String name) {
        return properties.get(name);
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    /**
     * Replaces any property with the same name.
     */
    public Job setProperty(Property property) {
        properties.put(property.getName(), property);
        return this;
    }

    public Job setProperties(Collection<Property> properties) {
        clearProperties();
        for (Property property : properties) {
            setProperty(property);
        }
        return this;
    }

    public Job clearProperties() {
        properties.clear();
        return this;
    }

    /**
     * Adds copies of the inherited (group) properties whose names the job does not set itself.
     * UNSET and TEMPLATE properties are left out: the first only hide inherited values, the
     * second only fill in new jobs.
     */
    public Job setDefaultProperties(Collection<Property> defaults) {
        for (Property property : defaults) {
            if (property.getType() != Property.Type.UNSET && property.getType() != Property.Type.TEMPLATE
                && !hasProperty(property.getName())) {
                setProperty(new Property(property));
            }
        }
        return this;
    }

    // Schedules

    public Collection<Schedule> getSchedules() {
        return schedules;
    }

    public boolean hasSchedule() {
        return !schedules.isEmpty();
    }

    /**
     * The schedule is attached to this job. A schedule equal to one already present is ignored.
     */
    public Job addSchedule(Schedule schedule) {
        schedule.setJob(this);
        if (!schedules.contains(schedule)) {
            schedules.add(schedule);
        }
        return this;
    }

    public Job addSchedules(Collection<Schedule> schedules) {
        for (Schedule schedule : schedules) {
            addSchedule(schedule);
        }
        return this;
    }

    // Conditions

    public Collection<Condition> getConditions() {
        return conditions;
    }

    public boolean hasCondition() {
        return !conditions.isEmpty();
    }

    /**
     * A condition identical to one already present is ignored.
     */
    public Job addCondition(Condition condition) {
        for (Condition c : conditions) {
            if (c.identical(condition)) {
                return this;
            }
        }
        conditions.add(condition);
        return this;
    }

    public Job addConditions(Collection<Condition> conditions) {
        for (Condition condition : conditions) {
            addCondition(condition);
        }
        return this;
    }

    // Actions

    public boolean isAction(Action action) {
        return actions.contains(action);
    }

    public Job addAction(Action action) {
        actions.add(action);
        return this;
    }

    public Job removeAction(Action action) {
        actions.remove(action);
        return this;
    }

    // ----------------------------------------------------
    // Quartz
    // ----------------------------------------------------

    public JobKey getKey() {
        return getKey(name);
    }

    /**
     * The Quartz key of a job name: the simple name within the group name, which keeps its
     * trailing "/" so that Name(JobKey) can rebuild the name.
     */
    public static JobKey getKey(Name name) {
        return new JobKey(name.getName(), name.getGroupName());
    }

    public JobDetail getDetails() {
        return JobBuilder.newJob(QuartzJob.class).withIdentity(getKey()).withDescription(description).build();
    }

    // ----------------------------------------------------
    // Running
    // ----------------------------------------------------

    /**
     * Sends a status of this job to the server's status queue. Without hazelcast the status is
     * only logged.
     */
    protected void setStatus(Status status) {
        if (hazelcast != null) {
            Hazelcast.getJobStatusQueue(hazelcast).add(status);
        } else {
            Localise.logError(logger, "Hazelcast not configured, status not sent - %s", status);
        }
    }

    /**
     * A copy of the job with its variables expanded for a run starting at startTimestamp.
     *
     * @param startTimestamp the start time of the run
     * @param trigger        the status of the job that triggered the run, or null
     */
    public Job expand(long startTimestamp, Status trigger) {
        Job job = (Job) new MessageSerializer().duplicate(this);
        return job.expand(new VariableFormatter(job, trigger, startTimestamp));
    }

    /**
     * Expands the property values and the output in place. A job without output gets the default
     * output, so an expanded job always has one. Subclasses expand their own fields after calling
     * this.
     */
    protected Job expand(VariableFormatter formatter) {
        for (Property property : properties.values()) {
            property.setValue(formatter.expand(property.getValue()));
        }

        if (output != null) {
            try {
                output = new URL(formatter.expand(output.toString()));
            } catch (MalformedURLException e) {
                Localise.logError(logger, "Could not expand %1$s - %2$s", output.toString(), e.getMessage());
            }
        } else {
            output = getDefaultOutput();
        }

        return this;
    }

    // ----------------------------------------------------
    // Comparison
    // ----------------------------------------------------

    /**
     * Jobs are ordered by name.
     */
    @Override
    public int compareTo(Job that) {
        return name.compareTo(that.name);
    }

    /**
     * True when that job is of the same type and diff finds no difference.
     */
    public boolean isDuplicate(Job that) {
        return that != null && diff(that, true).length() == 0;
    }

    /**
     * The fields that differ from that job, each as [this value, that value]. Secret property
     * values are hidden unless showSecrets is set.
     */
    public JSONObject diff(Job that, boolean showSecrets) {
        JSONObject diffs = new JSONObject();

        putDiff(diffs, JSON_NAME, Diff.diff(name, that.name));
        putDiff(diffs, JSON_TYPE, Diff.diff(getType(), that.getType()));
        putDiff(diffs, JSON_DESCRIPTION, Diff.diff(description, that.description));
        putDiff(diffs, JSON_MODE, Diff.diff(mode, that.mode));
        putDiff(diffs, JSON_TIME_ZONE, Diff.diff(timeZone.getID(), that.timeZone.getID()));
        putDiff(diffs, JSON_CALENDAR, Diff.diff(calendar, that.calendar));
        // URLs are compared as text; URL.equals would resolve the host names.
        putDiff(diffs, JSON_OUTPUT, Diff.diff(output != null ? output.toString() : null,
                                              that.output != null ? that.output.toString() : null));

        List<String> before = new ArrayList<>();
        List<String> after = new ArrayList<>();
        for (Property property : properties.values()) {
            before.add(property.toString(showSecrets));
        }
        for (Property property : that.properties.values()) {
            after.add(property.toString(showSecrets));
        }
        putDiff(diffs, JSON_PROPERTIES, diffList(before, after));

        putDiff(diffs, JSON_SCHEDULES, diffList(toStrings(schedules), toStrings(that.schedules)));
        putDiff(diffs, JSON_CONDITIONS, diffList(toStrings(conditions), toStrings(that.conditions)));

        return diffs;
    }

    private static void putDiff(JSONObject diffs, String key, JSONArray diff) {
        if (diff.length() > 0) {
            diffs.put(key, diff);
        }
    }

    private static List<String> toStrings(Collection<?> values) {
        List<String> list = new ArrayList<>();
        for (Object value : values) {
            list.add(value.toString());
        }
        return list;
    }

    /**
     * Empty when the lists are equal, otherwise [before, after] as arrays.
     */
    private static JSONArray diffList(List<String> before, List<String> after) {
        JSONArray diff = new JSONArray();
        if (!before.equals(after)) {
            diff.put(JSON.array(before));
            diff.put(JSON.array(after));
        }
        return diff;
    }

    // ----------------------------------------------------
    // JSON
    // ----------------------------------------------------

    @Override
    public JSONObject toJSON() {
        return toJSON(false);
    }

    /**
     * An empty description and a missing calendar or output are left out, as are empty lists.
     * Secret property values are hidden unless showSecrets is set.
     */
    public JSONObject toJSON(boolean showSecrets) {
        JSONObject json = new JSONObject();

        json.put(JSON_NAME, name.toString());
        json.put(JSON_TYPE, getType().toString());
        if (!StringUtils.isNullOrEmpty(description)) {
            json.put(JSON_DESCRIPTION, description);
        }
        json.put(JSON_MODE, mode.toString());
        json.put(JSON_TIME_ZONE, timeZone.getID());
        if (calendar != null) {
            json.put(JSON_CALENDAR, calendar.toString());
        }
        if (output != null) {
            json.put(JSON_OUTPUT, output.toString());
        }

        if (!properties.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Property property : properties.values()) {
                array.put(property.toJSON(showSecrets));
            }
            json.put(JSON_PROPERTIES, array);
        }

        if (!schedules.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Schedule schedule : schedules) {
                array.put(schedule.toJSON());
            }
            json.put(JSON_SCHEDULES, array);
        }

        if (!conditions.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Condition condition : conditions) {
                array.put(condition.toJSON());
            }
            json.put(JSON_CONDITIONS, array);
        }

        return json;
    }

    /**
     * The "type" key is not read: the class decides the type. A missing mode keeps the current
     * one, a missing time zone gives the default one, and missing lists become empty.
     */
    @Override
    public Job fromJSON(JSONObject json) {
        try {
            name = new Name(json.getString(JSON_NAME));
        } catch (URISyntaxException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_NAME, json.get(JSON_NAME).toString(),
                                                    e.getMessage()));
        }

        description = json.optString(JSON_DESCRIPTION);

        if (json.has(JSON_MODE)) {
            try {
                mode = Mode.valueOf(json.getString(JSON_MODE).toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_MODE, json.get(JSON_MODE).toString()));
            }
        }

        timeZone = TimeUtils.getTimeZone(json.optString(JSON_TIME_ZONE));
        if (timeZone == null) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TIME_ZONE, json.get(JSON_TIME_ZONE).toString()));
        }

        if (json.has(JSON_CALENDAR)) {
            try {
                calendar = new Name(json.getString(JSON_CALENDAR));
            } catch (URISyntaxException e) {
                throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_CALENDAR,
                                                        json.get(JSON_CALENDAR).toString(), e.getMessage()));
            }
        } else {
            calendar = null;
        }

        if (json.has(JSON_OUTPUT)) {
            try {
                output = new URL(json.getString(JSON_OUTPUT));
            } catch (MalformedURLException e) {
                throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_OUTPUT,
                                                        json.get(JSON_OUTPUT).toString(), e.getMessage()));
            }
        } else {
            output = null;
        }

        properties.clear();
        JSONArray array = json.optJSONArray(JSON_PROPERTIES);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                setProperty(new Property().fromJSON(array.getJSONObject(i)));
            }
        }

        schedules.clear();
        array = json.optJSONArray(JSON_SCHEDULES);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                addSchedule(Schedule.parseFromJSON(array.getJSONObject(i), timeZone));
            }
        }

        conditions.clear();
        array = json.optJSONArray(JSON_CONDITIONS);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                addCondition(new Condition().fromJSON(array.getJSONObject(i)));
            }
        }

        return this;
    }

    // ----------------------------------------------------
    // Message
    // ----------------------------------------------------

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Job.Builder toProto() {
        return toProto(false);
    }

    /**
     * A summary carries only the name, type, mode, description and actions; subclasses then add
     * an empty extension.
     */
    public ProtoJob.Job.Builder toProto(boolean summary) {
        ProtoJob.Job.Builder builder = ProtoJob.Job.newBuilder();

        builder.setName(name.toProto());
        builder.setType(getType().toProto());
        builder.setMode(mode.toProto());
        if (!StringUtils.isNullOrEmpty(description)) {
            builder.setDescription(description);
        }
        for (Action action : actions) {
            builder.addActions(action.toProto());
        }

        if (!summary) {
            builder.setTimeZone(timeZone.getID());
            if (calendar != null) {
                builder.setCalendar(calendar.toProto());
            }
            if (output != null) {
                builder.setOutput(output.toString());
            }
            for (Property property : properties.values()) {
                builder.addProperties(property.toProto());
            }
            for (Schedule schedule : schedules) {
                builder.addSchedules(schedule.toProto());
            }
            for (Condition condition : conditions) {
                builder.addConditions(condition.toProto());
            }
        }

        return builder;
    }

    /**
     * Reads the base fields. Absent fields take their defaults, and the actions are replaced by
     * those in the message.
     */
    @Override
    public Job fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.Job proto = ProtoJob.Job.parseFrom(data);

        name = new Name(proto.getName());
        mode = Mode.fromProto(proto.getMode());
        description = proto.getDescription();
        timeZone = proto.hasTimeZone() ? TimeZone.getTimeZone(proto.getTimeZone()) : TimeZone.getDefault();
        calendar = proto.hasCalendar() ? new Name(proto.getCalendar()) : null;

        output = null;
        if (proto.hasOutput()) {
            try {
                output = new URL(proto.getOutput());
            } catch (MalformedURLException e) {
                Localise.logError(logger, "Could not parse - %1$s - %2$s", proto.getOutput(), e.getMessage());
            }
        }

        actions.clear();
        for (ProtoJob.Job.Action action : proto.getActionsList()) {
            actions.add(Action.fromProto(action));
        }

        properties.clear();
        for (ProtoProperty.Property property : proto.getPropertiesList()) {
            setProperty(new Property().fromProto(property.toByteArray()));
        }

        schedules.clear();
        for (ProtoJob.Schedule schedule : proto.getSchedulesList()) {
            // Unsupported schedule types are logged by parseFromProto and skipped.
            Schedule s = Schedule.parseFromProto(schedule.toByteArray());
            if (s != null) {
                addSchedule(s);
            }
        }

        conditions.clear();
        for (ProtoJob.Condition condition : proto.getConditionsList()) {
            addCondition(new Condition().fromProto(condition.toByteArray()));
        }

        return this;
    }

    /**
     * Builds a job of the type given in the message and reads it.
     */
    public static Job parseFromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.Job proto = ProtoJob.Job.parseFrom(data);
        return newJob(Type.fromProto(proto.getType())).fromProto(data);
    }
}
