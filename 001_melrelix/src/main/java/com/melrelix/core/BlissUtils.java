/*
 * Defines fixed Name constants for well-known paths. ACL_DIR is a root, and each ACL_DIR_ constant
 * is built from it with the two-argument Name.parse. The admin and calendar directories are parsed
 * from their own absolute strings. Every field is static final and is set once, during class
 * initialisation.
 */
package com.melrelix.core;

/** Useful Bliss utilities.
 *
 */
public class BlissUtils
{
    /**
     * This must stay declared first, because the constants below pass it to Name.parse and static
     * initialisers run in textual order.
     */
    public static final Name ACL_DIR                    = Name.parse("/_melrelix");
    /**
     * Each child passes ACL_DIR and a single segment to Name.parse, so all of them depend on the
     * value set above.
     */
    public static final Name ACL_DIR_AGENTS             = Name.parse(ACL_DIR, "agents");
    public static final Name ACL_DIR_ANNOUNCEMENTS     = Name.parse(ACL_DIR, "announcements");
    public static final Name ACL_DIR_CALENDARS          = Name.parse(ACL_DIR, "calendars");
    public static final Name ACL_DIR_CHANGES            = Name.parse(ACL_DIR, "changes");
    public static final Name ACL_DIR_CONFIGURATION      = Name.parse(ACL_DIR, "configuration");
    public static final Name ACL_DIR_CONNECTIONS        = Name.parse(ACL_DIR, "connections");
    public static final Name ACL_DIR_ICALENDARS         = Name.parse(ACL_DIR, "icalendars");                 // External icalendars
    public static final Name ACL_DIR_QUEUES             = Name.parse(ACL_DIR, "queues");
    public static final Name ACL_DIR_ROLES              = Name.parse(ACL_DIR, "roles");
    public static final Name ACL_DIR_SERVERS            = Name.parse(ACL_DIR, "servers");
    public static final Name ACL_DIR_SERVICES           = Name.parse(ACL_DIR, "services");
    public static final Name ACL_DIR_STATUSES           = Name.parse(ACL_DIR, "statuses");                  // Statuses for calendar
    public static final Name ACL_DIR_USERS              = Name.parse(ACL_DIR, "users");                     // Generic users available to all services
    public static final Name ACL_DIR_PROTECTED          = Name.parse(ACL_DIR, "protected");
    /**
     * The segment here is "host", not the constant's longer name.
     */
    public static final Name ACL_DIR_HOST_ACLS          = Name.parse(ACL_DIR, "host");

    public static final Name ADMIN_DIR                  = Name.parse("/admin");                             // Administration scripts and information
    public static final Name CALENDAR_DIR               = Name.parse("/calendar");                          // Calendar(s) and cruft



}
