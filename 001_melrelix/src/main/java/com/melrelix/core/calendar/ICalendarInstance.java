package com.melrelix.core.calendar;

import java.io.Serializable;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.util.TimeZones;

/**
 * A time zone instance of an ICalendarData.
 * 
 * Event recurrence sets are calculated in the instance's time zone.
 * 
 */
public class ICalendarInstance implements Comparable<ICalendarInstance>, Serializable {
	private static final long serialVersionUID = 1L;

    /**
     * The name of this instance, built from the calendar URI and time zone.
     */
    private final String name;

    /**
     * The time zone used to construct the iCalendar
     */
    private final TimeZone timeZone;

    /**
     * The in-memory iCalendar
     */
    private Calendar icalendar;

    /**
     * Wrap the specified icalendar.
     * 
     * @param data the icalendar to wrap.
     * @param timeZone the time zone of the holiday calendar.
     */
    public ICalendarInstance(ICalendarData data, TimeZone timeZone) {
        super();
        // The name joins the calendar URI and zone id, for example
        // file:/var/cal/au.ics-Australia/Sydney. Equality, hashing and ordering use only this
        // name.
        this.name = String.format("%s-%s", data.getURI(), timeZone.getID());
        this.timeZone = timeZone;
        // The calendar is parsed once here in this instance's zone. Later changes need update().
        update(data);
    }

    /**
     * Return the name of this instance.
     * 
     * @return the name of this instance.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the time zone in which this calendar is intended to be used.
     * 
     * @return the time zone of the holiday calendar.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Return the list of periods specified for this calendar.
     * 
     * @param period the period during which to find the event periods.
     * @return the set of periods contained in this calendar.
     */
    public PeriodList getPeriodList(Period period) {
        // For each event, find the recurrence set during the specified period
        PeriodList periods = new PeriodList();
        // Recurrence sets are calculated in the default time zone
        synchronized (ICalendarData.builder) {
            TimeZone previous = TimeZone.getDefault();
            TimeZone.setDefault(timeZone);
            try {
                // Only VEVENT components contribute periods; other component types are ignored.
                for (Object c : icalendar.getComponents(VEvent.VEVENT)) {
                    periods.addAll(((VEvent) c).calculateRecurrenceSet(period));
                }
                // normalise merges overlapping and touching periods. For example, WEEKDAY's five one-day
                // events become one period from Monday 00:00 to Saturday 00:00.
                return periods.normalise();
            } finally {
                TimeZone.setDefault(previous);
            }
        }
    }

    /**
     * Replace the current in-memory calendar with the specified one.
     * 
     * We continue to use the same time zone.
     * 
     * @param icalendarData the calendar data to use.
     * @return itself, so we can construct from it in one line!
     */
    public ICalendarInstance update(ICalendarData icalendarData) {
        // The zone is fixed at construction, so a rebuild always uses the same zone as the first
        // build.
        icalendar = icalendarData.getICalendar(timeZone);
        return this;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ICalendarInstance)) {
            return false;
        }
        return compareTo((ICalendarInstance) obj) == 0;
    }

    @Override
    public int compareTo(ICalendarInstance that) {
        return name.compareTo(that.name);
    }

    @Override
    public String toString() {
        return String.format("%s: %s", timeZone, icalendar);
    }

}
