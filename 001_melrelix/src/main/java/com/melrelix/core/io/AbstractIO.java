package com.melrelix.core.io;

import com.melrelix.core.Configs;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.config.Config;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

/**
 * The abstract base class for import and export
 */
public abstract class AbstractIO {

    /**
     * One logger shared by all import/export subclasses.
     */
    static final Logger logger = LogUtils.getLogger(AbstractIO.class);

    // JSON keys used in YAML and JSON import/export file formats
    public static final String JSON_ACLS = "acls";
    public static final String JSON_CALENDARS = "calendars";
    public static final String JSON_CONFIGS = "configs";
    public static final String JSON_HOSTS = "hosts";
    public static final String JSON_JOBS = "jobs";
    public static final String JSON_NAMES = "names";
    public static final String JSON_PROPERTIES = "properties";
    public static final String JSON_PROTECTED = "protected";
    public static final String JSON_ROLES = "roles";
    public static final String JSON_USERS = "users";


    /**
     * Enumeration of types of data that can be imported and exported
     */
    public enum DataType {
        // Populations
        USER(      0x0001, "User"),
        /**
         * Each single type owns one distinct bit, so sets of types can be merged with bitwise OR.
         */
        ROLE(      0x0002, "Role"),

        ACL(       0x0004, "ACL"),
        CALENDAR(  0x0008, "Calendar"),
        CONFIG(    0x0010, "Config"),
        JOB(       0x0020, "Job"),
        HOST(      0x0040, "Host"),
        PROTECTED( 0x0080, "Protected"),
        PROPERTY(  0x0100, "Property"),

        /**
         * DEFAULT is JOB|CALENDAR|PROPERTY = 0x20|0x08|0x100 = 0x128.
         */
        DEFAULT(JOB.getBits()|CALENDAR.getBits()
                |PROPERTY.getBits(), "Default"),

        /**
         * 0xFFFF covers every defined single-type bit. Spare bits set here are ignored by
         * getTypes.
         */
        ALL(      0xFFFF, "All");

        private int bits;
        private String label;
        private DataType(int bits, String label) {
            this.bits = bits;
            this.label = label;
        }
        public int getBits() {
            return this.bits;
        }
        public String getLabel() {
            return this.label;
        }

        /**
         * Returns the default data types.
         *
         * @return      The default data types
         */
        public static Set<DataType> getDefaultTypes() {
            // Expands DEFAULT into JOB, CALENDAR and PROPERTY; the DEFAULT constant itself is
            // never in the result.
            return DataType.getTypes(DataType.DEFAULT.bits);
        }

        /**
         * Returns the most specific type containing all the types in the set.
         *
         * @param types The set of types
         * @return      The union of the types
         */
        public static Set<DataType> consolidateTypes(Set<DataType> types) {
            // ORs the bits of every type, e.g. {JOB, ALL} gives 0xFFFF and therefore all nine
            // single types. An empty set gives an empty result.
            int bits = 0;
            for (AbstractIO.DataType dt :types) {
                bits |= dt.bits;
            }

            return DataType.getTypes(bits);
        }

        /**
         * Maps bits back to single types only, so DEFAULT and ALL never appear in the output. A
         * new single type must be added here or it will be silently dropped.
         */
        private static Set<DataType> getTypes(int bits) {
            Set<DataType> consolidated = new HashSet<DataType>();

            if ((bits&DataType.ACL.bits) != 0)
                consolidated.add(DataType.ACL);

            if ((bits&DataType.CALENDAR.bits) != 0)
                consolidated.add(DataType.CALENDAR);

            if ((bits&DataType.CONFIG.bits) != 0)
                consolidated.add(DataType.CONFIG);

            if ((bits&DataType.HOST.bits) != 0)
                consolidated.add(DataType.HOST);

            if ((bits&DataType.JOB.bits) != 0)
                consolidated.add(DataType.JOB);

            if ((bits&DataType.PROPERTY.bits) != 0)
                consolidated.add(DataType.PROPERTY);

            if ((bits&DataType.PROTECTED.bits) != 0)
                consolidated.add(DataType.PROTECTED);

            if ((bits&DataType.ROLE.bits) != 0)
                consolidated.add(DataType.ROLE);

            if ((bits&DataType.USER.bits) != 0)
                consolidated.add(DataType.USER);

            return consolidated;
        }

        /**
         * Returns the {@code DataType} associated with the given name.
         *
         * @param name The name associated with the data type
         * @return      The data type for the named type
         */
        public static DataType getDataType(String name) {
            // Case-insensitive, and singular and plural forms are both accepted. "default" is not
            // accepted, unknown names throw IllegalArgumentException, and a null name throws
            // NullPointerException.
            switch(name.toLowerCase()) {
            case "acl": case "acls": return DataType.ACL;
            case "all": return DataType.ALL;
            case "calendar": case "calendars": return DataType.CALENDAR;
            case "config": case "configs": return DataType.CONFIG;
            case "host": case "hosts": return DataType.HOST;
            case "job": case "jobs": return DataType.JOB;
            case "property": case "properties": return DataType.PROPERTY;
            case "protected": return DataType.PROTECTED;
            case "role": case "roles": return DataType.ROLE;
            case "user": case "users": return DataType.USER;
            default: throw new IllegalArgumentException(name);
            }
        }
    }


