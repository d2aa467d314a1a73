package com.melrelix.agent;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Job;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Simulates a job run: it waits for a configured or random time, then succeeds with a configured
 * probability.
 */
public class EchoUtil {

    static final Logger logger = LogUtils.getLogger(EchoUtil.class);

    /**
     * How long an echo job runs; when zero, a random time between echo.run.min and echo.run.max.
     * A job property of the same name overrides each of these configs.
     */
    @PeriodConfig.Annotation(defaultValue = "0 seconds", minValue = 0, minUnit = Period.Unit.MILLISECOND)
    public static final String CONFIG_RUN = "echo.run";
    @PeriodConfig.Annotation(defaultValue = "0 seconds", minValue = 0, minUnit = Period.Unit.MILLISECOND)
    public static final String CONFIG_RUN_MIN = "echo.run.min";
    @PeriodConfig.Annotation(defaultValue = "0 seconds", minValue = 0, minUnit = Period.Unit.MILLISECOND)
    public static final String CONFIG_RUN_MAX = "echo.run.max";

    /**
     * The percentage of echo jobs that succeed, e.g. "90%".
     */
    @StringConfig.Annotation(defaultValue = "100%", regex = "(([1-9]?[0-9])|100)%")
    public static final String CONFIG_SUCCESS = "echo.success";

    static {
        Configs.addConfigs(EchoUtil.class);
    }

    /**
     * Captured at construction so the sleep in run() counts time already spent since then; a 10s
     * runtime with 300ms gone sleeps 9700ms.
     */
    private final long startTime = System.currentTimeMillis();
    public Period runtime = new Period(0, Period.Unit.SECOND);
    public Period runtimeMin = new Period(0, Period.Unit.SECOND);
    public Period runtimeMax = new Period(0, Period.Unit.SECOND);
    public int success = 100;
    public boolean wasSuccess = true;
    public String message = Localise.format("Unknown state");


    /**
     * Reads the echo configuration for the job.
     * @param job Context for configuration
     */
    public EchoUtil(Job job) {
        runtime = getPeriod(job, "echo.run");
        runtimeMin = getPeriod(job, "echo.run.min");
        runtimeMax = getPeriod(job, "echo.run.max");

        // If max is below min, min becomes max, so the random range collapses to the max.
        if (runtimeMax.getMilliseconds() < runtimeMin.getMilliseconds())
            runtimeMin = runtimeMax;

        success = getPercentage(job, "echo.success");
        // getPercentage only returns 0 to 100; the clamp keeps the range for run().
        if (success < 0)
            success = 0;
        else if (success > 100)
            success = 100;


        // The guard skips building the period strings when debug is off.
        if (logger.isDebugEnabled()) {
            Localise.logDebug(logger, "runtime: %1$s", runtime.toString());
            Localise.logDebug(logger, "runtimeMin: %1$s", runtimeMin.toString());
            Localise.logDebug(logger, "runtimeMax: %1$s", runtimeMax.toString());
            Localise.logDebug(logger, "success: %1$d", success);
        }
    }


    /**
     * A fixed runtime wins over min/max, and min/max apply only when max is above zero. The draw
     * is 0..99 and passes when it is below success, so 30 gives 30 chances in 100 and 0 never
     * passes.
     */
    public boolean run() {

        // get the sleep interval
        long pause = 0;
        if (runtime.getMilliseconds() > 0)
            pause = runtime.getMilliseconds() - (System.currentTimeMillis() - startTime);

        else if (runtimeMax.getMilliseconds() > 0) {

            // have a minimum and maximum, so randomly sleep between them
            pause = (long) (runtimeMin.getMilliseconds() + Math.random() * (runtimeMax.getMilliseconds() - runtimeMin.getMilliseconds())) - (System.currentTimeMillis() - startTime);
        }

        // A run that already took longer than the target does not sleep.
        if (pause > 0) {
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                // An interrupt is logged and the run still completes with an outcome.
                Localise.logError(logger, e, "echo sleep(%1$s) unexpectedly interrupted", pause);
            }
        }

        // determine success of the run
        wasSuccess = success >= 100
                || (int) (Math.random() * 100.0) < success;

        message = wasSuccess
                ? Localise.format("Success")
                : Localise.format("Random failure");

        return wasSuccess;
    }


    /**
     * Get as a percentage
     * @param job Job to process percentage property of
     * @param configName Config name to get percentage from
     * @return Percentage as int
     */
    private int getPercentage(Job job, String configName) {
        int value = 0;
        // Accepts whole numbers 0% to 100% with no leading zero; group 1 is the number without the
        // sign.
        Pattern regex = Pattern.compile("(([1-9]?[0-9])|100)%");

        // get the default value from the config service
        StringConfig config = Configs.getConfig(configName);
        // An unmatched config value is ignored without a warning and leaves 0.
        if (config != null) {
            Matcher matcher = regex.matcher(config.getValue());
            if (matcher.matches())
                value = Integer.parseInt(matcher.group(1));
        }

        // a job property overrides the default
        Property property = job.getProperty(configName);
        // An invalid job value keeps the config default and logs a warning.
        if (property != null) {
            Matcher matcher = regex.matcher(property.getValue());
            if (matcher.matches())
                value = Integer.parseInt(matcher.group(1));

            else
                Localise.logWarn(logger, "%1$s: invalid value (%2$s) for %3$s using default (%4$d)", job.getName().toString(), property.getValue(), configName, value);
        }

        return value;
    }


    /**
     * Get a period value
     * @param job Job to process period property of
     * @param configName Config name to get period from
     * @return Period, or zero if not defined
     */
    private Period getPeriod(Job job, String configName) {
        // Zero when neither the config nor the job defines the period.
        Period value = new Period(0, Period.Unit.SECOND);

        // get the default value from the config service
        PeriodConfig config = Configs.getConfig(configName);
        if (config != null)
            value = config.getValue();

        // a job property overrides the default
        Property property = job.getProperty(configName);
        if (property != null) {
            try {
                Period v = new Period(property.getValue());

                // With no config entry there is nothing to validate against, so any parsable
                // period is accepted.
                String error = config != null ? config.validate(v) : null;
                if (error == null)
                    value = v;
                else
                    Localise.logWarn(logger, "%1$s: invalid value (%2$s) for %3$s using default (%4$s)", job.getName().toString(), property.getValue(), configName, value.toString());

            } catch (IllegalArgumentException e) {
                Localise.logWarn(logger, "%1$s: invalid value (%2$s) for %3$s using default (%4$s)", job.getName().toString(), property.getValue(), configName, value.toString());
            }
        }

        return value;
    }

}
