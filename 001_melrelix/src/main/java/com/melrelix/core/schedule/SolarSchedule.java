package com.melrelix.core.schedule;

import com.melrelix.core.City;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.Period.Unit;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Job.Action;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;

/**
 * Runs a job at sunrise or sunset for a city, optionally shifted before or after the event by a
 * period.
 */
public class SolarSchedule extends Schedule
{
	/** Offset direction relative to the solar event */
	private enum Direction { BEFORE, AFTER };

	/** The JSON solar city key */
	public final static String JSON_CITY = "city";
	/** The JSON solar zenith key */
	public final static String JSON_ZENITH = "zenith";
	/** The JSON solar event key */
	public final static String JSON_EVENT = "event";
	/** The JSON solar event offset direction key */
	public final static String JSON_OFFSET_DIRECTION = "direction";
	/** The JSON solar event offset key */
	public final static String JSON_OFFSET = "offset";

	/**
	 * Solar zenith used to determine the sunrise/sunset times.
	 */
	public enum Zenith
	{
		/**
		 * Names are written to JSON and parsed back case-insensitively, so renaming a constant
		 * breaks stored schedules.
		 */
		ASTRONOMICAL,
		CIVIL,
		NAUTICAL,
		OFFICIAL;

		/** Create a map between a zenith and its protocol buffer equivalent */
		static EnumMap<Zenith,ProtoJob.SolarSchedule.Zenith> zenithMap = new EnumMap<Zenith,ProtoJob.SolarSchedule.Zenith>(Zenith.class, ProtoJob.SolarSchedule.Zenith.class);
		
		/** Method to convert from protocol buffer equivalent to zenith */
		public static Zenith fromProto (ProtoJob.SolarSchedule.Zenith zenith)
		{
			return zenithMap.getA(zenith);
		}

		/** Method to convert from zenith to protocol buffer equivalent */
		public ProtoJob.SolarSchedule.Zenith toProto ()
		{
			return zenithMap.getB(this);
		}
	}

	/**
	 * A sunrise/sunset event is when the sun appears on the horizon (sunrise) and disappears below the horizon (sunset)
	 */
	public enum Event
	{
		SUNRISE,
		SUNSET;
		
		/** Create a map between an event and its protocol buffer equivalent */
		static EnumMap<Event,ProtoJob.SolarSchedule.Event> eventMap = new EnumMap<Event,ProtoJob.SolarSchedule.Event>(Event.class, ProtoJob.SolarSchedule.Event.class);
	
		/** Method to convert from protocol buffer equivalent to event */
		public static Event fromProto (ProtoJob.SolarSchedule.Event event)
		{
			return eventMap.getA(event);
		}
	
		/** Method to convert from event to protocol buffer equivalent */
		public ProtoJob.SolarSchedule.Event toProto ()
		{
			return eventMap.getB(this);
		}
	}

	/** Sunrise/Sunset zenith */
	private Zenith zenith = Zenith.CIVIL;
	/** Sunrise/sunset event */
	private Event event = Event.SUNRISE;
	/** Offset direction - true - before, false - after */
	private boolean offsetBefore = true;
	/** Offset time period from event time - defaults to zero (no offset) */
	private Period offset = new Period(0, Unit.SECOND);

	/** City for the sunrise/sunset */
	private City city = null;

	/**
	 * A sunrise/sunset event schedule, i.e. when a job is configured to run at sunrise or sunset
	 */
	protected SolarSchedule() {}

	/**
	 * A sunrise/sunset event schedule, i.e. when a job is configured to run at sunrise or sunset
	 * @param zenith Zenith to base schedule on
	 * @param event How the job schedule pertains to the sunrise or sunset
	 * @param city City the solar event times are based on
	 */
	public SolarSchedule(Zenith zenith, Event event, City city)
	{
		// Defaults: no job, START, before the event and a zero offset, which makes the direction
		// irrelevant.
		this(null, Action.START, zenith, event, true, new Period(0, Unit.SECOND), city);
	}

	/**
	 * A sunrise/sunset event schedule, i.e. when a job is configured to run at sunrise or sunset
	 * @param zenith Zenith to base schedule on
	 * @param event How the job schedule pertains to the sunrise or sunset
	 * @param offsetBefore True if the event should occur before the solar event, false if after
	 * @param offset Time period to offset the event by
	 * @param city City the solar event times are based on
	 */
	public SolarSchedule(Zenith zenith, Event event, boolean offsetBefore, Period offset, City city)
	{
		this(null, Action.START, zenith, event, offsetBefore, offset, city);
	}

	/**
	 * A sunrise/sunset event schedule, i.e. when a job is configured to run at sunrise or sunset
	 * @param job Job to which this schedule is attached
	 * @param action Action to occur when the schedule runs
	 * @param zenith Zenith to base schedule on
	 * @param event How the job schedule pertains to the sunrise or sunset
	 * @param offsetBefore True if the event should occur before the solar event, false if after
	 * @param offset Time period to offset the event by
	 * @param city City the solar event times are based on
	 */
	public SolarSchedule(Job job, Action action, Zenith zenith, Event event, boolean offsetBefore, Period offset, City city)
	{
		super(job, action);

		this.zenith = zenith;
		this.event = event;
		this.offsetBefore = offsetBefore;
		this.offset = offset;
		this.city = city;
	}

	/**
	 * @return Current sunrise/sunset zenith
	 */
	public Zenith getZenith()
	{
		return zenith;
	}

	/**
	 * @return Current sunrise/sunset event
	 */
	public Event getEvent()
	{
		return event;
	}

