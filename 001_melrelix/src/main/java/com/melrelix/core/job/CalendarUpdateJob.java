/*
 * Refreshes every stored iCalendar across the cluster, on a repeating schedule or on demand. A
 * START submits one background task through ThreadUtils. That task has the Hazelcast executor run
 * an ICalendarUpdater on every member, and each updater refreshes only the calendars whose keys
 * that member owns, writing them back to the shared map. The task sums the members' counts and
 * gathers failures into a CalendarUpdateException, whose joined messages become the job's final
 * status. The static task field is shared by all instances, so a second START is refused while one
 * is running, and KILL cancels that same task.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.fortuna.ical4j.model.CalendarException;

import org.apache.logging.log4j.Logger;

/**
 * Update all known iCalendars
 */
public class CalendarUpdateJob extends Job {
    final static Logger logger = LogUtils.getLogger(CalendarUpdateJob.class);

    /**
     * The message identifier comes from String.hashCode of a constant literal, which the Java spec
     * defines, so every JVM computes the same number.
     */
    public final static int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.CalendarUpdateJob".hashCode();

    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE);

    public static final Name NAME = Name.parse("/admin/updaters/calendar");
    public static final String DESCRIPTION = "iCalendar calendar updater";

    /**
     * How often the iCalendars are updated.
     */
    @PeriodConfig.Annotation(defaultValue = "1 hour")
    public static final String CONFIG_UPDATE = "melrelix.calendar.update";

    /**
     * Static, so at most one update runs across all instances in this JVM. It may still hold a
     * finished task; isDone tells whether an update is in progress.
     */
    private static Future task = null;

    /**
     * The job supports exactly START and KILL, and repeats at the period read from CONFIG_UPDATE,
     * which defaults to one hour.
     */
    public CalendarUpdateJob() {
        super(NAME);

        setDescription(DESCRIPTION);
        addAction(Action.START);
        addAction(Action.KILL);

        addSchedule(new RepeatSchedule(Configs.get("melrelix.calendar.update")));
    }

    @Override
    public Type getType() {
        return Type.CALENDAR_UPDATE;
    }

    @Override
    public Property.Type getDefaultPropertyType() {
        return Property.Type.DEFAULT;
    }

    @Override
    public List<Property.Type> getPropertyTypes() {
        return propertyTypes;
    }

    @Override
    public boolean isEchoJob() {
        return false;
    }

    @Override
    public synchronized void execute(Action action, long startTimestamp, Status parent) {
        Name name = getName();
        if (action == Action.START) {
            // A task that has finished, or that was cleared to null, lets a new START go ahead.
            if (task != null && !task.isDone()) {
                setStatus(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Job %s already running", name)));
                return;
            }

            // The lambda runs on a background thread and execute returns at once, so RUNNING and
            // the final status are both set from inside the task.
            task = ThreadUtils.submit(() -> {
                setStatus(new Status(name, Status.State.RUNNING));

                CalendarUpdateException exception = new CalendarUpdateException();
                Collection<Future<Integer>> updaters;
                try {
                    // If submitting to the members throws, the error is recorded and the future
                    // list is left empty, so the loop below does nothing and the status ends as a
                    // failure.
                    IExecutorService executor = hazelcast.getExecutorService("CalendarUpdateJob");
                    updaters = executor.submitToAllMembers(new ICalendarUpdater()).values();
                } catch (RuntimeException e) {
                    Localise.logError(logger, "Unexpected exception updating icalendars - %s", e.getMessage());
                    exception.add(e);
                    updaters = Collections.emptyList();
                }

                // Update icalendars on all members
                int updated = 0;
                // Each get blocks until that member finishes. For example, members returning 3, 0
                // and 2 give updated = 5. A member's thrown CalendarUpdateException arrives
                // wrapped in an ExecutionException, and its message is added here.
                for (Future<Integer> updater : updaters) {
                    try {
                        updated += updater.get();

                    } catch (InterruptedException e) {
                        // Interruption comes from the cancel(true) in KILL, which sets the KILLED
                        // status itself, so the task exits without writing a status.
                        return;
                    } catch (ExecutionException e) {
                        exception.add(e);
                    } catch (Exception e) {
                        Localise.logError(logger, "Unexpected exception updating icalendars - %s", e.getMessage());
                        exception.add(e);
                    }
                }

                Localise.logDebug(logger, "Updated %d icalendars", updated);

                // SUCCESS with exit value 0 is set only when neither the submission nor any member
                // added an error.
                if (exception.isEmpty()) {
                    setStatus(new Status(name, Status.Result.SUCCESS).setExitValue(0));
                } else {
                    setStatus(new Status(name, exception));
                }

                // Clearing the shared field lets the next START pass the running check without
                // calling isDone.
                task = null;
            });

        } else if (action == Action.KILL) {
            if (task != null && !task.isDone()) {
                // If cancel returns false, the failure is only logged and the status is left
                // unchanged.
                if (task.cancel(true)) {
                    task = null;
                    setStatus(new Status(name, Status.Result.KILLED));
                } else {
                    Localise.logError(logger, "Could not interrupt %s", name);
                }

            } else {
                // A KILL with no task in progress leaves the task alone and only reports an error
                // status.
                setStatus(new Status(name, Status.Result.ERROR).setMessage(Localise.format("Job %s is not running", name)));
            }

        } else {
            // Any other action is only logged, and the job's status is not changed.
            Localise.logError(logger, "Unsupported action %s", action);
        }
    }

    /**
     * Execute icalendar update request
     */
    private static class ICalendarUpdater implements Callable<Integer>, HazelcastInstanceAware, Serializable {
        /**
         * Transient because Hazelcast supplies the instance through setHazelcastInstance on the
         * member that runs the task, so it is not serialized with the task.
         */
        transient private HazelcastInstance hazelcast;

        @Override
        public Integer call() {
            CalendarUpdateException exception = new CalendarUpdateException();

            IMap<URI, ICalendarData> icalendars = Hazelcast.getICalendarMap(hazelcast);
            int updated = 0;

            // localKeySet returns only the keys this member owns, so the members together cover
            // the map without updating the same entry twice.
            for (URI uri : icalendars.localKeySet()) {
                ICalendarData calendar = icalendars.get(uri);
                try {
                    if (calendar.update()) {
                        Localise.logDebug(logger, "Updated icalendar %s", uri);
                        ++updated;
                    }
                    // The calendar is stored back even when update returns false, so the map
                    // always holds the updater's latest copy.
                    icalendars.put(uri, calendar);

                } catch (CalendarException e) {
                    Localise.logError(logger, e, "Could not update %s", uri);
                    exception.add(uri, e);
                }
            }

            // Throwing only after the loop means one failing calendar does not stop the rest, and
            // the caller still gets every failed URI.
            if (!exception.isEmpty()) {
                throw exception;
            }

            return updated;
        }

        @Override
        public void setHazelcastInstance(HazelcastInstance hazelcast) {
            this.hazelcast = hazelcast;
        }
    }

    /**
     * Gathers failure messages in order of arrival. getMessage joins them with newlines, so two
     * failed URIs give two lines, and isEmpty tells whether anything failed at all.
     */
    public static class CalendarUpdateException extends RuntimeException {
        private List<String> messages = new ArrayList<>();

        public CalendarUpdateException() {
            super();
        }

        public void add(URI uri, Exception e) {
            messages.add(uri.toString() + " - " + e.getMessage());
        }

        public void add(Exception e) {
            messages.add(e.getMessage());
        }

        public boolean isEmpty() {
            return messages.isEmpty();
        }

        public String getMessage() {
            return StringUtils.join("\n", messages);
        }
    }

    @Override
    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    @Override
    public ProtoJob.Job.Builder toProto() {
        return toProto(false);
    }

    @Override
    public ProtoJob.Job.Builder toProto(boolean summary) {
        return super.toProto(summary);
    }

    @Override
    public CalendarUpdateJob fromProto(byte[] data) throws InvalidProtocolBufferException {
        super.fromProto(data);
        return this;
    }

}
