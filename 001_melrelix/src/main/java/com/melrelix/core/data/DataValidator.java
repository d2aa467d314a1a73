package com.melrelix.core.data;

import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Performs a set of validations based on the existing data
 * <p>
 * One instance is kept per distributed cache, keyed by the cache name.
 *
 */
public class DataValidator {

    /**
     * One validator per cache name, shared process-wide. The plain HashMap is only touched inside
     * the synchronized getInstance, and entries are never removed.
     */
    private static Map<String, DataValidator> validators
        = new HashMap<String, DataValidator>();

    /**
     * Return the DataValidator for the given distributed cache.
     *
     * @param hazelcast The distributed cache
     * @return      The DataValidator for the distributed cache
     */
    public static synchronized DataValidator getInstance(HazelcastInstance
                                                         hazelcast) {
        // Keyed by the instance name, so a second HazelcastInstance with the same name gets the
        // validator built from the first one's maps.
        String name = hazelcast.getName();
        DataValidator validator = validators.get(name);
        if (validator == null) {
            validator = new DataValidator(hazelcast);
            validators.put(name, validator);
        }
        return validator;
    }


    // Group set
    private MultiMap<Name, Name> groups;

    // ACLs
    private MultiMap<Name, ACL> acls;
    private MultiMap<Name, Name> aclGroups;

    // Calendars
    private IMap<Name, Calendar> calendars;
    private MultiMap<Name, Name> calendarGroups;

    // Jobs
    private IMap<Name, Job> jobs;
    private MultiMap<Name, Name> jobGroups;

    /**
     * Protected so callers go through getInstance and share one validator per cache. Each field
     * holds the cache's distributed map, so lookups see live cluster data.
     */
    protected DataValidator(HazelcastInstance hazelcast) {
        // Groups
        this.groups = Hazelcast.getGroupTreeMap(hazelcast);

        // ACLs
        this.acls = Hazelcast.getACLMap(hazelcast);
        this.aclGroups = Hazelcast.getACLGroupMap(hazelcast);

        // Calendars
        this.calendars = Hazelcast.getCalendarMap(hazelcast);
        this.calendarGroups = Hazelcast.getCalendarGroupMap(hazelcast);

        // Jobs
        this.jobs = Hazelcast.getJobMap(hazelcast);
        this.jobGroups = Hazelcast.getJobGroupMap(hazelcast);

        // ACLs
        this.acls = Hazelcast.getACLMap(hazelcast);
        this.aclGroups = Hazelcast.getACLGroupMap(hazelcast);
    }

    /**
     * Returns {@code true} if the name is already taken.
     *
     * @param name The name to be checked
     * @return      {@code true} if the name is already taken
     */
    public boolean exists(Name name) {
        // A name counts as taken if it is a key in any of these seven maps.
        return (this.jobs.containsKey(name)||
                this.calendars.containsKey(name)||
                this.acls.containsKey(name)||
                this.groups.containsKey(name)||
                this.jobGroups.containsKey(name)||
                this.calendarGroups.containsKey(name)||
                this.aclGroups.containsKey(name));
    }

    /**
     * Returns {@code true} if the name is an ACL.
     *
     * @param name The name to be checked
     * @return      {@code true} if the name is an ACL
     */
    public boolean isACL(Name name) {
        // Checks the ACL map only, so an ACL group name returns false here.
        return this.acls.containsKey(name);
    }

    /**
     * Returns {@code true} if the name is a Calendar.
     *
     * @param name The name to be checked
     * @return      {@code true} if the name is a Calendar
     */
    public boolean isCalendar(Name name) {
        return this.calendars.containsKey(name);
    }

    /**
     * Returns {@code true} if the name is a Job.
     *
     * @param name The name to be checked
     * @return      {@code true} if the name is a Job
     */
    public boolean isJob(Name name) {
        return this.jobs.containsKey(name);
    }

}
