/*
 * Collects data from the distributed cache into the sets held by AbstractIO, then renders them as
 * JSON or YAML. Callers call add once or more for each name, with the data types wanted, and then
 * writeJSON or writeYAML; buildJSON only reads what the add calls gathered. Each collection step
 * filters items by the caller's READ or ADMIN access, and it records a DataType in types only when
 * the matching set is non-empty afterwards. While rendering, the export root is set as the thread
 * root and is cleared again at the end.
 */
package com.melrelix.core.io;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.CollectionUtils;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.ConfigProperty;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles construction of a exportable structure
 */
public class ExportIO extends AbstractIO {

    /**
     * May be null, in which case buildJSON clears the thread root instead of setting it.
     */
    private Name root;

    /**
     * A TreeSet of enum values keeps declaration order; it holds only the types for which
     * something was actually collected, not the types that were requested.
     */
    private Set<DataType> types = new TreeSet<DataType>();

    // Group set
    private MultiMap<Name, Name> groups;

    // ACLs
    private MultiMap<Name, ACL> acls;

    // Calendars
    private IMap<Name, Calendar> calendars;
    /**
     * These map fields are cache handles, separate from the private collected sets in AbstractIO
     * that getACLs, getCalendars and getJobs return.
     */
    private MultiMap<Name, Name> calendarGroups;

    // Jobs
    private IMap<Name, Job> jobs;
    private MultiMap<Name, Name> jobGroups;

    /**
     * Looks up every map handle once here, so all add calls on this instance use the same cache
     * maps.
     */
    public ExportIO(CommandConnection connection, Name root) {
        super(connection);
        this.root = root;

        HazelcastInstance hazelcast = getHazelcast();

        // Groups
        this.groups = Hazelcast.getGroupTreeMap(hazelcast);

        // ACLs
        this.acls = Hazelcast.getACLMap(hazelcast);

        // Calendars
        this.calendars = Hazelcast.getCalendarMap(hazelcast);
        this.calendarGroups = Hazelcast.getCalendarGroupMap(hazelcast);

        // Jobs
        this.jobs = Hazelcast.getJobMap(hazelcast);
        this.jobGroups = Hazelcast.getJobGroupMap(hazelcast);
    }


    /**
     * Writes the JSON response to the output stream.
     *
     * @param out   The output stream
     */
    public void writeJSON(OutputStream out) {
        // The stream is wrapped but not closed here, so the caller keeps ownership of out; the
        // JSON is indented by two spaces.
        PrintStream ps = new PrintStream(out);
        ps.println(buildJSON().toString(2));
    }

    /**
     * Writes the YAML response to the output stream.
     *
     * @param out   The output stream
     */
    public void writeYAML(OutputStream out) {
        PrintStream ps = new PrintStream(out);
        // YAML is converted from the same JSON object, so both formats carry the same keys and
        // masking.
        ps.println(JSONUtils.toYAML(buildJSON()));
    }

