/*
 * Tracks how many calendars, jobs and executions an account has used against maxima taken from a
 * License, where Long.MAX_VALUE means no limit. Calendars and jobs are counted up and down by add
 * and remove calls that refuse to pass the maximum or go below zero. Executions are counted per
 * window ending at a local-midnight boundary held in a static field shared by every instance.
 * Within a window, execute adds to the count; once the window has ended, it logs the finished
 * count and starts the new window at 1. toProto and fromProto carry the state as protobuf.
 */
package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLimit;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.Logger;

public class Limit implements Comparable<Limit>, Message<Limit>
{
    static final Logger logger = LogUtils.getLogger(Limit.class);

    private static final String MESSAGE_TAG = "limit";
    /**
     * One day in milliseconds, used to step execution windows and their start times forward by
     * whole days.
     */
    private static final long dayMilliSeconds =
        Period.Unit.DAY.getMilliseconds(1);
    /**
     * Shared by every instance: the end of the current execution window, first set to the local
     * midnight after class load and moved a day at a time by getNextExecutionsEpoch.
     */
    private static long nextExecutionsEpoch;
    static
    {
        // Clears the time of day to get today's midnight, then adds a day, so the first window
        // ends at the coming midnight.
        Calendar cal = new GregorianCalendar();
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);
	cal.set(Calendar.MILLISECOND, 0);
	cal.add(Calendar.DATE, 1);
        nextExecutionsEpoch = cal.getTimeInMillis();
    }

    protected long maxCalendars;
    protected long maxJobs;
    protected long maxExecutions;

    /**
     * Set by setLicense; true when at least one maximum differs from Long.MAX_VALUE.
     */
    private boolean hasLimits;

    private long executionsEpoch = 0L;
    private long lastExecutionsEpoch = 0L;
    private long calendars = 0L;
    private long jobs = 0L;
    private long executions = 0L;

    public Limit() {}

    public Limit(License license)
    {
        // The window ends at the shared boundary and is taken to have begun one day earlier;
        // logExecutions measures elapsed time from lastExecutionsEpoch.
        executionsEpoch = getNextExecutionsEpoch();
        lastExecutionsEpoch = executionsEpoch - dayMilliSeconds;
        setLicense(license);
    }

    public Limit(Limit limit)
    {
        executionsEpoch = limit.executionsEpoch;
        lastExecutionsEpoch = limit.lastExecutionsEpoch;
        
        maxCalendars = limit.maxCalendars;
        maxJobs = limit.maxJobs;
        maxExecutions = limit.maxExecutions;
        hasLimits = limit.hasLimits;
        setCalendars(limit.getCalendars());
        setJobs(limit.getJobs());
        setExecutions(limit.getExecutions());
    }

    public void setLicense(License license)
    {
        maxCalendars = license.getMaxCalendars();
        maxJobs = license.getMaxJobs();
        maxExecutions = license.getMaxExecutions();
        hasLimits = maxCalendars != Long.MAX_VALUE
                    || maxJobs != Long.MAX_VALUE
                    || maxExecutions != Long.MAX_VALUE;
    }

    public boolean hasLimits() {return hasLimits;}

    public long getCalendars() {return calendars;}
    public void setCalendars(long calendars) {this.calendars = calendars;}
    public boolean addCalendar()
    {
        // Refuses once the count reaches the maximum, so with maxCalendars 2 a third call returns
        // false and leaves the count at 2; setCalendars is not bounded this way.
        if (calendars < maxCalendars)
        {
            ++calendars;
            return true;
        }
        return false;
    }
    public boolean removeCalendar()
    {
        // The count never goes below zero; returns false when there is nothing to remove.
        if (calendars > 0)
        {
            --calendars;
            return true;
        }
        return false;
    }
    public long getMaxCalendars() {return maxCalendars;}

    public long getJobs() {return jobs;}
    public void setJobs(long jobs) {this.jobs = jobs;}
    /**
     * Same bounds as addCalendar, applied to jobs.
     */
    public boolean addJob()
    {
        if (jobs < maxJobs)
        {
            ++jobs;
            return true;
        }
        return false;
    }
    public boolean removeJob()
    {
        if (jobs > 0)
        {
            --jobs;
            return true;
        }
        return false;
    }
    public long getMaxJobs() {return maxJobs;}

    public long getExecutions() {return executions;}
    public long setExecutions(long executions)
    {
        this.executions = executions;
        return this.executions;
    }
    public long incrementExecutions() {return ++executions;}

    /**
     * Counts one execution and reports whether the count is still within maxExecutions. Example
     * with maxExecutions 3 inside one window: the first three calls return true and the third logs
     * once, then the fourth and later calls return false.
     */
    public boolean execute(String userName)
    {
        long now = System.currentTimeMillis();
        long execs = -1L;
        if (now < executionsEpoch)
        {
            execs = incrementExecutions();
            // Logging only on exact equality reports the limit once per window, not on every
            // refused call.
            if (execs == maxExecutions)
            {
                logExecutions(userName, execs, lastExecutionsEpoch);
            }
        }
        else
        {
            // The window has ended: the finished count is logged, the boundary moves to the shared
            // next value, and this call counts as the first of the new window.
            execs = getExecutions();
            logExecutions(userName, execs, lastExecutionsEpoch);
            executionsEpoch = getNextExecutionsEpoch();
            execs = setExecutions(1L);
        }
        return execs <= maxExecutions;
    }
    public long getMaxExecutions() {return maxExecutions;}

    /**
     * Returns the end of the current window without storing it. A past boundary is stepped forward
     * whole days until it is not before now, and the execution count is reset to 0. Example: a
     * boundary 36 hours ago lands 12 hours ahead.
     */
    public long getExecutionsEpoch()
    {
        long epoch = executionsEpoch;
        long now = System.currentTimeMillis();
        if (epoch < now)
        {
            while (epoch < now) {epoch += dayMilliSeconds;}
            setExecutions(0L);
        }
        return epoch;
    }

    public void resetExecutionCounter()
    {
        setExecutions(0L);
    }

    protected void logExecutions(String user, long executions, long epochStart)
    {
        // Example: 90061000 ms since epochStart gives 25 hours, 1 minute and 1 second, printed as
        // 25:01:01, because hours are not wrapped at 24.
        if (executions >= maxExecutions)
        {
            Duration duration = Duration.ofMillis(System.currentTimeMillis() - epochStart);
            long hours = duration.toHours();
            duration = duration.minusHours(hours);
            long minutes = duration.toMinutes();
            duration = duration.minusMinutes(minutes);
            long seconds = duration.getSeconds();
            Localise.logInfo(logger, "  limited: %s executed %d/%s jobs over %02d:%02d:%02d",
                             user, executions, maxExecutions != Long.MAX_VALUE ? Long.toString(maxExecutions) : "*", hours, minutes, seconds);
        }
        else
        {
            Localise.logInfo(logger, "unlimited: %s executed %d/%s jobs over 24:00:00",
                             user, executions, maxExecutions != Long.MAX_VALUE ? Long.toString(maxExecutions) : "*");
        }
    }

    public static String format(long value, long max)
    {
        if (max == Long.MAX_VALUE)
        {
            return String.format("%d/*",value);
        }
        return String.format("%d/%d", value, max);
    }

    public boolean equals(Object that)
    {
        if (this == that) {return true;}
        if (!(that instanceof Limit)) {return false;}
        // Equality follows compareTo, so only the three maxima count, and two limits with
        // different usage counts are equal.
        return compareTo((Limit) that) == 0;
    }

    public int compareTo(Limit that)
    {
        // Orders by maxCalendars, then maxJobs, then maxExecutions.
        int i = Long.compare(maxCalendars, that.maxCalendars);
        if (i != 0) {return i;}
        i = Long.compare(maxJobs, that.maxJobs);
        if (i != 0) {return i;}
        i = Long.compare(maxExecutions, that.maxExecutions);
        return i;
    }

    public String getMessageTag() {return MESSAGE_TAG;}

    public ProtoLimit.Limit.Builder toProto()
    {
        ProtoLimit.Limit.Builder builder = ProtoLimit.Limit.newBuilder();
        // Maxima and counts not greater than zero are left unset; both epochs are always written.
        if (maxCalendars > 0) { builder.setMaxCalendars(maxCalendars);}
        if (maxJobs > 0) { builder.setMaxJobs(maxJobs);}
        if (maxExecutions > 0) { builder.setMaxExecutions(maxExecutions);}
        long calendars = getCalendars();
        if (calendars > 0) { builder.setCalendars(calendars);}
        long jobs = getJobs();
        if (jobs > 0) { builder.setJobs(jobs);}
        long executions = getExecutions();
        if (executions > 0) { builder.setExecutions(executions);}
        builder.setExecutionsEpoch(executionsEpoch);
        builder.setLastExecutionsEpoch(lastExecutionsEpoch);
        return builder;
    }

    /**
     * Overwrites this instance from serialized bytes and returns it.
     */
    public Limit fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoLimit.Limit proto = ProtoLimit.Limit.parseFrom(data);
        maxCalendars = proto.getMaxCalendars();
        maxJobs = proto.getMaxJobs();
        maxExecutions = proto.getMaxExecutions();
        setCalendars(proto.getCalendars());
        setJobs(proto.getJobs());
        setExecutions(proto.getExecutions());
        executionsEpoch = proto.getExecutionsEpoch();
        lastExecutionsEpoch = proto.getLastExecutionsEpoch();
        return this;
    }

    /**
     * When the shared boundary has passed, it is advanced by one day and returned. A single call
     * moves it by at most one day, and every Limit sees the change.
     */
    public static long getNextExecutionsEpoch()
    {
        long now = System.currentTimeMillis();
	if (now > nextExecutionsEpoch)
        {
            nextExecutionsEpoch += dayMilliSeconds;
        }
        return nextExecutionsEpoch;
    }
}
