package com.melrelix.core.schedule;

import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Job.Action;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * This class contains the common fields/functions for the various types of schedules. Being abstract it should be
 * extended by schedule specific classes such as DailySchedule and SolarSchedule. 
 */
public abstract class Schedule implements Comparable<Schedule>, Message<Schedule>, JSON<Schedule>
{
	/** Static initialisers */
	final static Logger logger = LogUtils.getLogger(Schedule.class);

	/** Schedule types/classes */
	public static enum Type
	{
		/**
		 * Constant names double as the JSON "type" strings through toString and valueOf, so
		 * renaming one breaks stored schedules.
		 */
		CALENDAR(Localise.format("Calendar")),
		CRON(Localise.format("Cron")),
		DAILY(Localise.format("Daily")),
		DATE(Localise.format("Date")),
		MONTHLY(Localise.format("Monthly")),
		REPEAT(Localise.format("Repeat")),
		SOLAR(Localise.format("Sunrise/Sunset"));

		/** Label for the schedule type */
		private final String label;

		/** Create a map between a type and its protocol buffer equivalent */
		private static final EnumMap<Type,ProtoJob.Schedule.Type> typeMap = new EnumMap<Type,ProtoJob.Schedule.Type>(Type.class, ProtoJob.Schedule.Type.class);
		
		/** TYPE constructor */
		Type(String label)
		{
			this.label = label;
		}

		/** Accessor - get the label */
		public String getLabel() { return label; }

		/** Method to convert from protocol buffer equivalent to schedule type */
		public static Type fromProto (ProtoJob.Schedule.Type type)
		{
			// Conversion in both directions goes through typeMap, so each constant needs a
			// counterpart in the protocol buffer enum.
			return typeMap.getA(type);
		}

		/** Method to convert from schedule type to protocol buffer equivalent */
		public ProtoJob.Schedule.Type toProto ()
		{
			return typeMap.getB(this);
		}
	}
	
	/** The JSON schedule type key */
	public final static String JSON_TYPE = "type";
	/** The JSON schedule action key */
	public final static String JSON_ACTION = "action";

	/** Trigger job data key holding the schedule action */
	public final static String SCHEDULE_ACTION = "action";

	/** Message tag used for transport */
	private static final String MESSAGE_TAG = "schedule";

	/** Minimum start delay in milliseconds */
	public final static int MINIMUM_START_DELAY = 0;
	
	/** Used to provide a unique ID for each trigger key */
	static long nextId = 1;
	
	/** Job that the schedule is for. */
	private Job job = null;

	/** What effect the job instance has on the job state, i.e. stop it or start it */
	private Action action;

	/** Reference to the trigger for the schedule, only created when required */ 
	private Trigger trigger = null;

	
	/**
	 * The schedule for the job, this can be configured to run at a fixed interval, on specific dates, or determine the
	 * times when the job will run.
	 */
	protected Schedule() {}

	/**
	 * The schedule for the job, this can be configured using one of several methods
	 * @param job Job to which this schedule is attached
	 * @param action Action to occur when the schedule runs
	 */
	public Schedule(Job job, Action action)
	{
		// The protected no-arg constructor leaves job and action null until setJob and fromJSON or
		// fromProto fill them in.
		this.job = job;
		this.action = action;
	}
	
	/**
	 * @return Unique key to identify the schedule
	 */
	public TriggerKey getKey()
	{
		// Each call advances the shared counter and returns a new key, so two calls never give the
		// same key; getTrigger calls this only once per schedule.
		return new TriggerKey(job.getName().toString(), Long.toString(nextId++));
	}
	
	/**
	 * @return The job the schedule applies to
	 */
	public Job getJob()
	{
		return job;
	}
	
	/**
	 * Set the job the schedule applies to
	 * @param job The job to assign to schedule to
	 */
	public void setJob(Job job)
	{
		this.job = job;
	}
	
	/**
	 * Accessor - get the action to be applied to the job for the specific schedule
	 */
	public Action getAction() { return action; }

	/**
	 * Accessor - Get the schedule type
	 */
	abstract public Type getType();

	/**
	 * @param timeZone The time zone to apply to the schedule
	 * @return The schedule definition, what occurs or when and where applicable
	 */
	abstract public String getDefinition(TimeZone timeZone);

	/**
	 * @return The time zone the schedule applies to
	 */
	public TimeZone getTimeZone()
	{
		// Falls back to UTC while no job is attached, so toString and equality can change once
		// setJob is called.
		return job != null ? job.getTimeZone() : TimeUtils.timeZoneUTC;
	}

	/**
	 * @return The start time, the current time plus the minimum start delay
	 */
	protected Date getStartTime()
	{
		// With a zero delay the trigger starts at the moment it is built.
		return new Date(System.currentTimeMillis() + MINIMUM_START_DELAY); 
	}

	/**
	 * @return New schedule builder for the schedule object
	 */
	abstract public ScheduleBuilder<?> getScheduleBuilder();

	/**
	 * @return Quartz trigger for the schedule 
	 */
	public Trigger getTrigger()
	{
		// Check we haven't built the trigger yet
		if (trigger == null)
		{
			// Built once and cached: later changes to the job, its calendar or the action do not
			// reach an existing trigger. Needs a non-null job and action.
			TriggerBuilder<?> builder = TriggerBuilder.newTrigger()
					.withIdentity(getKey())
					.forJob(job.getKey())
					.withSchedule(getScheduleBuilder())
					.usingJobData(SCHEDULE_ACTION, action.toString())
					.startAt(getStartTime());

			// Job has a valid calendar so use it
			if (job.getCalendar() != null)
			{
				// Calendars are referenced by the instance name derived from the job, not by the
				// calendar object.
				builder.modifiedByCalendar(CalendarInstance.getInstanceName(job));
			}

			trigger = builder.build();
		}
		return trigger;
	}
	