	/**
	 * @return The offset direction - true if before, false if after
	 */
	public boolean isOffsetBefore()
	{
		return offsetBefore;
	}

	/**
	 * @return Current sunrise/sunset event offset
	 */
	public Period getOffset()
	{
		return offset;
	}

	/**
	 * @return City for the sunrise/sunset event
	 */
	public City getCity()
	{
		return city;
	}

	/**
	 * @return The schedule type
	 */
	@Override
	public Schedule.Type getType()
	{
		return Schedule.Type.SOLAR;
	}

	/**
	 * Get the schedule configuration
	 */
	@Override
	public String getDefinition(TimeZone timeZone)
	{
		// Is an offset defined
		if (offset.getValue() != 0)
		{
			// Needs a non-null city. For a non-zero offset the result reads "<offset> before civil
			// sunrise in <city id>".
			return String.format("%s %s %s %s in %s", 
					offset.toString(),
					offsetBefore ? "before" : "after",
					zenith.toString().toLowerCase(),
					event.toString().toLowerCase(),
					city.getId()
					);
		}
		// With no offset the zenith leads and is capitalised, e.g. "Civil sunset in <city id>".
		return String.format("%s %s in %s", 
				StringUtils.capitalise(zenith.toString()),
				event.toString().toLowerCase(),
				city.getId());
	}

	/**
	 * @return New solar schedule builder for the object
	 */
	@Override
	public ScheduleBuilder<?> getScheduleBuilder()
	{
		return SolarScheduleBuilder.solarSchedule(this);
	}

	/**
	 * Serialise the object to a JSON object
	 * @return The serialised JSON object
	 */
	@Override
	public JSONObject toJSON()
	{
		JSONObject json = super.toJSON();

		json.put(JSON_CITY, city.getId());
		json.put(JSON_ZENITH, zenith.toString());
		json.put(JSON_EVENT, event.toString());

		if (!offsetBefore)
		{
			// Only AFTER is written; fromJSON treats a missing direction as BEFORE.
			json.put(JSON_OFFSET_DIRECTION, Direction.AFTER);
		}

		if (offset.getValue() != 0)
		{
			// A zero offset is left out, and fromJSON resets to zero when the key is missing.
			json.put(JSON_OFFSET, offset.toString(true));			
		}

		return json;
	}

	/**
	 * Populate the object from a JSON object
	 */
	@Override
	public SolarSchedule fromJSON (JSONObject json) throws JSONException
	{
		super.fromJSON(json);

		city = City.getCityByID(json.getString(JSON_CITY));
		try
		{
			zenith = Zenith.valueOf(json.getString(JSON_ZENITH).toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_ZENITH, json.getString(JSON_ZENITH)));
		}

		try
		{
			event = Event.valueOf(json.getString(JSON_EVENT).toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_EVENT, json.getString(JSON_EVENT)));
		}

		try
		{
			// A missing direction defaults to BEFORE, so the getString in the catch below only
			// runs when the key is present.
			offsetBefore = Direction.valueOf(json.optString(JSON_OFFSET_DIRECTION, "BEFORE").toUpperCase()) == Direction.BEFORE;
		}
		catch (IllegalArgumentException e)
		{
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_OFFSET_DIRECTION, json.getString(JSON_OFFSET_DIRECTION)));
		}

		if (json.has(JSON_OFFSET))
		{
			try
			{
				// HOUR is the unit handed to the Period string constructor alongside the stored
				// text.
				offset = new Period(json.getString(JSON_OFFSET), Unit.HOUR);
			}
			catch (IllegalArgumentException e)
			{
				throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_OFFSET, json.getString(JSON_OFFSET)));
			}
		}
		else
		{
			// A fresh zero period replaces any offset left over from earlier state.
			offset = new Period(0, Unit.SECOND);
		}

		return this;
	}

	/**
	 * Generate a solar schedule protocol buffer
	 */
	@Override
	public ProtoJob.Schedule.Builder toProto()
	{
		ProtoJob.Schedule.Builder baseBuilder = super.toProto();
		ProtoJob.SolarSchedule.Builder builder = ProtoJob.SolarSchedule.newBuilder();

		builder.setCity(city.getId());
		// Values equal to the defaults (CIVIL, SUNRISE, before, zero offset) are left unset to
		// keep the message small.
		if (zenith != Zenith.CIVIL)
		{
			builder.setZenith(zenith.toProto());
		}
		if (event != Event.SUNRISE)
		{
			builder.setEvent(event.toProto());
		}
		if (!offsetBefore)
		{
			builder.setOffsetBefore(offsetBefore);
		}
		if (offset.getValue() != 0)
		{
			builder.setOffset(offset.toProto());
		}

		baseBuilder.setSolarExt(builder);

		return baseBuilder;
	}

	/**
	 * Populate the object from a solar schedule protocol buffer
	 */
	@Override
	public SolarSchedule fromProto (byte[] data) throws InvalidProtocolBufferException
	{
		// The extension is parsed from the full schedule message; super.fromProto parses the same
		// bytes again for the action.
		ProtoJob.SolarSchedule proto = ProtoJob.Schedule.parseFrom(data).getSolarExt();
		super.fromProto(data);

		city = City.getCityByID(proto.getCity());
		zenith = Zenith.fromProto(proto.getZenith());
		event = Event.fromProto(proto.getEvent());
		offsetBefore = proto.getOffsetBefore();

		// A fresh zero period replaces any earlier offset and is populated when one is present.
		offset = new Period(0, Unit.SECOND);
		if (proto.hasOffset())
		{
			offset.fromProto(proto.getOffset().toByteArray());
		}
		return this;
	}

}
