/*
 * Checks that each schedule kind builds a Quartz trigger that fires at the expected instants in
 * its job's time zone, including across daylight saving changes. Each test adds a schedule to a
 * command job from job(), and that job's zone decides the local times. fireTimes() then builds a
 * trigger from getScheduleBuilder() and steps it by hand, optionally under a Quartz calendar. The
 * results are compared with UTC instants listed through instants(). Some code changes the JVM
 * default zone, and restoreDefaultZone puts back the zone captured when the test instance was
 * created.
 */
package com.melrelix.core.schedule;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.City;
import com.melrelix.core.Day;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Time;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.calendar.ICalendarInstance;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.spi.OperableTrigger;

class ScheduleTest {

    /**
     * JUnit creates a new instance for each test, so this holds the zone that was in effect before
     * that test's body ran.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @AfterEach
    void restoreDefaultZone() {
        // iCalendar periods are computed with the JVM default zone set to the calendar's
        TimeZone.setDefault(defaultZone);
    }

    private static Job job(String zone) {
        // The expected instants in the tests follow this zone rather than the machine's default,
        // so every test fixes it explicitly.
        return new CommandJob(Name.parse("/sched/job")).setTimeZone(TimeZone.getTimeZone(zone));
    }

    /** The first fire times of the schedule's trigger started at start. */
    private static List<Instant> fireTimes(Schedule schedule, String start, int count, org.quartz.Calendar calendar) {
        // startAt sets a lower bound for the first fire time. No scheduler is involved, so the
        // loop below advances the trigger itself.
        OperableTrigger trigger = (OperableTrigger) TriggerBuilder.newTrigger()
            .withSchedule(schedule.getScheduleBuilder()).startAt(Date.from(Instant.parse(start))).build();
        List<Instant> times = new ArrayList<>();
        // computeFirstFireTime has to come first because it sets up the next fire time that
        // triggered later advances. A null calendar excludes nothing, and a null result gives an
        // empty list.
        Date time = trigger.computeFirstFireTime(calendar);
        // Stops after count results or when the trigger has no further fire time, as with a
        // one-off date schedule.
        while (time != null && times.size() < count) {
            times.add(time.toInstant());
            trigger.triggered(calendar);
            time = trigger.getNextFireTime();
        }
        return times;
    }

    private static List<Instant> instants(String... values) {
        List<Instant> list = new ArrayList<>();
        for (String value : values) {
            list.add(Instant.parse(value));
        }
        return list;
    }

    @Test
    void cronRunsOnWeekdaysInTheJobZone() throws ParseException {
        CronSchedule schedule = new CronSchedule(null, Job.Action.START, "0 9 * * 1-5");
        job("Australia/Sydney").addSchedule(schedule);
        // getExpression returns the Quartz form: a seconds field of 0 is prepended, day-of-month
        // becomes ? because a day of week is set, and the digits 1-5 become MON-FRI.
        assertEquals("0 0 9 ? * MON-FRI", schedule.getExpression());
        // Friday 22:00 in Sydney: the next runs are Monday and Tuesday 09:00 AEST (+10)
        assertEquals(instants("2024-06-09T23:00:00Z", "2024-06-10T23:00:00Z"),
                     fireTimes(schedule, "2024-06-07T12:00:00Z", 2, null));
    }

    @Test
    void cronDayDigitsBecomeQuartzNames() throws ParseException {
        // Cron day 0 and day 7 both mean Sunday, so both convert to SUN. The minute and hour keep
        // their order after the added seconds field.
        assertEquals("0 30 2 ? * SUN", CronSchedule.convertExpression("30 2 * * 0"));
        assertEquals("0 0 0 ? * SUN", CronSchedule.convertExpression("0 0 * * 7"));
        // The # suffix for the nth weekday of the month is carried over onto the day name.
        assertEquals("0 0 8 ? * FRI#3", CronSchedule.convertExpression("0 8 * * 5#3"));
        // When a day of month is given and the day of week is a wildcard, the ? moves to the
        // day-of-week field, since Quartz does not accept both fields being set.
        assertEquals("0 0 9 1 * ?", CronSchedule.convertExpression("0 9 1 * *"));
        // An unknown day name fails in the constructor with ParseException, before any trigger is
        // built.
        assertThrows(ParseException.class, () -> new CronSchedule("0 9 * * FUNDAY"));
        // Minute 61 is out of range, so isValidExpression returns false rather than throwing.
        assertFalse(CronSchedule.isValidExpression("61 * * * *"));
    }

