package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.message.DateTime;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

/**
 * Runs once, at a local date and time in the job's time zone. Once that time has passed the
 * schedule has no fire time left.
 */
public class DateSchedule extends Schedule {
    /** The JSON key of the date and time, written as ISO text such as "2024-03-01T09:30" */
    public static final String JSON_DATE_TIME = "dateTime";

    private static final DateTimeFormatter definitionFormat = DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy");

    /** Local date and time, to the second */
    private LocalDateTime dateTime;

    protected DateSchedule() {
    }

    public DateSchedule(LocalDateTime dateTime) {
        this(null, Job.Action.START, dateTime);
    }

    /**
     * Fractions of a second are dropped, so the JSON and protobuf forms keep the whole value.
     */
    public DateSchedule(Job job, Job.Action action, LocalDateTime dateTime) {
        super(job, action);
        this.dateTime = dateTime.withNano(0);
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    @Override
    public Type getType() {
        return Type.DATE;
    }

    /**
     * For example "Once at 09:30:00 01/03/2024". The date and time are local to the job, so the
     * time zone is not used.
     */
    @Override
    public String getDefinition(TimeZone timeZone) {
        return Localise.format("Once at %s", dateTime.format(definitionFormat));
    }

    /**
     * The trigger starts at the date and time in the job's time zone. A time that falls in a
     * daylight saving gap moves forward by the length of the gap.
     */
    @Override
    protected Date getStartTime() {
        return TimeUtils.getDate(dateTime, getTimeZone());
    }

    @Override
    public ScheduleBuilder<?> getScheduleBuilder() {
        return SimpleScheduleBuilder.simpleSchedule();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put(JSON_DATE_TIME, dateTime.toString());
        return json;
    }

    @Override
    public DateSchedule fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);

        try {
            dateTime = LocalDateTime.parse(json.getString(JSON_DATE_TIME)).withNano(0);
        } catch (DateTimeParseException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_DATE_TIME, json.getString(JSON_DATE_TIME)));
        }

        return this;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto() {
        ProtoJob.Schedule.Builder baseBuilder = super.toProto();
        ProtoJob.DateSchedule.Builder builder = ProtoJob.DateSchedule.newBuilder();
        builder.setDateTime(new DateTime(dateTime).toProto());

        baseBuilder.setDateExt(builder);
        return baseBuilder;
    }

    @Override
    public DateSchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.DateSchedule proto = ProtoJob.Schedule.parseFrom(data).getDateExt();
        super.fromProto(data);

        dateTime = new DateTime(proto.getDateTime()).getDateTime();

        return this;
    }
}
