/*
 * Models a schedule that fires at one time of day on a set of days, backed by a Quartz cron
 * expression. Each constructor and both readers fill in the time and days and then call init. init
 * expands the days into cron day values and builds the expression that getScheduleBuilder uses in
 * the schedule's time zone. JSON omits the days when they include DAILY, and fromJSON treats
 * missing or empty days as DAILY; protobuf always carries the day list and time.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.CollectionUtils;
import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.Time;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.melrelix.messaging.proto.ProtoTime;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

public class DailySchedule extends Schedule {
    private static final Logger logger = LogUtils.getLogger(DailySchedule.class);

    public static final String JSON_DAYS = "days";
    public static final String JSON_TIME = "time";

    private Time        time;
    /**
     * Days are kept sorted by TreeSet; cronDays and expression are derived from them and from the
     * time by init, and must be rebuilt whenever either changes.
     */
    private Set<Day>    days       = new TreeSet<>();
    private Set<String> cronDays   = new TreeSet<>();
    private CronExpression expression;

    protected DailySchedule() {
    }

    public DailySchedule(Time time, Day... days) {

        this(null, Job.Action.START, time, CollectionUtils.asList(days));
    }

    public DailySchedule(Time time, Collection<Day> days) {
        this(null, Job.Action.START, time, days);
    }

    public DailySchedule(Job job, Job.Action action, Time time, Collection<Day> days) {
        super(job, action);
        this.time = time;
        // Days are consolidated before storing, then init derives the cron expression; the time
        // must already be set because init reads it.
        this.days.addAll(Day.consolidateDays(CollectionUtils.asSet(days)));
        init();
    }

    private void init() {
        expression = null;
        cronDays.clear();
        // With no days, the expression stays null and cronDays stays empty.
        if (days.size() < 1)
            return;

        for (Day day : days)
            cronDays.addAll(day.getCronDays());

        try
        {
            // The format gives seconds, minutes, hours, '?' for day of month, every month and the
            // comma-joined cron days; for example, 08:30:00 with cron days 1 and 5 gives '0 30 8 ?
            // * 1,5', which parseExpression turns into '0 30 8 ? * MON,FRI'.
            expression = CronSchedule.parseExpression(String.format("%d %d %d ? * %s", time.getSecond(), time.getMinute(),
                    time.getHour(), StringUtils.join(",", cronDays)));
        }
        catch (ParseException e)
        {
            // A rejected generated expression is treated as fatal: it is logged and
            // Program.exit(1) is called.
            Localise.logFatal(logger, e, "Unexpected error creating cron expression");
            Program.exit(1);
        }
    }

    @Override
    public Type getType() {
        return Type.DAILY;
    }

    @Override
    public String getDefinition(TimeZone timeZone) {
        List<String> l = new ArrayList<>();
        // Days are consolidated again before describing; the group values DAILY, WEEKDAY and
        // WEEKEND get their own words, while single days use their abbreviation.
        for (Day day : Day.consolidateDays(days))
        {
            switch (day)
            {
                case DAILY:
                {
                    l.add(Localise.format("Daily"));

                    break;
                }
                case WEEKDAY:
                {
                    l.add(Localise.format("Weekdays"));
                    break;
                }
                case WEEKEND:
                {
                    l.add(Localise.format("Weekends"));
                    break;
                }
                default:
                {
                    l.add(Localise.format(day.getAbbreviation()));
                }
            }
        }

        String s = StringUtils.join(", ", " & ", l);
        return Localise.format("%s at %s", s, time.toString());
    }

    public Set<Day> getDays() {
        return Collections.unmodifiableSet(days);
    }

    public Time getTime() {
        return time;
    }

    @Override
    public ScheduleBuilder<?> getScheduleBuilder() {
        return CronScheduleBuilder.cronSchedule(expression).inTimeZone(getTimeZone());
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        JSONArray array = new JSONArray();

        // A DAILY set writes no days key at all, which fromJSON reads back as DAILY.
        if (!days.contains(Day.DAILY))
        {
            for (Day day : days)
                array.put(day.toString());

            json.put(JSON_DAYS, array);
        }

        json.put(JSON_TIME, time.toString());

        return json;
    }

    @Override
    public DailySchedule fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);

        days.clear();
        if (json.has(JSON_DAYS))
        {
            JSONArray array = json.getJSONArray(JSON_DAYS);

            int i = 0;
            // The index advances only on success; a bad name throws, so the loop cannot stall.
            while (i < array.length())
            {
                try
                {
                    days.add(Day.valueOf(array.getString(i).toUpperCase()));
                    i++;
                }
                catch (IllegalArgumentException ex)
                {
                    throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_DAYS, array.get(i).toString()));
                }
            }
        }

        // No days means every day; two or more days are consolidated, while a single day is kept
        // as read.
        switch (days.size())
        {
            case 0:
            {
                days.add(Day.DAILY);
                break;
            }
            case 1:
            {
                break;
            }
            default:
            {
                days = Day.consolidateDays(days);
                break;
            }
        }

        try
        {
            // The time key is required: getString throws JSONException when it is absent, and a
            // malformed time becomes one too.
            time = new Time(json.getString(JSON_TIME));
        }
        catch (IllegalArgumentException ex)
        {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TIME, json.getString(JSON_TIME)));
        }

        init();

        return this;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto() {
        ProtoJob.Schedule.Builder baseBuilder = super.toProto();
        ProtoJob.DailySchedule.Builder builder = ProtoJob.DailySchedule.newBuilder();

        // Every stored day is written, DAILY included, along with the time.
        for (Day day : days)
            builder.addDays(day.toProto());
        builder.setTime(time.toProto());

        baseBuilder.setDailyExt(builder);
        return baseBuilder;
    }


    @Override
    public DailySchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.DailySchedule proto = ProtoJob.Schedule.parseFrom(data).getDailyExt();
        super.fromProto(data);

        days.clear();
        // Days are added as read, with no consolidation and no DAILY fallback, so an empty list
        // leaves the expression null after init.
        for (ProtoTime.Day day : proto.getDaysList())
            days.add(Day.fromProto(day));

        time = new Time().fromProto(proto.getTime().toByteArray());
        init();

        return this;
    }
}
