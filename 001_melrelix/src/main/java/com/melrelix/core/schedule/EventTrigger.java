package com.melrelix.core.schedule;

import java.util.Date;

import org.quartz.Calendar;
import org.quartz.CronTrigger;
import org.quartz.impl.triggers.AbstractTrigger;

/**
 * The Quartz trigger plumbing that CalendarTrigger and SolarTrigger share: the start, end, next
 * and previous fire times, CronTrigger's misfire instructions and no final fire time. A subclass
 * gives the fire times after a time and keeps the calendar that Quartz hands over.
 */
public abstract class EventTrigger<T extends EventTrigger<T>> extends AbstractTrigger<T> {
    private static final long serialVersionUID = 1L;

    private Date startTime        = null;
    private Date endTime          = null;
    private Date nextFireTime     = null;
    private Date previousFireTime = null;

    /**
     * Keeps the calendar that Quartz hands over when it computes fire times.
     */
    protected abstract void setCalendar(Calendar calendar);

    /**
     * Takes a new calendar in place of the one in use.
     */
    protected void replaceCalendar(Calendar calendar) {
        setCalendar(calendar);
    }

    /**
     * The time after which the next fire time is searched: now for a null time, and not before
     * the start time.
     */
    protected Date getSearchTime(Date afterTime) {
        if (afterTime == null) {
            afterTime = new Date();
        }
        if (startTime != null && afterTime.before(startTime)) {
            afterTime = new Date(startTime.getTime() - 1);
        }
        return afterTime;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public Date getNextFireTime() {
        return nextFireTime;
    }

    @Override
    public void setNextFireTime(Date nextFireTime) {
        this.nextFireTime = nextFireTime;
    }

    @Override
    public Date getPreviousFireTime() {
        return previousFireTime;
    }

    @Override
    public void setPreviousFireTime(Date previousFireTime) {
        this.previousFireTime = previousFireTime;
    }

    /**
     * The first fire time at or after the start time.
     */
    @Override
    public Date computeFirstFireTime(Calendar calendar) {
        setCalendar(calendar);
        nextFireTime = getFireTimeAfter(new Date(startTime.getTime() - 1));
        return nextFireTime;
    }

    @Override
    public void triggered(Calendar calendar) {
        setCalendar(calendar);
        previousFireTime = nextFireTime;
        nextFireTime = getFireTimeAfter(nextFireTime);
    }

    /**
     * Takes CronTrigger's misfire instructions: DO_NOTHING waits for the next fire time, while
     * FIRE_ONCE_NOW and the smart policy fire once, now.
     */
    @Override
    public void updateAfterMisfire(Calendar calendar) {
        setCalendar(calendar);
        int instruction = getMisfireInstruction();
        if (instruction == MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY) {
            return;
        }
        if (instruction == CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING) {
            nextFireTime = getFireTimeAfter(new Date());
        } else {
            nextFireTime = new Date();
        }
    }

    /**
     * Recomputes the next fire time from the previous one (or the start). A next fire time
     * already more than misfireThreshold in the past is skipped.
     */
    @Override
    public void updateWithNewCalendar(Calendar calendar, long misfireThreshold) {
        replaceCalendar(calendar);
        nextFireTime = getFireTimeAfter(previousFireTime != null ? previousFireTime : new Date(startTime.getTime() - 1));
        if (nextFireTime != null) {
            Date now = new Date();
            if (now.getTime() - nextFireTime.getTime() >= misfireThreshold) {
                nextFireTime = getFireTimeAfter(now);
            }
        }
    }

    @Override
    protected boolean validateMisfireInstruction(int instruction) {
        return instruction >= MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY && instruction <= CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING;
    }

    @Override
    public boolean mayFireAgain() {
        return getNextFireTime() != null;
    }

    /**
     * Calendar periods and the sun's days have no last one, so there is no final fire time.
     */
    @Override
    public Date getFinalFireTime() {
        return null;
    }
}
