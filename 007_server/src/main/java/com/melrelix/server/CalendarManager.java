package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.calendar.ICalendarInstance;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;
import com.hazelcast.query.TruePredicate;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import net.fortuna.ical4j.model.CalendarException;

import org.apache.logging.log4j.Logger;

/**
 * Keeps the calendars, the iCalendars they are built from and the Quartz calendar instances of
 * the jobs that use them. An instance is one calendar in one time zone, named by
 * CalendarInstance.getInstanceName and keyed by the Name of that text; it is built when a job
 * first needs it and rebuilt whenever its calendar or one of its iCalendars changes.
 */
public class CalendarManager implements Persist.Listener {
	static final Logger logger = LogUtils.getLogger(CalendarManager.class);

	private static Map<String, CalendarManager> managers = new HashMap<>();

	private DataManager data;
	private IMap<Name, Calendar> calendars;
	private MultiMap<Name, Name> calendarJobs;
	private IMap<Name, CalendarInstance> instances;
	private IMap<URI, ICalendarData> icalendars;

	public static synchronized CalendarManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();

		CalendarManager manager = managers.get(name);
		if (manager == null) {
			manager = new CalendarManager(hazelcast);
			managers.put(name, manager);
		}

		return manager;
	}

	private CalendarManager(HazelcastInstance hazelcast) {
		data = DataManager.getInstance(hazelcast);
		calendars = data.getCalendars();
		calendarJobs = Hazelcast.getCalendarJobMap(hazelcast);
		instances = Hazelcast.getCalendarInstanceMap(hazelcast);
		icalendars = Hazelcast.getICalendarMap(hazelcast);

		for (ICalendarData icalendar : ICalendarData.defaultCalendars.values()) {
			icalendars.putIfAbsent(icalendar.getURI(), icalendar);
		}

		// A local listener runs on the member owning the iCalendar, so each change is applied once.
		icalendars.addLocalEntryListener(new ICalendarListener(logger), TruePredicate.truePredicate(), true);
	}

	// Calendars

	public Collection<Calendar> getCalendars() {
		return calendars.values();
	}

	/**
	 * The calendars directly in the group.
	 */
	public Set<Calendar> getCalendars(Name group) {
		Set<Calendar> set = new TreeSet<>();
		for (Name name : data.getCalendarGroups().get(group)) {
			Calendar calendar = calendars.get(name);
			if (calendar != null) {
				set.add(calendar);
			}
		}
		return set;
	}

	public Calendar getCalendar(Name name) {
		return calendars.get(name);
	}

	public boolean isCalendar(Name name) {
		return calendars.containsKey(name);
	}

	/**
	 * Adds or replaces the calendar and rebuilds its instances. Throws a CalendarException, before
	 * anything changes, if one of its iCalendars cannot be read.
	 */
	public void setCalendar(Calendar calendar) {
		for (URI uri : calendar.getCalendars()) {
			getICalendar(uri, true);
		}
		data.addCalendar(calendar);
		updateInstances(calendar);
	}

	/**
	 * Returns the deleted calendar, or null if there was none.
	 */
	public Calendar deleteCalendar(Name name) {
		Calendar calendar = calendars.get(name);
		if (calendar != null) {
			data.removeCalendar(name);
			for (Name key : getInstanceZones(name).keySet()) {
				instances.remove(key);
			}
		}
		return calendar;
	}

	/**
	 * Reads the calendar's iCalendars again; changed ones rebuild its instances.
	 */
	public void updateCalendar(Name name) {
		Calendar calendar = calendars.get(name);
		if (calendar != null) {
			for (URI uri : calendar.getCalendars()) {
				updateICalendar(uri);
			}
		}
	}

	public Collection<Name> getCalendarJobs(Name name) {
		return calendarJobs.get(name);
	}

	public boolean hasCalendarJobs(Name name) {
		return calendarJobs.containsKey(name);
	}

	public void addCalendarJob(Job job) {
		calendarJobs.put(job.getCalendar(), job.getName());
	}

	public void deleteCalendarJob(Job job) {
		calendarJobs.remove(job.getCalendar(), job.getName());
	}

	// Calendar instances

	/**
	 * The instance of the job's calendar in the job's time zone, or null if the calendar does not
	 * exist. Throws a CalendarException if an iCalendar of a new instance cannot be read.
	 */
	public CalendarInstance getCalendarInstance(Job job) {
		String name = CalendarInstance.getInstanceName(job);
		Name key = Name.parse(name);
		CalendarInstance instance = instances.get(key);
		if (instance == null) {
			Calendar calendar = calendars.get(job.getCalendar());
			if (calendar != null) {
				instance = createInstance(name, calendar, job.getTimeZone());
				CalendarInstance existing = instances.putIfAbsent(key, instance);
				if (existing != null) {
					instance = existing;
				}
			}
		}
		return instance;
	}

	private CalendarInstance createInstance(String name, Calendar calendar, TimeZone timeZone) {
		CalendarInstance instance = new CalendarInstance(name);
		instance.setDescription(calendar.getDescription());
		for (URI uri : calendar.getInclusiveCalendars()) {
			instance.addInclusiveCalendar(new ICalendarInstance(getICalendar(uri, true), timeZone));
		}
		for (URI uri : calendar.getExclusiveCalendars()) {
			instance.addExclusiveCalendar(new ICalendarInstance(getICalendar(uri, true), timeZone));
		}
		return instance;
	}

	private void updateInstances(Calendar calendar) {
		for (Map.Entry<Name, TimeZone> entry : getInstanceZones(calendar.getName()).entrySet()) {
			Name key = entry.getKey();
			instances.put(key, createInstance(key.toString(), calendar, entry.getValue()));
		}
	}

	/**
	 * The keys of the calendar's instances with their time zones. An instance of "/g/c" is named
	 * "/g/c-" followed by a time zone id, e.g. "/g/c-Europe/London".
	 */
	private Map<Name, TimeZone> getInstanceZones(Name calendar) {
		Map<Name, TimeZone> zones = new HashMap<>();
		String prefix = calendar.toString() + "-";
		for (Name key : instances.keySet()) {
			String name = key.toString();
			if (name.startsWith(prefix)) {
				String id = name.substring(prefix.length());
				TimeZone timeZone = TimeZone.getTimeZone(id);
				if (timeZone.getID().equals(id)) {
					zones.put(key, timeZone);
				}
			}
		}
		return zones;
	}

	// iCalendars

	public ICalendarData getICalendar(URI uri) {
		return icalendars.get(uri);
	}

	/**
	 * With create, an unknown iCalendar is read from its URI and added under its normalised URI.
	 */
	public ICalendarData getICalendar(URI uri, boolean create) throws CalendarException {
		ICalendarData icalendar = icalendars.get(uri);
		if ((icalendar == null) && create) {
			icalendar = new ICalendarData(uri);
			ICalendarData existing = icalendars.putIfAbsent(icalendar.getURI(), icalendar);
			if (existing != null) {
				icalendar = existing;
			}
		}
		return icalendar;
	}

	public boolean isICalendar(URI uri) {
		return icalendars.containsKey(uri);
	}

	public Collection<ICalendarData> getICalendars() {
		return icalendars.values();
	}

	public ICalendarData deleteICalendar(URI uri) {
		return icalendars.remove(uri);
	}

	/**
	 * The calendars that include or exclude the iCalendar.
	 */
	public Set<Name> getICalendarCalendars(URI uri) {
		Set<Name> names = new TreeSet<>();
		for (Calendar calendar : calendars.values()) {
			if (calendar.includesCalendar(uri)) {
				names.add(calendar.getName());
			}
		}
		return names;
	}

	public boolean hasICalendarCalendars(URI uri) {
		return !getICalendarCalendars(uri).isEmpty();
	}

	/**
	 * Reads the iCalendar again and stores it, as CalendarUpdateJob does. Returns true if its data
	 * changed; a failure is logged and returns false.
	 */
	public boolean updateICalendar(URI uri) {
		ICalendarData icalendar = icalendars.get(uri);
		if (icalendar == null) {
			return false;
		}
		try {
			boolean updated = icalendar.update();
			icalendars.put(uri, icalendar);
			return updated;
		} catch (CalendarException e) {
			Localise.logError(logger, "Could not update icalendar %1$s - %2$s", uri, e.getMessage());
			return false;
		}
	}

	/**
	 * Reads all iCalendars again, or with local only those this member owns. Returns the number
	 * that changed.
	 */
	public int updateICalendars(boolean local) {
		int updated = 0;
		for (URI uri : local ? icalendars.localKeySet() : icalendars.keySet()) {
			if (updateICalendar(uri)) {
				++updated;
			}
		}
		return updated;
	}

	@Override
	public void messageLoaded(Name name, Message<?> message) {
		if (message instanceof Calendar) {
			Calendar calendar = (Calendar) message;
			try {
				setCalendar(calendar);
			} catch (CalendarException e) {
				// Kept, so its jobs still load; its instances are built once the iCalendar reads.
				Localise.logError(logger, "Calendar %1$s - %2$s", calendar.getName(), e.getMessage());
				data.addCalendar(calendar);
			}
		} else if (message instanceof ICalendarData) {
			ICalendarData icalendar = (ICalendarData) message;
			icalendars.put(icalendar.getURI(), icalendar);
		} else {
			Localise.logWarn(logger, "Unsupported message type %s", message.getClass().getName());
		}
	}

	/**
	 * Rebuilds the instances of the calendars using an iCalendar whose data changed, e.g. when
	 * CalendarUpdateJob stores the iCalendars it has read again.
	 */
	private class ICalendarListener extends Hazelcast.AbstractEntryListener<URI, ICalendarData> {

		public ICalendarListener(Logger logger) {
			super(logger);
		}

		@Override
		public void entryUpdated(EntryEvent<URI, ICalendarData> event) {
			ICalendarData oldValue = event.getOldValue();
			if ((oldValue != null) && (oldValue.getLastModified() == event.getValue().getLastModified())) {
				return;
			}
			for (Name name : getICalendarCalendars(event.getKey())) {
				Calendar calendar = calendars.get(name);
				if (calendar != null) {
					try {
						updateInstances(calendar);
					} catch (CalendarException e) {
						Localise.logError(logger, "Could not update calendar %1$s - %2$s", name, e.getMessage());
					}
				}
			}
		}
	}
}
