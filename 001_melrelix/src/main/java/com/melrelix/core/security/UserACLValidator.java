package com.melrelix.core.security;

import com.melrelix.core.Configs;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MapEvent;
import com.hazelcast.core.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Support validation and querying of user context related ACLs.
 */
public class UserACLValidator implements EntryListener<Name, ACL> {

    /**
     * The name of the administrator user, the only user that is not limited by the ACLs.
     */
    @StringConfig.Annotation(defaultValue = "admin", regex = ".+")
    public static final String CONFIG_ADMIN_USER_NAME = "melrelix.admin.user.name";

    /**
     * Validators are cached by Hazelcast instance name and then by user; the cache is only touched
     * inside the synchronized getInstance.
     */
    private static Map<String, Map<User, UserACLValidator>> validators = new HashMap<>();

    private User user;
    private boolean admin;
    private boolean adminUser;
    private ACLValidator validator;
    /**
     * This map is keyed by ACL name and is rebuilt in full by refresh.
     */
    private volatile Map<Name, ACL> userAcls = new TreeMap<>();
    private MultiMap<Name, ACL> acls;

    /**
     * Get an ACL Validator instance associated with a specific hazelcast.
     *
     * @param hazelcast instance.
     * @param user the user who's ACLs are being validated.
     * @return ACL Validator instance for the hazelcast.
     */
    public synchronized static UserACLValidator getInstance(HazelcastInstance hazelcast, User user) {
        String name = hazelcast.getName();
        Map<User, UserACLValidator> userValidators = validators.get(name);
        if (userValidators == null) {
            userValidators = new HashMap<>();
            validators.put(name, userValidators);
        }

        UserACLValidator validator = userValidators.get(user);
        if (validator == null) {
            validator = new UserACLValidator(hazelcast, user);
            userValidators.put(user, validator);
        }

        return validator;
    }

    // Constructor.
    private UserACLValidator(HazelcastInstance hazelcast, User user) {
        // The shared validator and user must be set before refresh, which reads both. The listener
        // is added first so that a change made meanwhile still triggers a refresh, and false asks
        // for events without values.
        this.validator = ACLValidator.getInstance(hazelcast);
        setUser(user);
        this.acls = Hazelcast.getACLMap(hazelcast);
        this.acls.addEntryListener(this, false);
        refresh();
    }

    public User getUser() {
        return this.user;
    }

    private void setUser(User user) {
        this.user = user;
        this.admin = user.hasRole(Role.ADMIN_NAME);
        // The admin user is matched by exact name against the configured
        // "melrelix.admin.user.name".
        this.adminUser = user.getName().equals(Configs.get("melrelix.admin.user.name"));
    }

    public Collection<ACL> getConsolidatedACLs() {
        return Collections.unmodifiableCollection(this.userAcls.values());
    }

    public boolean hasACLs(Name name) {
        return this.acls.containsKey(name);
    }

    public ACL getACLs(Name name) {
        Name n = name;
        // This walks up through the group names to the nearest entry, then falls back to ROOT. The
        // result is null when not even ROOT has an entry.
        do {
            ACL acl = this.userAcls.get(n);
            if (acl != null) {
                return acl;
            }
            n = n.getGroup();
        } while (n != null);

        return this.userAcls.get(Name.ROOT);
    }

    public boolean hasPermission(Name name, ACL.Permission permission) {
        return getACLs(name).hasPermission(permission);
    }

    public boolean hasPermission(Name name, ACL.Permission... permissions) {
        return getACLs(name).hasPermission(permissions);
    }

    public boolean isAdmin() {
        return this.admin;
    }

    public boolean isAdminUser() {
        return this.adminUser;
    }

    /**
     * Refresh the user itself.
     *
     * @param user the new user that needs to be refresh as it has changed.
     */
    public void refreshUser(User user) {
        // Only the same user may be refreshed, and a rebuild happens only when its JSON form has
        // changed.
        if (!this.user.getName().equals(user.getName())) {
            throw new IllegalArgumentException("cannot refresh with a different user");
        }

        if (!JSONUtils.equals(this.user, user)) {
            setUser(user);
            refresh();
        }
    }

    // reset the local ACLs.
    private void refresh() {
        // A new map is built and swapped in, so entries removed from the shared map disappear here
        // too.
        Map<Name, ACL> rebuilt = new TreeMap<>();
        for (ACL acl : this.validator.getConsolidatedACLs(user)) {
            rebuilt.put(acl.getName(), acl);
        }
        this.userAcls = rebuilt;
    }

    @Override
    public void entryAdded(EntryEvent<Name, ACL> event) {
        // Any change rebuilds every entry, whichever ACL changed.
        refresh();
    }

    @Override
    public void entryRemoved(EntryEvent<Name, ACL> event) {
        refresh();
    }

    @Override
    public void entryUpdated(EntryEvent<Name, ACL> event) {
        refresh();
    }

    /**
     * Evictions leave the local copy unchanged, while a cleared map triggers a rebuild.
     */
    @Override
    public void entryEvicted(EntryEvent<Name, ACL> event) {
    }

    @Override
    public void mapEvicted(MapEvent event) {
    }

    @Override
    public void mapCleared(MapEvent event) {
        refresh();
    }

}
