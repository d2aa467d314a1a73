/*
 * Checks when a cron schedule can be rewritten as daily or monthly schedules, and what those
 * schedules produce. cron() builds every schedule on a Paris-zone job with the STOP action, so the
 * tests can check that the job and action carry over. definitions() reduces a converted list to
 * its texts. fireTimes() steps a trigger by hand from one fixed start, so an original and its
 * conversion can be compared instant by instant.
 */
package com.melrelix.core.schedule.cron;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.Day;
import com.melrelix.core.Name;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.Schedule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.quartz.TriggerBuilder;
import org.quartz.spi.OperableTrigger;

class ScheduleConverterTest {

    private static CronSchedule cron(String expression) throws ParseException {
        Job job = new CommandJob(Name.parse("/conv/job")).setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        CronSchedule schedule = new CronSchedule(job, Job.Action.STOP, expression);
        job.addSchedule(schedule);
        return schedule;
    }

    private static List<String> definitions(List<Schedule> schedules) {
        List<String> list = new ArrayList<>();
        for (Schedule schedule : schedules) {
            list.add(schedule.getDefinition(null));
        }
        return list;
    }

    /** The next n fire times of the trigger of a schedule, from 1 January 2024. */
    private static List<Date> fireTimes(Schedule schedule, int n) {
        // Both triggers in a comparison start from this same instant. triggered with a null
        // calendar then advances the next fire time.
        OperableTrigger trigger = (OperableTrigger) TriggerBuilder.newTrigger().withSchedule(schedule.getScheduleBuilder())
            .startAt(new Date(1704067200000L)).build();
        List<Date> times = new ArrayList<>();
        // Each result is added even if null, so a schedule that stopped early would show up as a
        // mismatch in the comparison.
        times.add(trigger.computeFirstFireTime(null));
        while (times.size() < n) {
            trigger.triggered(null);
            times.add(trigger.getNextFireTime());
        }
        return times;
    }

    @Test
    void weekdayListBecomesADailySchedule() throws ParseException {
        CronSchedule schedule = cron("30 2 * * 1-5");
        assertTrue(schedule.canConvertSchedule());
        List<Schedule> schedules = schedule.convertSchedule();
        assertEquals(1, schedules.size());
        DailySchedule daily = (DailySchedule) schedules.get(0);
        // Monday to Friday collapses into the WEEKDAY group.
        assertEquals(Set.of(Day.WEEKDAY), daily.getDays());
        assertEquals("02:30:00", daily.getTime().toString());
        assertEquals(Job.Action.STOP, daily.getAction());
        assertSame(schedule.getJob(), daily.getJob());
        // Six matching fire times show that the time and the days were carried over in the job's
        // zone.
        assertEquals(fireTimes(schedule, 6), fireTimes(daily, 6));
    }

    @Test
    void eachTimeOfDayGetsItsOwnSchedule() throws ParseException {
        // Minute and hour lists multiply: two hours times two minutes give four daily schedules,
        // listed hour by hour.
        assertEquals(List.of("Daily at 09:30:00", "Daily at 09:45:00", "Daily at 17:30:00", "Daily at 17:45:00"),
                     definitions(cron("0 30,45 9,17 * * *").convertSchedule()));
    }

    @Test
    void wrappingDayRangeIsExpanded() throws ParseException {
        // FRI-MON wraps past the end of the week and is expanded to Friday, Saturday, Sunday and
        // Monday.
        DailySchedule daily = (DailySchedule) cron("0 6 * * FRI-MON").convertSchedule().get(0);
        assertEquals(Set.of(Day.SUNDAY, Day.MONDAY, Day.FRIDAY, Day.SATURDAY), daily.getDays());
    }

    @Test
    void monthDaysBecomeMonthlySchedules() throws ParseException {
        // Each listed day of month gets its own monthly schedule. L means the last day, L-2 is
        // named the 3rd last day, LW the last weekday, and 10W the weekday nearest the 10th. Both
        // five-field and Quartz six-field forms are accepted.
        assertEquals(List.of("Monthly on the 1st at 08:00:00", "Monthly on the 15th at 08:00:00"),
                     definitions(cron("0 8 1,15 * *").convertSchedule()));
        assertEquals(List.of("Monthly on the last day at 08:00:00"), definitions(cron("0 8 L * *").convertSchedule()));
        assertEquals(List.of("Monthly on the 3rd last day at 08:00:00"), definitions(cron("0 0 8 L-2 * ?").convertSchedule()));
        assertEquals(List.of("Monthly on the last weekday at 08:00:00"), definitions(cron("0 0 8 LW * ?").convertSchedule()));
        assertEquals(List.of("Monthly on the weekday nearest the 10th at 08:00:00"),
                     definitions(cron("0 0 8 10W * ?").convertSchedule()));
    }

    @Test
    void nthAndLastDaysOfTheWeekBecomeMonthlySchedules() throws ParseException {
        // 5#3 is the third Friday, and 0L is the last Sunday, with day 0 being Sunday.
        MonthlySchedule third = (MonthlySchedule) cron("0 8 * * 5#3").convertSchedule().get(0);
        assertEquals(Day.FRIDAY, third.getDay());
        assertEquals(3, third.getPosition());
        CronSchedule lastSunday = cron("0 8 * * 0L");
        MonthlySchedule last = (MonthlySchedule) lastSunday.convertSchedule().get(0);
        assertTrue(last.isLast());
        assertEquals(Day.SUNDAY, last.getDay());
        assertEquals(fireTimes(lastSunday, 4), fireTimes(last, 4));
    }

    @Test
    void stepsRangesMonthsAndYearsCannotBeConverted() throws ParseException {
        // Steps, hour ranges, a set month and a fixed year all block conversion, while a year
        // field of * does not.
        assertFalse(cron("*/15 * * * *").canConvertSchedule());
        assertFalse(cron("0 9-17 * * *").canConvertSchedule());
        assertFalse(cron("0 9 * 1 *").canConvertSchedule());
        assertFalse(cron("0 0 9 ? * MON 2030").canConvertSchedule());
        assertTrue(cron("0 0 9 ? * MON *").canConvertSchedule());
        // A range of days of month yields an empty list rather than an exception.
        assertTrue(cron("0 9 1-5 * *").convertSchedule().isEmpty());
    }
}