    @Test
    void cronDayStepKeepsItsStep() throws ParseException {
        // 1-5/2 steps from Monday to Friday two days at a time (1, 3, 5), which gives Monday,
        // Wednesday and Friday, as the expected instants show.
        CronSchedule schedule = new CronSchedule(null, Job.Action.START, "0 9 * * 1-5/2");
        job("UTC").addSchedule(schedule);
        // from Monday 10 June 2024: Monday, Wednesday and Friday
        assertEquals(instants("2024-06-10T09:00:00Z", "2024-06-12T09:00:00Z", "2024-06-14T09:00:00Z"),
                     fireTimes(schedule, "2024-06-10T00:00:00Z", 3, null));
    }

    @Test
    void dailyKeepsItsLocalTimeAcrossDaylightSaving() {
        // WEEKEND covers Saturday and Sunday. The local 06:15 stays fixed, so the UTC instant
        // moves an hour earlier once the offset changes: 06:15 at -5 is 11:15Z, and at -4 it is
        // 10:15Z.
        DailySchedule schedule = new DailySchedule(new Time(6, 15, 0), Day.WEEKEND);
        job("America/New_York").addSchedule(schedule);
        // Saturday is still EST (-5); daylight saving starts early on Sunday 10 March 2024 (-4)
        assertEquals(instants("2024-03-09T11:15:00Z", "2024-03-10T10:15:00Z"),
                     fireTimes(schedule, "2024-03-06T12:00:00Z", 2, null));
        // With a null argument the definition names the day group and prints the time with
        // seconds.
        assertEquals("Weekends at 06:15:00", schedule.getDefinition(null));
    }

    @Test
    void dailyDaysAreConsolidated() {
        DailySchedule schedule = new DailySchedule(new Time(1, 0, 0), Day.MONDAY, Day.TUESDAY, Day.WEDNESDAY,
                                                   Day.THURSDAY, Day.FRIDAY, Day.SATURDAY, Day.SUNDAY);
        // Listing all seven days collapses to the single DAILY value, and the definition then
        // reads Daily.
        assertEquals(java.util.Set.of(Day.DAILY), schedule.getDays());
        assertEquals("Daily at 01:00:00", schedule.getDefinition(null));
    }

    @Test
    void monthlyRunsOnTheNthDayOfTheWeek() {
        // Position 2 with MONDAY means the second Monday of each month. January starts on a Monday
        // here, so it is the 8th; February's first Monday is the 5th, so it is the 12th. London is
        // on GMT in both months, so local 09:00 is 09:00Z.
        MonthlySchedule schedule = new MonthlySchedule(new Time(9, 0, 0), Day.MONDAY, 2);
        job("Europe/London").addSchedule(schedule);
        assertEquals(instants("2024-01-08T09:00:00Z", "2024-02-12T09:00:00Z"),
                     fireTimes(schedule, "2024-01-01T00:00:00Z", 2, null));
        assertEquals("Monthly on the 2nd Monday at 09:00:00", schedule.getDefinition(null));
    }

    @Test
    void monthlyCountsBackFromTheEndAndFindsWeekdays() {
        Job job = job("Europe/London");
        // With true, the position counts back from the month's end. Position 2 with DAILY is the
        // second-last day, and position 1 with WEEKDAY is the last weekday.
        MonthlySchedule secondLastDay = new MonthlySchedule(job, Job.Action.START, new Time(18, 0, 0), Day.DAILY, 2, true);
        MonthlySchedule lastWeekday = new MonthlySchedule(job, Job.Action.START, new Time(17, 0, 0), Day.WEEKDAY, 1, true);
        MonthlySchedule lastFriday = new MonthlySchedule(job, Job.Action.START, new Time(17, 0, 0), Day.FRIDAY, 1, true);
        // With false, the position counts from the start, and WEEKDAY skips over a month that
        // begins at a weekend.
        MonthlySchedule firstWeekday = new MonthlySchedule(job, Job.Action.START, new Time(9, 0, 0), Day.WEEKDAY, 1, false);
        // February 2024 has 29 days
        assertEquals(instants("2024-02-28T18:00:00Z"), fireTimes(secondLastDay, "2024-02-01T00:00:00Z", 1, null));
        // 31 March 2024 is a Sunday
        assertEquals(instants("2024-03-29T17:00:00Z"), fireTimes(lastWeekday, "2024-03-01T00:00:00Z", 1, null));
        // 28 June 2024 is the last Friday, in BST (+1)
        assertEquals(instants("2024-06-28T16:00:00Z"), fireTimes(lastFriday, "2024-06-01T00:00:00Z", 1, null));
        // 1 June 2024 is a Saturday, so the first weekday is Monday the 3rd
        assertEquals(instants("2024-06-03T08:00:00Z"), fireTimes(firstWeekday, "2024-06-01T00:00:00Z", 1, null));
    }

