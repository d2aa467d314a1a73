package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Period;
import com.melrelix.core.calendar.CalendarInstance;

import java.util.Date;

import org.apache.logging.log4j.Logger;
import org.quartz.Calendar;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.SchedulerRepository;

/**
 * Quartz trigger that fires at the boundaries of the periods of the job's calendar: at the start,
 * end or both boundaries of each period, shifted by an offset. BEFORE and AFTER shift every
 * boundary back or forward; INSIDE shifts a start forward and an end back, into the period;
 * OUTSIDE shifts a start back and an end forward, out of it.
 * <p>
 * The periods come from the CalendarInstance that modifies the trigger. Unlike other triggers,
 * fire times are not checked against the calendar, since a time before a start or after an end is
 * outside every period. Quartz hands the calendar to the trigger when it computes fire times;
 * before that the trigger looks it up by name in the schedulers of this JVM.
 */
public class CalendarTrigger extends EventTrigger<CalendarTrigger> {
    private static final long serialVersionUID = 1L;

    static final Logger logger = LogUtils.getLogger(CalendarTrigger.class);

    private CalendarSchedule.Boundary  boundary        = CalendarSchedule.Boundary.START;
    private CalendarSchedule.Direction offsetDirection = CalendarSchedule.Direction.BEFORE;
    private Period                     offset          = new Period(0, Period.Unit.SECOND);

    /** The calendar whose periods give the boundaries; null until known */
    private transient CalendarInstance calendar = null;

    public CalendarTrigger() {
        super();
    }

    public CalendarSchedule.Boundary getBoundary() {
        return boundary;
    }

    public void setBoundary(CalendarSchedule.Boundary boundary) {
        this.boundary = boundary;
    }

    public CalendarSchedule.Direction getOffsetDirection() {
        return offsetDirection;
    }

    public void setOffsetDirection(CalendarSchedule.Direction offsetDirection) {
        this.offsetDirection = offsetDirection;
    }

    public Period getOffset() {
        return offset;
    }

    public void setOffset(Period offset) {
        this.offset = offset;
    }

    /**
     * The earliest shifted boundary strictly after afterTime, and not before the start time.
     * Null when the calendar is unknown, has no further periods, or the time is after the end
     * time.
     */
    @Override
    public Date getFireTimeAfter(Date afterTime) {
        afterTime = getSearchTime(afterTime);

        CalendarInstance instance = getCalendarInstance();
        if (instance == null) {
            return null;
        }

        Date fireTime = null;
        if (boundary != CalendarSchedule.Boundary.END) {
            fireTime = getBoundaryAfter(instance, true, afterTime);
        }
        if (boundary != CalendarSchedule.Boundary.START) {
            Date time = getBoundaryAfter(instance, false, afterTime);
            if (fireTime == null || (time != null && time.before(fireTime))) {
                fireTime = time;
            }
        }

        if (fireTime != null && getEndTime() != null && fireTime.after(getEndTime())) {
            return null;
        }
        return fireTime;
    }

    /**
     * The first start (or end) of a period that, shifted, falls after afterTime, shifted.
     */
    private Date getBoundaryAfter(CalendarInstance instance, boolean start, Date afterTime) {
        long shift = getShift(start);
        Date date = new Date(afterTime.getTime() - shift);
        Date time = start ? instance.getNextStartTime(date) : instance.getNextEndTime(date);
        return time != null ? new Date(time.getTime() + shift) : null;
    }

    /**
     * Milliseconds added to a start (or end) boundary.
     */
    private long getShift(boolean start) {
        long milliseconds = offset.getMilliseconds();
        switch (offsetDirection) {
            case BEFORE:
                return -milliseconds;
            case AFTER:
                return milliseconds;
            case INSIDE:
                return start ? milliseconds : -milliseconds;
            default:
                return start ? -milliseconds : milliseconds;
        }
    }

    @Override
    protected void setCalendar(Calendar calendar) {
        if (calendar instanceof CalendarInstance) {
            this.calendar = (CalendarInstance) calendar;
        }
    }

    /**
     * A calendar that is not a CalendarInstance is looked up again by name.
     */
    @Override
    protected void replaceCalendar(Calendar calendar) {
        this.calendar = null;
        setCalendar(calendar);
    }

    /**
     * The calendar handed over by Quartz, or else the one registered under the trigger's calendar
     * name with a scheduler of this JVM (as the server does before scheduling).
     */
    private CalendarInstance getCalendarInstance() {
        if (calendar == null && getCalendarName() != null) {
            for (Scheduler scheduler : SchedulerRepository.getInstance().lookupAll()) {
                try {
                    Calendar c = scheduler.getCalendar(getCalendarName());
                    if (c instanceof CalendarInstance) {
                        calendar = (CalendarInstance) c;
                        break;
                    }
                } catch (SchedulerException e) {
                    Localise.logError(logger, e, "Could not get calendar %s", getCalendarName());
                }
            }
        }
        return calendar;
    }

    @Override
    public ScheduleBuilder<CalendarTrigger> getScheduleBuilder() {
        return CalendarScheduleBuilder.calendarSchedule()
                                      .withBoundary(boundary)
                                      .withOffsetDirection(offsetDirection)
                                      .withOffset(offset);
    }
}
