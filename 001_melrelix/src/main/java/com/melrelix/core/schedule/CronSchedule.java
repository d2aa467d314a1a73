package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job;
import com.melrelix.core.schedule.cron.ScheduleConverter;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

/** Contains and manipulates a cron-like schedule definition using a <link>org.quartz.CronExpression</link>
 * <p>
 *     Quartz's day of week values start at Sunday = 1, so cron day of week digits
 *     (Sunday = 0 or 7) are converted to day names before being parsed.
 * </p>
 */
public class CronSchedule extends Schedule {
    private static final Logger logger = LogUtils.getLogger(CronSchedule.class);

    public static final String JSON_EXPRESSION = "expression";

    /**
     * Indexed by cron day digit. Both 0 and 7 are Sunday. Callers apply % 7, so 7 maps to index 0,
     * 8 to MON and 9 to TUE.
     */
    private static String[] cronDayName = {
            "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"
    };

    private CronExpression expression;
    /**
     * Created on first use by getConverter and kept afterwards.
     */
    private ScheduleConverter converter = null;

    protected CronSchedule() {
    }

    public CronSchedule(String expression) throws ParseException {
        this(null, Job.Action.START, expression);
    }

    public CronSchedule(Job job, Job.Action action, String expression) throws ParseException {
        super(job, action);
        setExpression(expression);
    }

    public String getExpression() {
        // Returns the converted Quartz form, not the text that was supplied. For example "30 2 * *
        // 1" reads back as "0 30 2 ? * MON".
        return expression.toString();
    }

    public void setExpression(String expression) throws ParseException {
        try
        {
            // Parse failures are logged and rethrown with the localised message and error offset
            // 0.
            this.expression = new CronExpression(convertExpression(expression));
        }
        catch (java.text.ParseException e)
        {
            String msg = Localise.format("Invalid cron expression %1$s - %2$s", expression, e.getMessage());
            logger.error(msg);
            throw new ParseException(msg, 0);
        }
    }

    public boolean canConvertSchedule() {
        return getConverter().canConvert();
    }

    public List<Schedule> convertSchedule() {
        return getConverter().getSchedules();
    }

    private ScheduleConverter getConverter() {
        if (converter == null)
            converter = new ScheduleConverter(this);

        return converter;
    }

    @Override
    public Type getType() {
        return Type.CRON;
    }

    @Override
    public String getDefinition(TimeZone timeZone) {
        return getExpression();
    }

    @Override
    public ScheduleBuilder<?> getScheduleBuilder() {
        return CronScheduleBuilder.cronSchedule(expression).inTimeZone(getTimeZone());
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // The converted Quartz form is stored. fromJSON therefore parses it directly, without
        // calling convertExpression again.
        json.put(JSON_EXPRESSION, expression.getCronExpression());

        return json;
    }

    @Override
    public CronSchedule fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);

        try
        {
            // The JSON already holds Quartz syntax written by toJSON, so no conversion is applied
            // here.
            expression = new CronExpression(json.getString(JSON_EXPRESSION));
        }
        catch (ParseException e)
        {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_EXPRESSION, json.getString(JSON_EXPRESSION)));
        }

        return this;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto() {
        ProtoJob.Schedule.Builder baseBuilder = super.toProto();
        ProtoJob.CronSchedule.Builder builder = ProtoJob.CronSchedule.newBuilder();
        builder.setExpression(expression.getCronExpression());

        baseBuilder.setCronExt(builder);
        return baseBuilder;
    }

    @Override
    public CronSchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.CronSchedule proto = ProtoJob.Schedule.parseFrom(data).getCronExt();
        super.fromProto(data);

        try
        {
            expression = new CronExpression(proto.getExpression());
        }
        catch (ParseException e)
        {
            // An invalid stored expression is only logged. The previous expression is kept, which
            // is null on a new instance.
            Localise.logError(logger, e, "Invalid cron expression %1$s", proto.getExpression());
        }

        return this;
    }

    /**
     * Validates the supplied cron expression by converting it and parsing it as a <link>CronExpression</link>
     *
     * @param expression  cron expression to validate
     *
     * @return true if the supplied expression is a valid cron expression
     */
    public static boolean isValidExpression(String expression) {
        try
        {
            new CronExpression(convertExpression(expression));

            return true;
        }
        catch (java.text.ParseException e)
        {
            Localise.logDebug(logger, "%1$s - %2$s", expression, e.getMessage());
            return false;
        }
    }

    /**
     * Converts a standard cron expression with 5-6 values to an expression that can be parsed by <link>CronExpression</link>
     *
     * @param expression  cron expression to convert
     *
     * @return converted cron expression
     */
    public static String convertExpression(String expression) {
        // Fields are split on runs of whitespace. Example: "30 2 * * 1" has 5 fields and gets "0"
        // prepended for seconds, becoming "0 30 2 * * 1" and then "0 30 2 ? * MON". Expressions
        // with more than 6 fields pass through unpadded.
        List<String> values = new ArrayList<String>(Arrays.asList(expression.split("\\s+")));

        // ensure the expression has 6 elements ss mm hh dd MM dw
        while (values.size() < 6)
            values.add(0, "0");

        //if day of month is '*' set it to '?', otherwise do so for day of week
        if (values.get(3).equals("*"))
            values.set(3, "?");
        else if (values.get(5).equals("*"))
            values.set(5, "?");

        //convert day of week from cron to quartz
        values.set(5, convertToQuartzDays(values.get(5)));

        return StringUtils.join(" ", values);
    }

    /**
     * Creates a new instance of <link>CronExpression</link> using a standard cron expression
     *
     * @param expression          standard cron expression
     *
     * @return the new CronExpression
     *
     * @throws ParseException if the expression is invalid
     */
    public static CronExpression parseExpression(String expression) throws ParseException {
        return new CronExpression(convertExpression(expression));
    }

    /**
     * Converts cron day of week digits in to quartz equivalent
     *
     * @param days day of week digits to convert
     *
     * @return the quartz equivalent of the supplied cron day digits
     */
    protected static String convertToQuartzDays(String days) {
        StringBuilder quartzDays = new StringBuilder();

        // Digits become names and other characters are copied. For example "1-5" becomes "MON-FRI"
        // and "0,6" becomes "SUN,SAT".
        for (char c : days.toCharArray())
        {
            // Quartz ignores a step after day names, so with a step the days stay Quartz numbers
            // (SUN = 1).
            if (Character.isDigit(c))
                quartzDays.append(days.indexOf('/') < 0 ? cronDayName[Character.digit(c, 10) % 7]
                        : String.valueOf(Character.digit(c, 10) % 7 + 1));
            else
            {
                // Everything from '#' or '/' onward is copied verbatim, so the occurrence number or
                // step stays numeric. For example "5#3" becomes "FRI#3" and "1-5/2" becomes "2-6/2".
                if (c == '#' || c == '/')
                {
                    quartzDays.append(days.substring(days.indexOf(c)));
                    break;
                }

                quartzDays.append(c);
            }
        }

        return quartzDays.toString();
    }

}