    @Test
    void monthlyRefusesWeekendsAndPositionsOutOfRange() {
        // WEEKEND has no single nth occurrence, and no weekday occurs six times in a month, so
        // both constructors throw.
        assertThrows(IllegalArgumentException.class, () -> new MonthlySchedule(new Time(9, 0, 0), Day.WEEKEND, 1));
        assertThrows(IllegalArgumentException.class, () -> new MonthlySchedule(new Time(9, 0, 0), Day.MONDAY, 6));
    }

    @Test
    void dateRunsOnceAtTheLocalTimeOfTheJobZone() {
        // The nanoseconds are dropped: the trigger starts on the whole second, and the definition
        // prints 09:30:00.
        DateSchedule schedule = new DateSchedule(LocalDateTime.of(2030, 1, 15, 9, 30, 0, 123));
        job("Australia/Sydney").addSchedule(schedule);
        Trigger trigger = schedule.getTrigger();
        // 09:30 AEDT (+11)
        assertEquals(Instant.parse("2030-01-14T22:30:00Z"), trigger.getStartTime().toInstant());
        // Five fire times are requested but only one comes back, because the trigger has no time
        // after its single run.
        assertEquals(instants("2030-01-14T22:30:00Z"), fireTimes(schedule, "2030-01-14T22:30:00Z", 5, null));
        assertEquals("Once at 09:30:00 15/01/2030", schedule.getDefinition(null));
    }

    @Test
    void repeatKeepsItsLocalTimeAcrossDaylightSaving() {
        RepeatSchedule schedule = new RepeatSchedule(new Period(1, Period.Unit.DAY));
        // Days are counted in local time, not as 24-hour spans: 09:00 GMT is 09:00Z, and after the
        // change 09:00 BST is 08:00Z.
        job("Europe/London").addSchedule(schedule);
        // BST starts on 31 March 2024
        assertEquals(instants("2024-03-30T09:00:00Z", "2024-03-31T08:00:00Z", "2024-04-01T08:00:00Z"),
                     fireTimes(schedule, "2024-03-30T09:00:00Z", 3, null));
    }

    @Test
    void repeatStartsAtTheNextRunCountedFromAPastEpoch() {
        // The epoch lies in the past, so the trigger starts at the next run on the epoch's one-day
        // grid after now. That run falls within a day of now and at 09:00 Sydney time.
        RepeatSchedule schedule = new RepeatSchedule(new Period(1, Period.Unit.DAY), LocalDateTime.of(2020, 1, 1, 9, 0));
        job("Australia/Sydney").addSchedule(schedule);
        Instant now = Instant.now();
        Instant start = schedule.getTrigger().getStartTime().toInstant();
        // The start may be at most a second before now and must be less than one period after it.
        assertFalse(start.isBefore(now.minusSeconds(1)));
        assertTrue(start.isBefore(now.plus(Duration.ofDays(1))));
        assertEquals(LocalTime.of(9, 0), start.atZone(ZoneId.of("Australia/Sydney")).toLocalTime());
    }

    @Test
    void repeatStartsAtAFutureEpoch() {
        RepeatSchedule schedule = new RepeatSchedule(new Period(2, Period.Unit.HOUR), LocalDateTime.of(2031, 5, 5, 7, 0));
        job("Australia/Sydney").addSchedule(schedule);
        // A future epoch becomes the start itself: 07:00 AEST (+10) is 21:00Z on the day before.
        assertEquals(Instant.parse("2031-05-04T21:00:00Z"), schedule.getTrigger().getStartTime().toInstant());
        assertEquals("Every 2 hours from 07:00:00 05/05/2031", schedule.getDefinition(null));
    }

