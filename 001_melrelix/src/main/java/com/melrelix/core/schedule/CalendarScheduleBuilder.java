/*
 * A Quartz schedule builder that carries a calendar boundary, an offset direction and an offset,
 * and turns them into a CalendarTrigger when Quartz's TriggerBuilder asks it to build. The fields
 * start at the same defaults as CalendarSchedule. The with-methods set them fluently, and
 * calendarSchedule(schedule) copies a schedule's three settings in one chain.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.Period;

import org.quartz.ScheduleBuilder;
import org.quartz.spi.MutableTrigger;

public class CalendarScheduleBuilder extends ScheduleBuilder<CalendarTrigger> {
    private CalendarSchedule.Boundary  boundary        = CalendarSchedule.Boundary.START;
    private CalendarSchedule.Direction offsetDirection = CalendarSchedule.Direction.BEFORE;
    private Period                     offset          = new Period(0, Period.Unit.SECOND);

    protected CalendarScheduleBuilder() {
    }

    public static CalendarScheduleBuilder calendarSchedule() {
        return new CalendarScheduleBuilder();
    }

    public static CalendarScheduleBuilder calendarSchedule(CalendarSchedule schedule) {
        return calendarSchedule().withBoundary(schedule.getBoundary())
                                 .withOffsetDirection(schedule.getOffsetDirection())
                                 .withOffset(schedule.getOffset());
    }

    public CalendarScheduleBuilder withBoundary(CalendarSchedule.Boundary boundary) {
        this.boundary = boundary;
        return this;
    }

    public CalendarScheduleBuilder withOffsetDirection(CalendarSchedule.Direction offsetDirection) {
        this.offsetDirection = offsetDirection;
        return this;
    }

    /**
     * Stores the given Period object itself, so the trigger built later shares it with the caller.
     */
    public CalendarScheduleBuilder withOffset(Period offset) {
        this.offset = offset;
        return this;
    }

    @Override
    protected MutableTrigger build() {
        // Each build creates a fresh trigger carrying the builder's current settings.
        CalendarTrigger trigger = new CalendarTrigger();

        trigger.setBoundary(boundary);
        trigger.setOffsetDirection(offsetDirection);
        trigger.setOffset(offset);

        return trigger;
    }

}
