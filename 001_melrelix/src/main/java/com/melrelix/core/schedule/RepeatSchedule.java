package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.Period;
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
import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.ScheduleBuilder;
import org.quartz.TriggerBuilder;

/**
 * Runs every period. With an epoch, the runs fall at the epoch plus whole periods, the epoch being
 * a local date and time in the job's time zone; without one they start when the schedule is
 * scheduled. Days and longer periods are calendar periods, counted as Quartz's calendar interval
 * trigger counts them: a daily run keeps its local time across daylight saving changes, and months
 * are added one at a time, so a run on the 31st moves to the last day of a shorter month and stays
 * on that day of the month afterwards.
 */
public class RepeatSchedule extends Schedule {
    public static final String JSON_PERIOD = "period";
    public static final String JSON_EPOCH = "epoch";

    private static final DateTimeFormatter definitionFormat = DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy");

    private Period period;
    /** Local date and time to the second, or null */
    private LocalDateTime epoch = null;

    protected RepeatSchedule() {
    }

    public RepeatSchedule(Period period) {
        this(null, Job.Action.START, period, null);
    }

    public RepeatSchedule(Period period, LocalDateTime epoch) {
        this(null, Job.Action.START, period, epoch);
    }

    /**
     * Fractions of a second of the epoch are dropped, so the JSON and protobuf forms keep the
     * whole value.
     */
    public RepeatSchedule(Job job, Job.Action action, Period period, LocalDateTime epoch) {
        super(job, action);
        this.period = period;
        this.epoch = epoch != null ? epoch.withNano(0) : null;
    }

    public Period getPeriod() {
        return period;
    }

    public LocalDateTime getEpoch() {
        return epoch;
    }

    @Override
    public Type getType() {
        return Type.REPEAT;
    }

    /**
     * For example "Every 2 hours" or "Every day from 09:30:00 01/03/2024".
     */
    @Override
    public String getDefinition(TimeZone timeZone) {
        if (epoch != null) {
            return Localise.format("Every %1$s from %2$s", period.toString(), epoch.format(definitionFormat));
        }
        return Localise.format("Every %s", period.toString());
    }

    /**
     * Without an epoch, the time the trigger is built. With one, the first run at or after that
     * time, counted from the epoch by the trigger's own arithmetic, so that later runs keep
     * falling where they would had the trigger started at the epoch.
     */
    @Override
    protected Date getStartTime() {
        Date now = super.getStartTime();
        if (epoch == null) {
            return now;
        }

        Date start = TimeUtils.getDate(epoch, getTimeZone());
        if (!start.before(now)) {
            return start;
        }
        return TriggerBuilder.newTrigger()
                .withSchedule(getScheduleBuilder())
                .startAt(start)
                .build()
                .getFireTimeAfter(new Date(now.getTime() - 1));
    }

    /**
     * The period units match Quartz's interval units by name.
     */
    @Override
    public ScheduleBuilder<?> getScheduleBuilder() {
        return CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
                .withInterval(period.getValue(), IntervalUnit.valueOf(period.getUnit().name()))
                .inTimeZone(getTimeZone())
                .preserveHourOfDayAcrossDaylightSavings(true);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put(JSON_PERIOD, period.toString(true));
        if (epoch != null) {
            json.put(JSON_EPOCH, epoch.toString());
        }
        return json;
    }

    @Override
    public RepeatSchedule fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);

        try {
            period = new Period(json.getString(JSON_PERIOD));
        } catch (IllegalArgumentException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_PERIOD, json.getString(JSON_PERIOD)));
        }

        try {
            epoch = json.has(JSON_EPOCH) ? LocalDateTime.parse(json.getString(JSON_EPOCH)).withNano(0) : null;
        } catch (DateTimeParseException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_EPOCH, json.getString(JSON_EPOCH)));
        }

        return this;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto() {
        ProtoJob.Schedule.Builder baseBuilder = super.toProto();
        ProtoJob.RepeatSchedule.Builder builder = ProtoJob.RepeatSchedule.newBuilder();
        builder.setPeriod(period.toProto());
        if (epoch != null) {
            builder.setEpoch(new DateTime(epoch).toProto());
        }

        baseBuilder.setRepeatExt(builder);
        return baseBuilder;
    }

    @Override
    public RepeatSchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.RepeatSchedule proto = ProtoJob.Schedule.parseFrom(data).getRepeatExt();
        super.fromProto(data);

        period = new Period().fromProto(proto.getPeriod().toByteArray());
        epoch = proto.hasEpoch() ? new DateTime(proto.getEpoch()).getDateTime() : null;

        return this;
    }
}
