package com.melrelix.core.calendar;

import com.melrelix.core.LogUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job;

import java.io.Serializable;
import java.time.Duration;
import java.time.temporal.TemporalAmount;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import net.fortuna.ical4j.model.CalendarException;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.util.TimeZones;

import org.apache.logging.log4j.Logger;
import org.quartz.Calendar;

/**
 * The job calendar instance. An instance is a composition of included and excluded period lists.
 *
 */
public class CalendarInstance implements Comparable<CalendarInstance>, Calendar, Serializable {
	private static final long serialVersionUID = 1L;

	static final Logger logger = LogUtils.getLogger(CalendarInstance.class);

	/**
	 * Produces "<calendar>-<time zone id>", so the same calendar in two zones gives two instances.
	 */
	private static final String INSTANCE_NAME_FORMAT = "%s-%s";

	/**
	 * The periods cache limits.
	 */
	public static final int MAXIMUM_CACHE_PERIOD_DAYS = 1825;
	public static final int MAXIMUM_CACHE_ENTRIES = 100;

	private String name;
	private String description = "";
	/**
	 * Transient, so the cache is rebuilt after deserialization, while periodsCacheDuration is
	 * kept.
	 */
	private transient PeriodList periodsCache = null; // the periods cache
	private transient Period periodsCachePeriod = null; // the cache period
	private int periodsCacheDuration = 7; // the cache period duration (days) - updated when the cache is built
	/**
	 * TreeSet orders by natural ordering, so added instances must be mutually comparable, and
	 * duplicates are dropped.
	 */
	private Set<ICalendarInstance> inclusiveCalendars = new TreeSet<>();
	private Set<ICalendarInstance> exclusiveCalendars = new TreeSet<>();

	/**
	 * Constructor.
	 */
	private CalendarInstance() {
		super();
	}

	/**
	 * Constructor.
	 * @param name The instance name.
	 * @throws CalendarException 
	 */
	public CalendarInstance(String name) throws CalendarException {
		super();
		this.name = name;
	}

	@Override
	public Object clone() {
		// Copies the name and both calendar sets, but not the description or the cache. The cache
		// is rebuilt on first use.
		CalendarInstance calendar = new CalendarInstance();
		calendar.name = this.name;
		calendar.inclusiveCalendars.addAll(this.inclusiveCalendars);
		calendar.exclusiveCalendars.addAll(this.exclusiveCalendars);
		return calendar;
	}

	@Override
	public void finalize() throws Throwable {
		this.clear();
		super.finalize();
	}

	/**
	 * Clear the calendar instance.
	 */
	public void clear() {
		this.inclusiveCalendars.clear();
		this.exclusiveCalendars.clear();
	}

	/**
	 * Helper for constructing the instance name.
	 * @param job
	 * @return
	 */
	public static String getInstanceName(Job job) {
		return String.format(INSTANCE_NAME_FORMAT, job.getCalendar().toString(), job.getTimeZone().getID());
	}

	/**
	 * @return The instance name.
	 */
	public String getName() {
		return name;
	}


	// -------------------------------------------------------------------------
	// Calendar interface methods
	// -------------------------------------------------------------------------

	/**
	 * @return The calendar description.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = StringUtils.isNullOrEmpty(description) ? "" : description;
	}

	public boolean hasInclusiveCalendar() {
		return !this.inclusiveCalendars.isEmpty();
	}

	/**
	 * Add an instance to the included list.
	 * @param calendar The calendar instance to include.
	 * @return True if the instance was added.
	 */
	public boolean addInclusiveCalendar(ICalendarInstance calendar) {
		// Any add, even a duplicate that returns false, drops the cache.
		boolean changed = this.inclusiveCalendars.add(calendar);
		this.clearCache();
		return changed;
	}

	/**
	 * Add an instance to the excluded list.
	 * @param calendar The calendar instance to exclude.
	 * @return True if the instance was added.
	 */
	public boolean addExclusiveCalendar(ICalendarInstance calendar) {
		boolean changed = this.exclusiveCalendars.add(calendar);
		this.clearCache();
		return changed;
	}

	/**
	 * @return null
	 */
	public Calendar getBaseCalendar() {
		return null;
	}

	/**
	 * This call will be ignored. Exists because of Calendar interface.
	 * @param calendar The calendar.
	 */
	public void setBaseCalendar(Calendar calendar) {
		logger.error("setBaseCalendar call ignored for calendar {}", calendar.getDescription());
	}

