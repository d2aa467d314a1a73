package com.melrelix.core.security;

import com.melrelix.core.Role;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Support validation and querying of user context related ACLs.
 */
public class HostACLValidator {

    /**
     * There is one validator per Hazelcast instance name. This plain HashMap is only touched
     * inside the synchronized getInstance.
     */
    private static Map<String, HostACLValidator> validators = new HashMap<>();

    /**
     * This is a placeholder user pattern that getACLs replaces with the caller's own name. The '.'
     * means it never passes isValidUserName.
     */
    public static final String userNamePattern = "user.name";

    /**
     * A name starts with a letter or underscore, then letters, digits, '_' or '-'.
     */
    private static final Pattern userNameRegex = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_-]*$");

    MultiMap<String, HostACL> acls;
    private MultiMap<Protected.Type, String> protectedNames;

    /**
     * Get an ACL Validator instance associated with a specific hazelcast.
     *
     * @param hazelcast instance.
     * @return ACL Validator instance for the hazelcast.
     */
    public synchronized static HostACLValidator getInstance(HazelcastInstance hazelcast) {
        String name = hazelcast.getName();
        HostACLValidator validator = validators.get(name);
        if (validator == null) {
            validator = new HostACLValidator(hazelcast);
            validators.put(name, validator);
        }

        return validator;
    }

    // Constructor.
    protected HostACLValidator(HazelcastInstance hazelcast) {
        this.acls = Hazelcast.getACLHostMap(hazelcast);
        this.protectedNames = Hazelcast.getProtectedNames(hazelcast);
    }

    public Collection<HostACL> getACLs() {
        return this.acls.values();
    }

    public Collection<HostACL> getACLs(User user) {
        return getACLs(user, false);
    }

    private Collection<HostACL> getACLs(User user, boolean insertUserName) {
        String userName = user.getName();
        // The TreeSet merges duplicates (by compareTo) found under the user name, its roles and
        // everyone.
        Set<HostACL> list = new TreeSet<>(this.acls.get(userName));
        for (String roleName : user.getRoles()) {
            list.addAll(this.acls.get(roleName));
        }
        list.addAll(this.acls.get(Role.EVERYONE_NAME));

        // With no ACL at all, the user falls back to acting as themselves, with a null host
        // pattern.
        if (list.isEmpty()) {
            list.add(new HostACL(userName, userNamePattern, null));
        }

        if (insertUserName) {
            for (HostACL acl : list) {
                if (acl.getUserPattern().equals(userNamePattern)) {
                    acl.setUserPattern(userName);
                }
            }
        }

        return list;
    }

    public Collection<HostACL> getACLs(String userRole) {
        return this.acls.get(userRole);
    }

    public boolean hasACL(String userRole) {
        return this.acls.containsKey(userRole);
    }

    public boolean hasPermission(User user, String userName, String hostName) {
        // The placeholder is substituted so that "user.name" ACLs match the caller's own name.
        for (HostACL acl : getACLs(user, true)) {
            if (hasPermission(acl, userName, hostName)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPermission(String userRole, String userName, String hostName) {
        for (HostACL acl : this.acls.get(userRole)) {
            if (hasPermission(acl, userName , hostName)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPermission(HostACL acl, String userName, String hostName) {
        // Validating first also guarantees that isProtected below never gets a null user name.
        if (!isValidUserName(userName)) {
            return false;
        }
        if (!acl.matches(userName, hostName)) {
            return false;
        }
        // A protected name passes only when the ACL pattern is that exact text, not a wildcard
        // that happens to match it. The comparison is case-sensitive, although isProtected
        // lower-cases its argument.
        if (hostName != null && isProtected(Protected.Type.HOST, hostName) && !hostName.equals(acl.getHostPattern())) {
            return false;
        }
        if (isProtected(Protected.Type.USER, userName) && !userName.equals(acl.getUserPattern())) {
            return false;
        }
        return true;
    }

    /**
     * Does a user have a certain host permission.
     *
     * @param user to be checked.
     * @param hostName for the host in question.
     * @return true if the user has permission to this host.
     */
    public boolean hasHostPermission(User user, String hostName) {
        // The placeholder is not substituted here, because only the host pattern is checked.
        for (HostACL acl : getACLs(user)) {
            if (hasHostPermission(acl, hostName)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasHostPermission(HostACL acl, String hostName) {
        if (!acl.matchesHostName(hostName)) {
            return false;
        }

        if (hostName != null && isProtected(Protected.Type.HOST, hostName) && !hostName.equals(acl.getHostPattern())) {
            return false;
        }

        return true;
    }

    private Set<String> getUserNamePatterns(User user) {
        Set<String> names = new HashSet<>();

        for (HostACL acl : getACLs(user, true)) {
            names.add(acl.getUserPattern());
        }

        return names;
    }

    /**
     * Can the user change their user name.
     *
     * @param user who's permission it to change their user name.
     * @return true if they have permission.
     */
    public boolean canChangeUserName(User user) {
        Set<String> names = getUserNamePatterns(user);

        // Exactly one pattern that is a literal valid name, such as {"bob"}, fixes the user name.
        // {"b*"}, or two or more patterns, leaves it changeable.
        return names.size() == 1 ? !isValidUserName(names.iterator().next()) : true;
    }

    /**
     * The default user name to act as for a user.
     *
     * @param user who's default name is being queried.
     * @return the user's own name if it is valid and they have permission,
     * otherwise the single user pattern if it is a valid name, otherwise null.
     */
    public String getDefaultUserName(User user) {
        String name = user.getName();
        if (isValidUserName(name) && hasUserPermission(user, name)) {
            return name;
        }

        Set<String> names = getUserNamePatterns(user);
        if(names.size() != 1) {
            return null;
        }

        name = names.iterator().next();
        return isValidUserName(name) ? name : null;
    }

    public boolean isValidUserName(String name) {
        return name != null && userNameRegex.matcher(name).matches();
    }

    public boolean hasUserPermission(User user, String userName) {
        for (HostACL acl : getACLs(user, true)) {
            if (hasUserPermission(acl, userName)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUserPermission(HostACL acl, String userName) {
        if (!isValidUserName(userName)) {
            return false;
        }
        if (!acl.matchesUserName(userName)) {
            return false;
        }
        if (isProtected(Protected.Type.USER, userName) && !userName.equals(acl.getUserPattern())) {
            return false;
        }
        return true;
    }

    public Collection<String> getProtectedNames(Protected.Type type) {
        return this.protectedNames.get(type);
    }

    public boolean isProtected(Protected.Type type, String name) {
        // The name is lower-cased before lookup, so stored names must be lower case to match. A
        // null name throws NullPointerException.
        return this.protectedNames.containsEntry(type, name.toLowerCase());
    }

}
