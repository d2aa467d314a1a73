package com.melrelix.core.schedule;

import com.melrelix.core.City;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

import org.quartz.Calendar;
import org.quartz.ScheduleBuilder;

/**
 * Quartz trigger that fires at sunrise or sunset in the schedule's city, shifted before or after
 * by the schedule's offset. Event times come from the city's latitude and longitude with the
 * sunrise/sunset algorithm of the Almanac for Computers (1990), to about a minute, and are rounded
 * to whole seconds. Days on which the sun does not rise or set (near the poles) have no event.
 * <p>
 * When the trigger is modified by a calendar, fire times the calendar excludes are skipped.
 */
public class SolarTrigger extends EventTrigger<SolarTrigger> {
    private static final long serialVersionUID = 1L;

    /**
     * Days searched for the next event, enough to cover a polar night.
     */
    private static final int MAXIMUM_DAYS = 370;

    private SolarSchedule schedule;

    /** The calendar modifying the trigger, as last handed over by Quartz; may be null */
    private transient Calendar calendar = null;

    public SolarTrigger(SolarSchedule schedule) {
        super();
        this.schedule = schedule;
    }

    @Override
    protected void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * The first shifted event strictly after afterTime, not before the start time and included by
     * the calendar, if any. Null when there is none within a year or it is after the end time.
     */
    @Override
    public Date getFireTimeAfter(Date afterTime) {
        afterTime = getSearchTime(afterTime);

        long shift = schedule.getOffset().getMilliseconds() * (schedule.isOffsetBefore() ? -1 : 1);
        long after = afterTime.getTime();

        // Events are searched by local mean solar date, from the day before the UTC date of the
        // unshifted time, so every longitude is covered.
        LocalDate date = Instant.ofEpochMilli(after - shift).atOffset(ZoneOffset.UTC).toLocalDate().minusDays(1);
        for (int i = 0; i < MAXIMUM_DAYS; i++, date = date.plusDays(1)) {
            Long time = getEventTime(date);
            if (time != null) {
                long fireTime = time + shift;
                if (fireTime > after && (calendar == null || calendar.isTimeIncluded(fireTime))) {
                    if (getEndTime() != null && fireTime > getEndTime().getTime()) {
                        return null;
                    }
                    return new Date(fireTime);
                }
            }
        }

        return null;
    }

    /**
     * The time of the schedule's event on a local mean solar date, in milliseconds, or null when
     * the sun does not reach the zenith that day.
     */
    private Long getEventTime(LocalDate date) {
        City city = schedule.getCity();
        double latitude = city.getLatitude();
        double longitude = city.getLongitude();
        double zenith = getZenith(schedule.getZenith());
        boolean rising = schedule.getEvent() == SolarSchedule.Event.SUNRISE;

        // approximate time of the event, in days of the year
        double longitudeHour = longitude / 15;
        double t = date.getDayOfYear() + (((rising ? 6 : 18) - longitudeHour) / 24);

        // the sun's mean anomaly and true longitude
        double m = (0.9856 * t) - 3.289;
        double l = normalise(m + (1.916 * sin(m)) + (0.020 * sin(2 * m)) + 282.634, 360);

        // the sun's right ascension, in the same quadrant as its longitude, in hours
        double ra = normalise(atan(0.91764 * tan(l)), 360);
        ra = (ra + (Math.floor(l / 90) * 90) - (Math.floor(ra / 90) * 90)) / 15;

        // the sun's declination and local hour angle
        double sinDeclination = 0.39782 * sin(l);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double cosH = (cos(zenith) - (sinDeclination * sin(latitude))) / (cosDeclination * cos(latitude));
        if (cosH > 1 || cosH < -1) {
            return null;
        }
        double h = (rising ? 360 - acos(cosH) : acos(cosH)) / 15;

        // local mean time of the event within the day, then universal time from that day's start
        double localMeanTime = normalise(h + ra - (0.06571 * t) - 6.622, 24);
        double universalTime = localMeanTime - longitudeHour;

        long dayStart = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return dayStart + Math.round(universalTime * 3600) * 1000;
    }

    /**
     * The zenith angle of the sun's centre at the event, in degrees.
     */
    private static double getZenith(SolarSchedule.Zenith zenith) {
        switch (zenith) {
            case ASTRONOMICAL:
                return 108;
            case NAUTICAL:
                return 102;
            case CIVIL:
                return 96;
            default:
                return 90 + (50.0 / 60);
        }
    }

    private static double normalise(double value, double range) {
        double d = value % range;
        return d < 0 ? d + range : d;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double tan(double degrees) {
        return Math.tan(Math.toRadians(degrees));
    }

    private static double atan(double value) {
        return Math.toDegrees(Math.atan(value));
    }

    private static double acos(double value) {
        return Math.toDegrees(Math.acos(value));
    }

    @Override
    public ScheduleBuilder<SolarTrigger> getScheduleBuilder() {
        return SolarScheduleBuilder.solarSchedule(schedule);
    }
}