    @Test
    void calendarRunsAtShiftedBoundariesOfTheCalendarPeriods() throws Exception {
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        CalendarInstance calendar = new CalendarInstance("weekday-london");
        calendar.addInclusiveCalendar(new ICalendarInstance(ICalendarData.WEEKDAY, london));
        // The calendar includes weekday periods in London. BOTH with INSIDE moves each period's
        // start later and its end earlier by the given hour.
        CalendarSchedule schedule = new CalendarSchedule(CalendarSchedule.Boundary.BOTH,
                                                         CalendarSchedule.Direction.INSIDE, new Period(1, Period.Unit.HOUR));
        job("Europe/London").addSchedule(schedule);
        // Weekdays form one period, Monday 00:00 to Saturday 00:00 BST (+1): an hour inside each end
        assertEquals(instants("2024-06-10T00:00:00Z", "2024-06-14T22:00:00Z", "2024-06-17T00:00:00Z"),
                     fireTimes(schedule, "2024-06-08T12:00:00Z", 3, calendar));
        // For a one-hour shift the definition reads "hour", with no count.
        assertEquals("hour inside event boundaries", schedule.getDefinition(null));
    }

    @Test
    void calendarTriggerWithoutItsCalendarHasNoFireTime() {
        CalendarSchedule schedule = new CalendarSchedule(CalendarSchedule.Boundary.START);
        job("UTC").addSchedule(schedule);
        // Without its Quartz calendar the trigger has no period boundaries to fire at, so
        // computeFirstFireTime yields null and the list is empty.
        assertEquals(List.of(), fireTimes(schedule, "2024-06-08T12:00:00Z", 1, null));
    }

    @Test
    void solarRunsAtSunriseInTheCity() {
        // The location comes from the city, and no job is added. The result is compared with an
        // almanac value within two minutes.
        SolarSchedule schedule = new SolarSchedule(SolarSchedule.Zenith.OFFICIAL, SolarSchedule.Event.SUNRISE,
                                                   City.getCityByName("London"));
        // Almanac sunrise in London on 21 June 2024 is 04:43 BST, 03:43 UTC
        Instant sunrise = fireTimes(schedule, "2024-06-21T00:00:00Z", 1, null).get(0);
        assertTrue(Duration.between(Instant.parse("2024-06-21T03:43:00Z"), sunrise).abs().toMinutes() <= 2, sunrise.toString());
    }

    @Test
    void solarOffsetShiftsTheEventAndTheNextIsStrictlyLater() {
        City sydney = City.getCityByName("Sydney");
        SolarSchedule sunset = new SolarSchedule(SolarSchedule.Zenith.OFFICIAL, SolarSchedule.Event.SUNSET, sydney);
        // The same event with a 30-minute period is checked below to fire exactly 30 minutes after
        // the plain sunset.
        SolarSchedule later = new SolarSchedule(SolarSchedule.Zenith.OFFICIAL, SolarSchedule.Event.SUNSET, false,
                                                new Period(30, Period.Unit.MINUTE), sydney);
        List<Instant> times = fireTimes(sunset, "2024-12-21T00:00:00Z", 2, null);
        // Almanac sunset in Sydney on 21 December 2024 is 20:05 AEDT, 09:05 UTC
        assertTrue(Duration.between(Instant.parse("2024-12-21T09:05:00Z"), times.get(0)).abs().toMinutes() <= 2, times.toString());
        // Consecutive sunsets are about a day apart, so the gap is at least 23 whole hours.
        assertTrue(Duration.between(times.get(0), times.get(1)).toHours() >= 23);
        assertEquals(times.get(0).plus(Duration.ofMinutes(30)), fireTimes(later, "2024-12-21T00:00:00Z", 1, null).get(0));
        // Starting one second after a sunset yields the next day's sunset, so the later fire time
        // is strictly later and never the same instant.
        assertEquals(times.get(1), fireTimes(sunset, times.get(0).plusSeconds(1).toString(), 1, null).get(0));
    }

    @Test
    void triggerCarriesJobActionAndCalendar() throws ParseException {
        // The trigger's calendar name joins the job's calendar name and the job's zone id with a
        // dash, as checked below.
        Job job = job("Europe/London").setCalendar(Name.parse("/calendar/Weekday"));
        CronSchedule schedule = new CronSchedule(job, Job.Action.STOP, "0 18 * * *");
        job.addSchedule(schedule);
        Trigger trigger = schedule.getTrigger();
        // The trigger points at the job's key, takes the job's name as its own key name, and
        // carries the action under SCHEDULE_ACTION in its job data map.
        assertEquals(job.getKey(), trigger.getJobKey());
        assertEquals("/sched/job", trigger.getKey().getName());
        assertEquals("STOP", trigger.getJobDataMap().getString(Schedule.SCHEDULE_ACTION));
        assertEquals("/calendar/Weekday-Europe/London", trigger.getCalendarName());
        // A second call returns the same trigger instance rather than building a new one.
        assertSame(trigger, schedule.getTrigger());
    }
}