	/**
	 * @return String representation of the schedule
	 */
	@Override
	public String toString()
	{
		// This string is the identity of a schedule. hashCode, equals and compareTo all derive
		// from it, so any field that should tell two schedules apart must show up in
		// getDefinition.
		return String.format("%s: %s: %s", StringUtils.capitalise(action), getType().getLabel(), getDefinition(getTimeZone()));
	}
	
	/**
	 * @return Hash code for the schedule
	 */
	@Override
	public int hashCode()
	{
		// Consistent with equals because both come from the same string.
		return toString().hashCode();
	}
	
	/**
	 * @param obj Object to compare against this
	 * @return True if this has the same specification as obj
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Check for instance or null
		if (this == obj)
		{
			return true;
		}
		else if (!(obj instanceof Schedule))
		{
			return false;
		}
		// Two schedules of different subclasses are equal whenever their strings match.
		return compareTo((Schedule)obj) == 0;
	}

	/**
	 * @param that Schedule to compare against
	 * @return Negative if less than, 0 if equal, positive if greater than that
	 */
	@Override
	public int compareTo(Schedule that)
	{
		return toString().compareTo(that.toString());
	}

	/**
	 * Serialise the object to a JSON object
	 * @return The serialised JSON object
	 */
	@Override
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put(JSON_TYPE, getType().toString());

		// START is the default and is left out; fromJSON restores START when the key is absent.
		if (action != null && action != Action.START)
		{
			json.put(JSON_ACTION, action.toString());
		}
		return json;
	}

	/**
	 * Populate the object from a JSON object
	 */
	@Override
	public Schedule fromJSON (JSONObject json)
	{
		if (json.has(JSON_ACTION))
		{
			try
			{
				// Matching is case-insensitive, so "stop" and "STOP" both parse.
				action = Action.valueOf(json.getString(JSON_ACTION).toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_ACTION, json.get(JSON_ACTION).toString()));
			}
		}
		else
		{
			action = Action.START;
		}

		return this;
	}

	/**
	 * Create a schedule of the type given in the JSON object and populate it from that object
	 * @param json The JSON object to parse
	 * @param timeZone Time zone of the schedule
	 * @return The new schedule
	 */
	public static Schedule parseFromJSON(JSONObject json, TimeZone timeZone)
	{
		try
		{
			// Process the JSON object based on the schedule type
			switch (Type.valueOf(json.getString(JSON_TYPE)))
			{
			case CALENDAR:
				return new CalendarSchedule().fromJSON(json);
			case CRON:
				return new CronSchedule().fromJSON(json);
			case DAILY:
				return new DailySchedule().fromJSON(json);
			case DATE:
				return new DateSchedule().fromJSON(json);
			case MONTHLY:
				return new MonthlySchedule().fromJSON(json);
			case REPEAT:
				return new RepeatSchedule().fromJSON(json);
			case SOLAR:
				return new SolarSchedule().fromJSON(json);
			default:
				throw new JSONException(Localise.format("unsupported schedule type %s", JSON_TYPE));
			}
		}
		catch (Exception e)
		{
			// Every failure, including subclass JSONExceptions, is rethrown with the type value
			// and the inner message attached.
			throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_TYPE, json.getString(JSON_TYPE), e.getMessage()));
		}
	}

	/**
	 * Get the message tag for a schedule
	 */
	@Override
	public String getMessageTag()
	{
		return MESSAGE_TAG;
	}

	/**
	 * Generate a schedule protocol buffer
	 */
	@Override
	public ProtoJob.Schedule.Builder toProto()
	{
		ProtoJob.Schedule.Builder builder = ProtoJob.Schedule.newBuilder();
		builder.setType(getType().toProto());
		// START is left unset, as in toJSON; fromProto reads the action field whether it was set
		// or not.
		if (action != Action.START)
		{
			builder.setAction(action.toProto());
		}
		return builder;
	}

	/**
	 * Populate the schedule object from a schedule protocol buffer
	 */
	@Override
	public Schedule fromProto(byte[] data) throws InvalidProtocolBufferException
	{
		ProtoJob.Schedule proto = ProtoJob.Schedule.parseFrom(data);
		// Only the action is read here; subclasses parse their own extension from the same bytes.
		action = Action.fromProto(proto.getAction());
		return this;
	}

	/**
	 * Generate a schedule object from a schedule protocol buffer
	 */
	public static Schedule parseFromProto(byte[] data) throws InvalidProtocolBufferException
	{
		// The bytes are parsed once just to pick the subclass, then parsed again by that subclass.
		ProtoJob.Schedule proto = ProtoJob.Schedule.parseFrom(data);
		switch (proto.getType())
		{
		case CALENDAR:
			return new CalendarSchedule().fromProto(data);
		case CRON:
			return new CronSchedule().fromProto(data);
		case DAILY:
			return new DailySchedule().fromProto(data);
		case DATE:
			return new DateSchedule().fromProto(data);
		case MONTHLY:
			return new MonthlySchedule().fromProto(data);
		case REPEAT:
			return new RepeatSchedule().fromProto(data);
		case SOLAR:
			return new SolarSchedule().fromProto(data);
		default:
			// Unknown types are logged and yield null, so callers must handle a null schedule.
			logger.error("Unsupported schedule received: {}", proto.getType());
			return null;
		}
	}
}
