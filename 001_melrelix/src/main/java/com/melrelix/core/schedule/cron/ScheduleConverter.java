package com.melrelix.core.schedule.cron;

import com.melrelix.core.Day;
import com.melrelix.core.Time;
import com.melrelix.core.job.Job;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.Schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a cron schedule into daily and monthly schedules that fire at exactly the same times,
 * where that is possible. The seconds, minutes and hours must be single values or lists of
 * values, the month and year every month and year, and the days one of:
 * <ul>
 * <li>every day, or a list of days of the week and ranges of them ("MON-FRI,SUN"): daily
 * schedules
 * <li>days of the month ("1,15"), the last day ("L"), the n-th last day ("L-n"), the weekday
 * nearest a day ("15W") or the last weekday ("LW"): monthly schedules
 * <li>the n-th day of the week ("MON#2") or the last one ("FRIL"): monthly schedules
 * </ul>
 * One schedule is made for each time of day (and each day of the month), with the job and action
 * of the cron schedule.
 */
public class ScheduleConverter
{
	private static final Pattern numbersPattern   = Pattern.compile("^\\d+(,\\d+)*$");
	private static final Pattern daysPattern      = Pattern.compile("^[A-Z]{3}(-[A-Z]{3})?(,[A-Z]{3}(-[A-Z]{3})?)*$");
	private static final Pattern nthDayPattern    = Pattern.compile("^([A-Z]{3})#([1-5])$");
	private static final Pattern lastDayPattern   = Pattern.compile("^([A-Z]{3})L$");
	private static final Pattern lastPattern      = Pattern.compile("^L(-(\\d+))?$");
	private static final Pattern weekdayPattern   = Pattern.compile("^(\\d+)W$");

	/**
	 * Quartz day of week order, Sunday first.
	 */
	private static final Day[] weekDays = {
			Day.SUNDAY, Day.MONDAY, Day.TUESDAY, Day.WEDNESDAY, Day.THURSDAY, Day.FRIDAY, Day.SATURDAY
	};

	private CronSchedule schedule;

	/**
	 * Built on first use and kept; empty when the expression cannot be converted.
	 */
	private List<Schedule> schedules = null;

	public ScheduleConverter(CronSchedule schedule)
	{
		this.schedule = schedule;
	}

	public boolean canConvert()
	{
		return !getSchedules().isEmpty();
	}

	/**
	 * The equivalent schedules, or an empty list when there are none.
	 */
	public List<Schedule> getSchedules()
	{
		if (schedules == null)
			schedules = convert();

		return schedules;
	}

	private List<Schedule> convert()
	{
		List<Schedule> list = new ArrayList<Schedule>();

		// ss mm hh dayOfMonth month dayOfWeek [year]
		String[] fields = schedule.getExpression().trim().toUpperCase().split("\\s+");

		if (fields.length < 6 || fields.length > 7 || !fields[4].equals("*") || (fields.length == 7 && !fields[6].equals("*")))
			return list;

		List<Time> times = getTimes(fields[0], fields[1], fields[2]);
		if (times.isEmpty())
			return list;

		Job job = schedule.getJob();
		Job.Action action = schedule.getAction();
		String dayOfMonth = fields[3];
		String dayOfWeek = fields[5];
		boolean anyDayOfMonth = dayOfMonth.equals("?") || dayOfMonth.equals("*");
		boolean anyDayOfWeek = dayOfWeek.equals("?") || dayOfWeek.equals("*");
		Matcher m;

		if (anyDayOfMonth && anyDayOfWeek)
		{
			for (Time time : times)
				list.add(new DailySchedule(job, action, time, Collections.singletonList(Day.DAILY)));
		}
		else if (anyDayOfMonth)
		{
			if (daysPattern.matcher(dayOfWeek).matches())
			{
				Set<Day> days = getDays(dayOfWeek);
				if (days == null)
					return list;

				for (Time time : times)
					list.add(new DailySchedule(job, action, time, days));
			}
			else if ((m = nthDayPattern.matcher(dayOfWeek)).matches())
			{
				Day day = getDay(m.group(1));
				if (day == null)
					return list;

				for (Time time : times)
					list.add(new MonthlySchedule(job, action, time, day, Integer.parseInt(m.group(2)), false));
			}
			else if ((m = lastDayPattern.matcher(dayOfWeek)).matches())
			{
				Day day = getDay(m.group(1));
				if (day == null)
					return list;

				for (Time time : times)
					list.add(new MonthlySchedule(job, action, time, day, 1, true));
			}
		}
		else if (anyDayOfWeek)
		{
			if (numbersPattern.matcher(dayOfMonth).matches())
			{
				// Each day of the month at each time, e.g. "1,15" at 09:00 gives the 1st and the 15th.
				Set<Integer> days = new TreeSet<Integer>();
				for (String s : dayOfMonth.split(","))
					days.add(Integer.parseInt(s));

				for (int d : days)
					for (Time time : times)
						list.add(new MonthlySchedule(job, action, time, Day.DAILY, d, false));
			}
			else if ((m = lastPattern.matcher(dayOfMonth)).matches())
			{
				// "L" is the last day and "L-n" the day n days before it, the (n+1)th last.
				int position = m.group(2) != null ? Integer.parseInt(m.group(2)) + 1 : 1;

				for (Time time : times)
					list.add(new MonthlySchedule(job, action, time, Day.DAILY, position, true));
			}
			else if (dayOfMonth.equals("LW"))
			{
				for (Time time : times)
					list.add(new MonthlySchedule(job, action, time, Day.WEEKDAY, 1, true));
			}
			else if ((m = weekdayPattern.matcher(dayOfMonth)).matches())
			{
				for (Time time : times)
					list.add(new MonthlySchedule(job, action, time, Day.WEEKDAY, Integer.parseInt(m.group(1)), false));
			}
		}

		return list;
	}

	/**
	 * Every combination of the listed hours, minutes and seconds, in order; empty if any field is
	 * not a list of values.
	 */
	private List<Time> getTimes(String seconds, String minutes, String hours)
	{
		List<Time> times = new ArrayList<Time>();

		if (!numbersPattern.matcher(seconds).matches() || !numbersPattern.matcher(minutes).matches()
			|| !numbersPattern.matcher(hours).matches())
			return times;

		for (int h : getValues(hours))
			for (int m : getValues(minutes))
				for (int s : getValues(seconds))
					times.add(new Time(h, m, s));

		return times;
	}

	private Set<Integer> getValues(String field)
	{
		Set<Integer> values = new TreeSet<Integer>();
		for (String s : field.split(","))
			values.add(Integer.parseInt(s));
		return values;
	}

	/**
	 * The days of a list of day names and ranges, where a range may wrap past Saturday, e.g.
	 * "FRI-MON". Null if a name is not a day of the week.
	 */
	private Set<Day> getDays(String field)
	{
		Set<Day> days = new TreeSet<Day>();

		for (String token : field.split(","))
		{
			String[] range = token.split("-");
			int start = getDayIndex(range[0]);
			int end = range.length > 1 ? getDayIndex(range[1]) : start;
			if (start < 0 || end < 0)
				return null;

			for (int i = start; ; i = (i + 1) % 7)
			{
				days.add(weekDays[i]);
				if (i == end)
					break;
			}
		}

		return days;
	}

	private Day getDay(String name)
	{
		int i = getDayIndex(name);
		return i >= 0 ? weekDays[i] : null;
	}

	private int getDayIndex(String name)
	{
		for (int i = 0; i < weekDays.length; i++)
		{
			if (weekDays[i].getCronDays().contains(name))
				return i;
		}
		return -1;
	}
}
