package com.melrelix.core.schedule;

import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.NumberUtils;
import com.melrelix.core.Time;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.ParseException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

/**
 * Runs once a month at a time of day, on a day given by a day and a position:
 * <ul>
 * <li>DAILY: the position-th day of the month, or with last the position-th last day. Months
 * without that day are skipped.
 * <li>WEEKDAY: the weekday (Monday to Friday) nearest the position-th day, within the month, so
 * position 1 is the first weekday; with last, the last weekday of the month.
 * <li>a day of the week: its position-th occurrence (1 to 5; months without a 5th are skipped), or
 * with last its last occurrence.
 * </ul>
 * Like DailySchedule it is driven by a Quartz cron expression, built by init.
 */
public class MonthlySchedule extends Schedule {
    public static final String JSON_TIME = "time";
    public static final String JSON_DAY = "day";
    public static final String JSON_POSITION = "position";
    public static final String JSON_LAST = "last";

    private Time time;
    private Day day = Day.DAILY;
    /** From 1; counted back from the end of the month when last is set */
    private int position = 1;
    private boolean last = false;
    private CronExpression expression;

    protected MonthlySchedule() {
    }

    /**
     * The given day of the month.
     */
    public MonthlySchedule(Time time, int dayOfMonth) {
        this(null, Job.Action.START, time, Day.DAILY, dayOfMonth, false);
    }

    /**
     * The position-th occurrence of the day in the month.
     */
    public MonthlySchedule(Time time, Day day, int position) {
        this(null, Job.Action.START, time, day, position, false);
    }

    /**
     * A day of the month (for DAILY, or the nearest weekday for WEEKDAY) when dayOfMonth is above
     * zero. Otherwise the position-th occurrence of the day, whose sign is ignored and where 0
     * means the first; with last it counts back from the end of the month.
     */
    public MonthlySchedule(Time time, int dayOfMonth, Day day, int position, boolean last) {
        this(null, Job.Action.START, time, day, dayOfMonth > 0 ? dayOfMonth : Math.max(1, Math.abs(position)), last);
    }

    /**
     * @throws IllegalArgumentException if the day is WEEKEND or the position is out of range for
     *                                  the day, e.g. the 6th Monday
     */
    public MonthlySchedule(Job job, Job.Action action, Time time, Day day, int position, boolean last) {
        super(job, action);
        this.time = time;
        this.day = day;
        this.position = position;
        this.last = last;
        init();
    }

    /**
     * Must run after any change to the fields. The day of the month goes in the cron
     * day-of-month field for DAILY and WEEKDAY, and a day of the week in the day-of-week field,
     * e.g. "0 30 9 L-1 * ?" (2nd last day), "0 30 9 15W * ?", "0 30 9 ? * MON#2" or
     * "0 30 9 ? * FRIL".
     */
    private void init() {
        String dayOfMonth = "?";
        String dayOfWeek = "?";

        switch (day) {
            case DAILY:
                dayOfMonth = last ? (position > 1 ? String.format("L-%d", position - 1) : "L") : Integer.toString(position);
                break;
            case WEEKDAY:
                dayOfMonth = last ? "LW" : String.format("%dW", position);
                break;
            case WEEKEND:
                throw new IllegalArgumentException(Localise.format("%s is not supported by monthly schedules", day.getName()));
            default:
                String name = day.getCronDays().iterator().next();
                dayOfWeek = last ? name + "L" : String.format("%s#%d", name, position);
                break;
        }

        try {
            expression = new CronExpression(String.format("%d %d %d %s * %s", time.getSecond(), time.getMinute(),
                                                          time.getHour(), dayOfMonth, dayOfWeek));
        } catch (ParseException e) {
            throw new IllegalArgumentException(Localise.format("Invalid monthly schedule - %s", e.getMessage()));
        }
    }

    public Time getTime() {
        return time;
    }

    public Day getDay() {
        return day;
    }

    public int getPosition() {
        return position;
    }

    public boolean isLast() {
        return last;
    }

    @Override
    public Type getType() {
        return Type.MONTHLY;
    }

    /**
     * For example "Monthly on the 15th at 09:30:00", "Monthly on the 2nd last day at ...",
     * "Monthly on the weekday nearest the 15th at ...", "Monthly on the last weekday at ..." or
     * "Monthly on the 2nd Monday at ...".
     */
    @Override
    public String getDefinition(TimeZone timeZone) {
        String s;
        switch (day) {
            case DAILY:
                s = last ? (position > 1 ? Localise.format("%s last day", NumberUtils.getOrdinalHybrid(position))
                                         : Localise.format("last day"))
                         : NumberUtils.getOrdinalHybrid(position);
                break;
            case WEEKDAY:
                s = last ? Localise.format("last weekday")
                         : Localise.format("weekday nearest the %s", NumberUtils.getOrdinalHybrid(position));
                break;
            default:
                s = last ? Localise.format("last %s", day.getName())
                         : String.format("%s %s", NumberUtils.getOrdinalHybrid(position), day.getName());
                break;
        }
        return Localise.format("Monthly on the %1$s at %2$s", s, time.toString());
    }

    @Override
    public ScheduleBuilder<?> getScheduleBuilder() {
        return CronScheduleBuilder.cronSchedule(expression).inTimeZone(getTimeZone());
    }

    /**
     * DAILY and a false last are left out.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        json.put(JSON_TIME, time.toString());
        if (day != Day.DAILY) {
            json.put(JSON_DAY, day.toString());
        }
        json.put(JSON_POSITION, position);
        if (last) {
            json.put(JSON_LAST, true);
        }

        return json;
    }

    @Override
    public MonthlySchedule fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);

        try {
            time = new Time(json.getString(JSON_TIME));
        } catch (RuntimeException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TIME, json.getString(JSON_TIME)));
        }

        try {
            day = json.has(JSON_DAY) ? Day.valueOf(json.getString(JSON_DAY).toUpperCase()) : Day.DAILY;
        } catch (IllegalArgumentException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_DAY, json.getString(JSON_DAY)));
        }

        position = json.optInt(JSON_POSITION, 1);
        last = json.optBoolean(JSON_LAST, false);

        try {
            init();
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }

        return this;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto() {
        ProtoJob.Schedule.Builder baseBuilder = super.toProto();
        ProtoJob.MonthlySchedule.Builder builder = ProtoJob.MonthlySchedule.newBuilder();

        builder.setTime(time.toProto());
        if (day != Day.DAILY) {
            builder.setDay(day.toProto());
        }
        builder.setPosition(position);
        if (last) {
            builder.setLast(true);
        }

        baseBuilder.setMonthlyExt(builder);
        return baseBuilder;
    }

    @Override
    public MonthlySchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.MonthlySchedule proto = ProtoJob.Schedule.parseFrom(data).getMonthlyExt();
        super.fromProto(data);

        time = new Time().fromProto(proto.getTime().toByteArray());
        day = Day.fromProto(proto.getDay());
        position = proto.getPosition();
        last = proto.getLast();
        init();

        return this;
    }
}