	/**
	 * Get the instance period list for the specified range.
	 * @param range The period range.
	 * @return The instance period list.
	 */
	public PeriodList getPeriodList(Period range) {
		PeriodList periods = new PeriodList();

		for( ICalendarInstance calendar : inclusiveCalendars ) {
			periods = periods.add(calendar.getPeriodList(range));
		}

		// With no inclusive periods the result is empty, whatever is excluded.
		if( periods.size() < 1 ) return periods;

		for( ICalendarInstance calendar : exclusiveCalendars ) {
			periods = periods.subtract(calendar.getPeriodList(range));
		}

		return periods.normalise();
	}

	/**
	 * Get the instance period list for the specified period start date.
	 * @param start The period start date.
	 * @return The instance period list.
	 */
	public PeriodList getPeriodList(Date start) {
		return this.getPeriodList(start, false);
	}

	/**
	 * Get the instance period list for the specified period start date.
	 * @param start The period start date.
	 * @param openEnded True if the period list is open-ended.
	 * @return The instance period list.
	 */
	public PeriodList getPeriodList(Date start, boolean openEnded) {
		java.util.Calendar calendar1 = java.util.Calendar.getInstance(TimeZones.getDefault());
		java.util.Calendar calendar2 = java.util.Calendar.getInstance(TimeZones.getDefault());

		// A cache hit needs start inside the cached window and, unless open-ended, a cached period
		// starting after start. periodsCachePeriod is non-null whenever periodsCache is.
		if( this.periodsCache != null && this.periodsCachePeriod.includes(start) && (openEnded || (this.periodsCache.size() > 0 && this.getLastPeriod(this.periodsCache).getStart().after(start))) ) {
			return this.periodsCache;
		}

		calendar1.setTime(start);
		// The window opens one hour before start and runs periodsCacheDuration days past it.
		calendar1.add(java.util.Calendar.HOUR_OF_DAY, -1);
		calendar2.setTime(start);
		calendar2.add(java.util.Calendar.DAY_OF_MONTH, this.periodsCacheDuration);

		this.periodsCachePeriod = new Period(new DateTime(calendar1.getTime()), new DateTime(calendar2.getTime()));
		this.periodsCache = this.getPeriodList(this.periodsCachePeriod);

		if( !openEnded ) {
			// Extends the window seven days at a time until the last period starts at or after
			// start, or until the window exceeds MAXIMUM_CACHE_PERIOD_DAYS.
			while( true ) {
				if( this.periodsCache.size() >= 1 ) {
					if( !this.getLastPeriod(this.periodsCache).getStart().before(start) ) {
						break;
					}
				}
				calendar2.setTime(this.periodsCachePeriod.getEnd());
				calendar2.add(java.util.Calendar.DAY_OF_MONTH, 7);
				Period period = new Period(this.periodsCachePeriod.getEnd(), new DateTime(calendar2.getTime()));
				this.periodsCache = this.periodsCache.add(this.getPeriodList(period));
				this.periodsCachePeriod = this.periodsCachePeriod.add(period);
				if( this.getDurationDays(this.periodsCachePeriod.getDuration()) > MAXIMUM_CACHE_PERIOD_DAYS ) break;
			}
		}
		
		// Update the cache period duration
		this.periodsCacheDuration = this.getDurationDays(this.periodsCachePeriod.getDuration());
		
		// Adjust the period duration if the period list is greater that the maximum cache entries
		if( this.periodsCacheDuration > 1 && this.periodsCache.size() > MAXIMUM_CACHE_ENTRIES ) {
			// Shrinks the next window to about MAXIMUM_CACHE_ENTRIES periods. For example, 280
			// periods over 14 days is 20 per day, giving 100 / 20 = 5 days, with a floor of 1.
			this.periodsCacheDuration = MAXIMUM_CACHE_ENTRIES * this.getDurationDays(this.periodsCachePeriod.getDuration()) / this.periodsCache.size();
			if( this.periodsCacheDuration < 1 ) this.periodsCacheDuration = 1;
		}

		logger.trace("cache update: {}; period: {} days; size: {}", name, this.periodsCacheDuration, this.periodsCache.size());
		
		return this.periodsCache;
	}

	/**
	 * Get the duration amount as days.
	 * @param amount The temporal amount.
	 * @return The duration in days.
	 */
	private int getDurationDays(TemporalAmount amount) {
		// getDays() returns only the days field, and a Duration is truncated to whole days, so 36
		// hours gives 1.
		if( amount instanceof java.time.Period ) {
			return ((java.time.Period)amount).getDays ();
		}
		if( amount instanceof Duration ) {
			return (int)(((Duration)amount).getSeconds() / com.melrelix.core.Period.Unit.DAY.getUnitInSeconds());
		}
		throw new UnsupportedTemporalTypeException("Unsupported amount: " + amount.getClass().getName());
	}
	