    /**
     * Enumeration of dataformat types that can be imported and exported
     */
    public enum DATA_FORMAT { JSON, YAML }

    private CommandConnection connection;
    /**
     * TreeSets keep the export in sorted order and drop duplicates. Two elements are duplicates
     * when compareTo returns 0, not when equals is true, so elements must be Comparable.
     */
    private Set<ACL> acls = new TreeSet<ACL>();
    private Set<Calendar> calendars = new TreeSet<Calendar>();
    private Set<Config> configs = new TreeSet<Config>();
    private Set<HostACL> hostAcls = new TreeSet<HostACL>();
    private Set<Job> jobs = new TreeSet<Job>();
    /**
     * Properties use FullComparator instead of natural ordering to decide both their order and
     * what counts as a duplicate.
     */
    private Set<Property> properties = new TreeSet<Property>(
                                               new Property.FullComparator());
    /**
     * Protected names are kept as plain strings, one set per Protected.Type.
     */
    private Set<String> protectedHosts = new TreeSet<String>();
    private Set<String> protectedUsers = new TreeSet<String>();
    private Set<User> users = new TreeSet<User>();
    private Set<Role> roles = new TreeSet<Role>();


    protected AbstractIO(CommandConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns the upstream connection.
     *
     * @return      The upstream connection
     */
    protected CommandConnection getConnection() {
        return this.connection;
    }

    /**
     * Returns the upstream HazelcastInstance.
     *
     * @return      The upstream HazelcastInstance
     */
    protected HazelcastInstance getHazelcast() {
        return this.connection.getHazelcast();
    }

    /**
     * Sends the command and waits for the response.
     *
     * @param command The command to be sent
     * @return      The response message
     */
    protected ResultMessage sendReceive(CommandMessage command) {
        return this.connection.sendReceive(command);
    }

    /**
     * Is {@code true} if no data has been added.
     *
     * @return      {@code true} if no data has been added
     */
    public boolean isEmpty() {
        // Every set is consulted, so an export holding only configs is not empty.
        return (this.acls.isEmpty()&&this.calendars.isEmpty()
                &&this.configs.isEmpty()
                &&this.hostAcls.isEmpty()&&this.jobs.isEmpty()
                &&this.properties.isEmpty()
                &&this.protectedHosts.isEmpty()
                &&this.protectedUsers.isEmpty()
                &&this.users.isEmpty()&&this.roles.isEmpty());
    }

    /**
     * Adds the ACL.
     *
     * @param acl   The ACL to be added
     */
    protected void addACL(ACL acl) {
        this.acls.add(acl);
    }

    /**
     * Is {@code true} if any ACLs have been added.
     *
     * @return      {@code true} if any ACLs have been added
     */
    public boolean hasACLs() {
        return !this.acls.isEmpty();
    }

    /**
     * Returns the set of ACLs.
     *
     * @return      The set of ACLs
     */
    public Set<ACL> getACLs() {
        // Returns the live set, so changes made by the caller alter what will be exported. The
        // other getters behave the same way.
        return this.acls;
    }

    /**
     * Adds the Calendar.
     *
     * @param calendar   The Calendar to be added
     */
    protected void addCalendar(Calendar calendar) {
        this.calendars.add(calendar);
    }

    /**
     * Is {@code true} if any Calendars have been added.
     *
     * @return      {@code true} if any Calendars have been added
     */
    public boolean hasCalendars() {
        return !this.calendars.isEmpty();
    }

    /**
     * Returns the set of calendars.
     *
     * @return      The set of calendars
     */
    public Set<Calendar> getCalendars() {
        return this.calendars;
    }

    /**
     * Adds the configuration.
     *
     * @param config   The configuration to be added
     */
    public void addConfig(Config config) {
        this.configs.add(config);
    }

    /**
     * Includes all non-default configurations in the export.
     */
    public void includeConfigs() {
        // Configs still at their default value are skipped, so only overridden settings are
        // exported.
        for (Config config : Configs.getConfigs(false)) {
            if (!config.isDefault())
                this.configs.add(config);
        }
    }

    /**
     * Is {@code true} if any configs have been added.
     *
     * @return      {@code true} if any configs have been added
     */
    public boolean hasConfigs() {
        return !this.configs.isEmpty();
    }

    /**
     * Returns the set of configs.
     *
     * @return      The set of configs
     */
    public Set<Config> getConfigs() {
        return this.configs;
    }

    /**
     * Adds the HostACL.
     *
     * @param acl   The HostACL to be added
     */
    public void addHostACL(HostACL acl) {
        this.hostAcls.add(acl);
    }

    /**
     * Includes all HostACLs in the export.
     */
    public void includeHostACls() {
        // Takes every host ACL in the cache with no permission check. Callers must check access
        // before calling.
        this.hostAcls.addAll(Hazelcast.getACLHostMap(
                                            this.connection.getHazelcast()).
                                                               values());
    }

    /**
     * Is {@code true} if any HostACLs have been added.
     *
     * @return      {@code true} if any HostACLs have been added
     */
    public boolean hasHostACLs() {
        return !this.hostAcls.isEmpty();
    }

    /**
     * Returns the set of HostACLs.
     *
     * @return      The set of HostACLs
     */
    public Set<HostACL> getHostAcls() {
        return this.hostAcls;
    }

    /**
     * Adds the job.
     *
     * @param job   The job to be added
     */
    protected void addJob(Job job) {
        this.jobs.add(job);
    }

    /**
     * Is {@code true} if any jobs have been added.
     *
     * @return      {@code true} if any jobs have been added
     */
    public boolean hasJobs() {
        return !this.jobs.isEmpty();
    }

    /**
     * Returns the set of jobs.
     *
     * @return      The set of jobs
     */
    public Set<Job> getJobs() {
        return this.jobs;
    }

    /**
     * Adds the property.
     *
     * @param property The property to be added
     */
    public void addProperty(Property property) {
        this.properties.add(property);
    }

    /**
     * Is {@code true} if any properties have been added.
     *
     * @return      {@code true} if any properties have been added
     */
    public boolean hasProperties() {
        return !this.properties.isEmpty();
    }

    /**
     * Returns the set of properties.
     *
     * @return      The set of properties
     */
    public Set<Property> getProperties() {
        return this.properties;
    }

    /**
     * Adds the protected name.
     *
     * @param type  The Protected type of the name
     * @param value The protected name
     */
    public void addProtected(Protected.Type type, String value) {
        // Only HOST and USER are stored. Any other type is logged and the value is dropped.
        switch (type) {
        case HOST: this.protectedHosts.add(value); break;
        case USER: this.protectedUsers.add(value); break;
        default: logger.error("unsupported protected type {}", type.toString());
        }
    }

    /**
     * Includes all Protected Names in the export.
     *
     * @param type  The Protected type of the name
     */
    public void includeProtected(Protected.Type type) {
        switch (type) {
        case HOST:
            // Copies every protected name of this type from the cache with no permission check.
            // Callers must check access first.
            this.protectedHosts.addAll(Hazelcast.getProtectedNames(
                                            this.connection.getHazelcast()).
                                                            get(type));
            break;
        case USER:
            this.protectedUsers.addAll(Hazelcast.getProtectedNames(
                                            this.connection.getHazelcast()).
                                                            get(type));
            break;
        default: logger.error("unsupported protected type {}", type.toString());
        }
    }

    /**
     * Is {@code true} if any protected names have been added.
     *
     * @param type  The Protected type of the name
     * @return      {@code true} if any protected names have been added
     */
    public boolean hasProtected(Protected.Type type) {
        switch (type) {
        case HOST: return !this.protectedHosts.isEmpty();
        case USER: return !this.protectedUsers.isEmpty();
        // An unsupported type is logged and reported as having nothing.
        default: logger.error("unsupported protected type {}", type.toString());
        return false;
        }
    }

    /**
     * Returns the set of protected names.
     *
     * @param type  The Protected type of the name
     * @return      The set of protected names
     */
    public Set<String> getProtected(Protected.Type type) {
        switch (type) {
        case HOST: return this.protectedHosts;
        case USER: return this.protectedUsers;
        default: logger.error("unsupported protected type {}", type.toString());
        // A fresh empty set on every call, so anything added to it is lost.
        return new TreeSet<String>();
        }
    }

    /**
     * Adds the role.
     *
     * @param role  The role to be added
     */
    protected void addRole(Role role) {
        this.roles.add(role);
    }

    /**
     * Is {@code true} if any roles have been added.
     *
     * @return      {@code true} if any roles have been added
     */
    public boolean hasRoles() {
        return !this.roles.isEmpty();
    }

    /**
     * Returns the set of roles.
     *
     * @return      The set of roles
     */
    public Set<Role> getRoles() {
        return this.roles;
    }

    /**
     * Adds the user.
     *
     * @param user  The user to be added
     */
    protected void addUser(User user) {
        this.users.add(user);
    }

    /**
     * Is {@code true} if any users have been added.
     *
     * @return      {@code true} if any users have been added
     */
    public boolean hasUsers() {
        return !this.users.isEmpty();
    }

    /**
     * Returns the set of users.
     *
     * @return      The set of users
     */
    public Set<User> getUsers() {
        return this.users;
    }

    /**
     * Is {@code true} if the current user has the requested permission.
     *
     * Administrative users always have access.
     *
     * @param name  The name being accessed
     * @param permission The requested permission
     * @return      {@code true} if access is granted
     */
    public boolean checkAccess(Name name, ACL.Permission permission) {
        // Admin users short-circuit, so per-name permissions are never consulted for them.
        return (this.connection.isAdminUser()||
                this.connection.hasPermission(name, permission));
    }

}
