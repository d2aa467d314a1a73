package com.melrelix.core.schedule;

import org.quartz.ScheduleBuilder;
import org.quartz.spi.MutableTrigger;

/**
 * Object for constructing SolarTrigger objects, created with a SolarSchedule object.
 */
public class SolarScheduleBuilder extends ScheduleBuilder<SolarTrigger>
{
	/**
	 * Null when created through the no-argument factory; passed unchanged to every trigger built.
	 */
	private SolarSchedule schedule;

	/** The default constructor is protected as it should only be built via static method */
	protected SolarScheduleBuilder()
	{
		this(null);
	}

	/**
	 * Construct a solar schedule builder with schedule object to initialise values
	 * @param schedule Initial schedule values
	 */
	protected SolarScheduleBuilder(SolarSchedule schedule)
	{
		this.schedule = schedule;
	}

	/**
	 * Build a new solar triggering schedule without schedule values
	 * @return New solar schedule builder
	 */
	public static SolarScheduleBuilder solarSchedule()
	{
		return new SolarScheduleBuilder();
	}

	/**
	 * Build a new solar triggering schedule from the given schedule
	 * @param schedule Initial schedule values
	 * @return New solar schedule builder
	 */
	public static SolarScheduleBuilder solarSchedule(SolarSchedule schedule)
	{
		return new SolarScheduleBuilder(schedule);
	}

	/**
	 * Build a new SolarTrigger from the builder and schedule data
	 */
	@Override
	protected MutableTrigger build()
	{
		// Each call creates a new SolarTrigger that shares this same schedule reference.
		return new SolarTrigger(schedule);
	}
}