	/**
	 * Get the next include calendar instance time (milliseconds) including the specified time. This method is used during calendar 
	 * determination to set the calendar instance timestamp to a 'valid' time. This method will return the specified time if it is included 
	 * in a calendar period.
	 * @param timestamp The time stamp (milliseconds).
	 * @return The time stamp of an included time or the start of the next calendar period.
	 */
	public long getNextIncludedTime(long timestamp) {
		Date date = new Date(timestamp);
		for( Object item : this.getPeriodList(date) ) {
			Period period = (Period)item;
			if( period.getStart().after(date) ) return period.getStart().getTime();
			// Ends are exclusive: a time equal to a period's start is inside it, and one equal to
			// its end is not. Returns 0 when no period follows.
			if( period.getEnd().after(date) ) return timestamp;
		}
		logger.warn("could not determine next included time: {} {}", this.getName(), date);
		return 0;
	}

	/**
	 * Get the next included time period start time after the specified time.
	 * @param date The time.
	 * @return The next period start time or null if no more periods.
	 */
	public Date getNextStartTime(Date date) {
		for( Object item : this.getPeriodList(date) ) {
			Period period = (Period)item;
			Date time = period.getStart();
			// Strictly after, so a period starting exactly at date is skipped.
			if( time.after(date) ) return time;
		}
		logger.warn("could not determine next period start time: {} {}", this.getName(), date);
		return null;
	}

	/**
	 * Get the next included time period end time after the specified time.
	 * @param date The time.
	 * @return The next period end time or null if no more periods.
	 */
	public Date getNextEndTime(Date date) {
		for( Object item : this.getPeriodList(date) ) {
			Period period = (Period)item;
			Date time = period.getEnd();
			if( time.after(date) ) return time;
		}
		logger.warn("could not determine next period end time: {} {}", this.getName(), date);
		return null;
	}

	/**
	 * Get the next include time period start or end time after the specified time.
	 * @param date The time.
	 * @return The next period start or end time or null if no more periods.
	 */
	public Date getNextStartEndTime(Date date) {
		for( Object item : this.getPeriodList(date) ) {
			Period period = (Period)item;
			if( period.getStart().after(date) ) return period.getStart();
			if( period.getEnd().after(date) ) return period.getEnd();
		}
		logger.warn("could not determine next period start/end time: {} {}", this.getName(), date);
		return null;
	}

	/**
	 * Check if the specified time stamp lies within the base calendar inclusive period list. This method is used during calendar determination 
	 * to set the calendar instance timestamp to a 'valid' time.
	 * @param timestamp The time stamp (milliseconds).
	 * @return True if the specified time stamp is included in the calendar.
	 */
	public boolean isTimeIncluded(long timestamp) {
		Date date = new Date(timestamp);
		for( Object item : this.getPeriodList(date) ) {
			// Same bounds as getNextIncludedTime: start inclusive, end exclusive.
			if( ((Period)item).getStart().after(date) ) return false;
			if( ((Period)item).getEnd().after(date) ) return true;
		}
		return false;
	}

	/**
	 * @param periods The period list.
	 * @return The first period in the list.
	 */
	@SuppressWarnings("unchecked")
	static Period getFirstPeriod(PeriodList periods) {
		// null on an empty list.
		if( periods.size() < 1 ) return null;
		Object[] array = periods.toArray();
		return (Period)array[0];
	}

	/**
	 * @param periods The period list.
	 * @return The last period in the list.
	 */
	@SuppressWarnings("unchecked")
	static Period getLastPeriod(PeriodList periods) {
		int i = periods.size() - 1;
		// null on an empty list. getPeriodList(Date, boolean) calls this only on a non-empty
		// cache, or after its cache-hit check has passed.
		if( i < 0 ) return null;
		Object[] array = periods.toArray();
		return (Period)array[i];
	}

	/**
	 * Clear the periods cache.
	 */
	private void clearCache() {
		// Both are cleared together, which the cache-hit check relies on.
		this.periodsCache = null;
		this.periodsCachePeriod = null;
	}

	/**
	 * Get the hash code for the calendar name only.
	 */
	public int hashCode() {
		// Hash, equality and ordering all use the name only, so the name must be non-null.
		return this.name.hashCode();
	}

	/**
	 * Compare the calendar instance objects for equality. Equality is based on the calendar name only. 
	 */
	public boolean equals(Object obj) {
		if( this == obj ) return true;
		if( !(obj instanceof CalendarInstance) ) return false;
		return this.compareTo((CalendarInstance)obj) == 0;
	}

	/**
	 * Compare the calendar instance objects. Comparison is based on the calendar name only. 
	 */
	public int compareTo(CalendarInstance that) {
		return this.name.compareTo(that.name);
	}

	/**
	 * @return The calendar name.
	 */
	public String toString() {
		return this.name;
	}
}