    /**
     * Each top-level key is written only when its section has content, so an empty export yields
     * an empty object.
     */
    private JSONObject buildJSON() {
        JSONObject json = new JSONObject();

        if (this.root != null)
            Name.setThreadRoot(this.root);
        else
            Name.clearThreadRoot();

        try {
            // Configs
            if (hasConfigs()) {
                // Secret config values are shown only to callers with WRITE on the configuration
                // directory; with READ alone a secret config is exported as eight asterisks.
                boolean showSecrets =
                    checkAccess(BlissUtils.ACL_DIR_CONFIGURATION,
                                ACL.Permission.WRITE);
                JSONArray array = new JSONArray();
                for (Config config : getConfigs())
                    array.put(new ConfigProperty(config.getName(),
                                                 ((config.isSecret()&&
                                                   !showSecrets)?
                                                  "********":
                                                  config.getValue().toString())).
                                  toJSON());
                json.put(JSON_CONFIGS, array);
            }

            // Roles
            if (hasRoles()) {
                JSONArray array = new JSONArray();
                for (Role role : getRoles())
                    array.put(role.toJSON());
                json.put(JSON_ROLES, array);
            }

            // Users
            if (hasUsers()) {
                JSONArray array = new JSONArray();
                for (User user : getUsers())
                    array.put(user.toJSON());
                json.put(JSON_USERS, array);
            }

            // Nests the ACL-related sections (names, hosts, protected) under one "acls" key
            // instead of placing them at the top level.
            JSONObject object = new JSONObject();

            // ACLs
            if (hasACLs()) {
                JSONArray array = new JSONArray();
                for (ACL acl : getACLs())
                    array.put(acl.toJSON());
                // Name ACLs go under "names", not under "acls", because "acls" is already the
                // parent key.
                object.put(JSON_NAMES, array);
            }

            // HostACLs
            if (hasHostACLs()) {
                JSONArray array = new JSONArray();
                for (HostACL acl : getHostAcls())
                    array.put(acl.toJSON());
                object.put(JSON_HOSTS, array);
            }

            // Protected
            JSONObject obj = new JSONObject();

            // Hosts and users share the key names used elsewhere but sit inside the nested
            // protected object.
            if (hasProtected(Protected.Type.HOST)) {
                JSONArray array = new JSONArray();
                for (String host : getProtected(Protected.Type.HOST))
                    array.put(host);
                obj.put(JSON_HOSTS, array);
            }

            if (hasProtected(Protected.Type.USER)) {
                JSONArray array = new JSONArray();
                for (String user : getProtected(Protected.Type.USER))
                    array.put(user);
                obj.put(JSON_USERS, array);
            }

            // Empty nested objects are dropped, so an export holding only protected users becomes
            // {"acls":{"protected":{"users":[...]}}}.
            if (!obj.keySet().isEmpty())
                object.put(JSON_PROTECTED, obj);

            if (!object.keySet().isEmpty())
                json.put(JSON_ACLS, object);

            // Calendars
            if (hasCalendars()) {
                JSONArray array = new JSONArray();
                for (Calendar calendar : getCalendars())
                    array.put(calendar.toJSON());
                json.put(JSON_CALENDARS, array);
            }

            // Properties
            if (hasProperties()) {
                JSONArray array = new JSONArray();
                for (Property property : getProperties()) {
                    // The flag passed to toJSON is whether the caller has WRITE on the property's
                    // group, checked item by item.
                    array.put(property.
                                  toJSON(checkAccess(property.
                                                         getGroup(),
                                                     ACL.Permission.WRITE)));
                }
                json.put(JSON_PROPERTIES, array);
            }

            // Jobs
            if (hasJobs()) {
                JSONArray array = new JSONArray();
                for (Job job : getJobs()) {
                    // As with properties, each job is rendered with a flag for WRITE access on the
                    // job's own name.
                    array.put(job.toJSON(checkAccess(job.getName(),
                                                     ACL.Permission.WRITE)));
                }
                json.put(JSON_JOBS, array);
            }
        }
        finally {
            // Runs on every exit, exceptions included, so the root set above does not stay in
            // place on this thread after the build.
            Name.clearThreadRoot();
        }

        return json;
    }

    /**
     * Returns {@code true} if the name is already taken.
     *
     * @param name The name to be checked
     * @return      {@code true} if the name is already taken
     */
    public boolean exists(Name name) {
        // Checks the maps that DataValidator.exists checks, but for its ACL groups, which an export
        // does not hold.
        return (this.groups.containsKey(name)||
                this.acls.containsKey(name)||
                this.calendars.containsKey(name)||
                this.calendarGroups.containsKey(name)||
                this.jobs.containsKey(name)||
                this.jobGroups.containsKey(name));
    }

    /**
     * Returns the set of {@code DataType} added.
     *
     * @return      The set of {@code DataType} added
     */
    public Set<DataType> getTypes() { return this.types; }

    /**
     * Adds the data identified by the name to the export.
     *
     * If the data is not accessible to the user then it is not exported.
     *
     * @param name  The name being exported
     * @param types The set of types to be generated
     */
    public void add(Name name, Set<DataType> types) {
        // ACLs
        if (types.contains(DataType.ACL))
            addNameACLs(name);

        // Special handling for root definitions
        if (name.equals(Name.ROOT)) {
            // Configs
            if (types.contains(DataType.CONFIG)&&
                checkAccess(BlissUtils.ACL_DIR_CONFIGURATION,
                            ACL.Permission.READ)) {
                // Configs, host ACLs and protected names are exported only for the root name and
                // only with READ on their directory.
                addConfigs();
            }

            // Host ACLs
            if (types.contains(DataType.HOST)&&
                checkAccess(BlissUtils.ACL_DIR_HOST_ACLS,
                            ACL.Permission.READ)) {
                addHostACLs();
            }

            // Protected
            if (types.contains(DataType.PROTECTED)&&
                checkAccess(BlissUtils.ACL_DIR_PROTECTED,
                            ACL.Permission.READ)) {
                // Host and user protected names are both gathered under the single PROTECTED type.
                addProtected(Protected.Type.HOST);
                addProtected(Protected.Type.USER);
            }

            // Users and roles
            if (types.contains(DataType.USER))
                addUsers();
            // Users and roles get no access check here because addUsers and addRoles check ADMIN
            // themselves.
            if (types.contains(DataType.ROLE))
                addRoles();
        }

        // Properties
        if (types.contains(DataType.PROPERTY))
            addProperties(name);

        // Calendars
        if (types.contains(DataType.CALENDAR))
            addCalendars(name);

        // Jobs
        if (types.contains(DataType.JOB))
            addJobs(name);
    }


    /**
     * includeConfigs adds only non-default configs, so CONFIG is recorded only if at least one
     * config differs from its default.
     */
    private void addConfigs() {
        includeConfigs();
        if (hasConfigs())
            this.types.add(DataType.CONFIG);
    }

    /**
     * ACLs stored under the name are sorted, then each is kept only if the caller has READ on that
     * ACL's own name.
     */
    private void addNameACLs(Name name) {
        // ACLs
        for (ACL acl :
                 CollectionUtils.sort(Hazelcast.getValues(this.acls, name))) {
            if (checkAccess(acl.getName(), ACL.Permission.READ))
                addACL(acl);
        }

        // hasACLs covers everything collected so far, including earlier add calls, so ACL stays
        // recorded once set.
        if (hasACLs())
            this.types.add(DataType.ACL);
    }

    private void addHostACLs() {
        includeHostACls();
        if (hasHostACLs())
            this.types.add(DataType.HOST);
    }

    /**
     * Not sorted here; the properties set orders itself with Property.FullComparator.
     */
    private void addProperties(Name name) {
        for (Property property :
                 Hazelcast.getValues(Hazelcast.getPropertyMap(getHazelcast()),
                                     name)) {
            // Access is checked against the property's group rather than against the name passed
            // in.
            if (checkAccess(property.getGroup(), ACL.Permission.READ))
                addProperty(property);
        }
        if (hasProperties())
            this.types.add(DataType.PROPERTY);
    }

    /**
     * Called once per protected type, so PROTECTED is recorded if either the host or the user set
     * is non-empty.
     */
    private void addProtected(Protected.Type type) {
        includeProtected(type);
        if (hasProtected(type))
            this.types.add(DataType.PROTECTED);
    }

    /**
     * Calendars are looked up with the group tree and the calendar group map, so calendars reached
     * through groups of the name are found as well; they are sorted before the per-calendar READ
     * check.
     */
    private void addCalendars(Name name) {
        for (Calendar calendar :
                 CollectionUtils.
                 sort(Hazelcast.getValues(this.groups,this.calendarGroups,
                                          this.calendars,name))) {
            if (checkAccess(calendar.getName(), ACL.Permission.READ))
                addCalendar(calendar);
        }
        if (hasCalendars())
            this.types.add(DataType.CALENDAR);
    }

    /**
     * Mirrors addCalendars, using the job group map and the job map.
     */
    private void addJobs(Name name) {
        for (Job job :
                 CollectionUtils.
                 sort(Hazelcast.getValues(this.groups,this.jobGroups,
                                          this.jobs,name))) {
            if (checkAccess(job.getName(), ACL.Permission.READ))
                addJob(job);
        }
        if (hasJobs())
            this.types.add(DataType.JOB);
    }

    private void addUsers() {
        // Without ADMIN on the users directory, no users are added and USER is not recorded.
        if (checkAccess(BlissUtils.ACL_DIR_USERS, ACL.Permission.ADMIN)) {
            // Read-only Users are not exported
            for (User user : Hazelcast.getUserMap(getHazelcast()).values()) {
                // Read-only users are left out even for admins.
                if (!user.isReadOnly())
                    addUser(user);
            }
        }
        if (hasUsers())
            this.types.add(DataType.USER);
    }

    private void addRoles() {
        // Same ADMIN gate as users, here on the roles directory.
        if (checkAccess(BlissUtils.ACL_DIR_ROLES, ACL.Permission.ADMIN)) {
            for (Role role : Hazelcast.getRoleMap(getHazelcast()).values()) {
                // Read-only Roles are not exported
                if (!role.isReadOnly())
                    addRole(role);
            }
        }
        // ROLE is recorded only if at least one non-read-only role passed the gate.
        if (hasRoles())
            this.types.add(DataType.ROLE);
    }

}
