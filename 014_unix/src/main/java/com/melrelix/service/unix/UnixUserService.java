/*
 * Exposes Unix accounts and groups as users and roles: group entries whose names carry a
 * configured prefix become roles with the prefix removed, and passwd entries become users whose
 * roles are their primary group plus each kept group listing them as a member. Two inner caches
 * hold this data, either in local maps or in Hazelcast maps under a cluster lock, and each reloads
 * the whole passwd or group database when its expiry passes or a refresh is forced. Building a
 * user reads the group cache while the user lock is held. init must run before any lookup because
 * it sets the POSIX handle, the PAM service and the prefix settings.
 */
package com.melrelix.service.unix;

import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Role;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.hazelcast.core.HazelcastInstance;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jnr.posix.Group;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;
import jnr.posix.Passwd;

import org.apache.logging.log4j.Logger;
import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;

/**
 * User service using unix passwd and group files.
 */
public class UnixUserService extends UserService {

    static final Logger logger = LogUtils.getLogger(UnixUserService.class);

    public static final String SERVICE_NAME = "Unix";

    /**
     * Lifetime of both caches, converted to milliseconds in init; the default of 15 minutes puts
     * each expiry 900000 ms after a reload.
     */
    @PeriodConfig.Annotation(
            defaultValue = "15 minutes")
    public static final String UNIX_CACHE_PERIOD = "unix.refresh.period";
    /**
     * Only groups starting with this prefix become roles, and the prefix is cut off: with the
     * default, group bc_admin gives role admin while wheel is skipped; an empty prefix keeps every
     * group under its full name.
     */
    @StringConfig.Annotation(
            defaultValue = "bc_")
    public static final String UNIX_GROUP_PREFIX = "unix.group.prefix";
    /**
     * When true, an account that ends up with no role is not cached and resolves to null.
     */
    @BooleanConfig.Annotation
    public static final String UNIX_GROUP_REQUIRED = "unix.group.required";
    /**
     * Name of the PAM service whose configuration checks passwords in authenticateUser.
     */
    @StringConfig.Annotation(
            defaultValue = "login")
    public static final String UNIX_PAM_AUTH_SERVICE = "unix.pam.auth.service";

    private POSIX posix;
    private PAM pam;
    private boolean groupRequired;
    private String groupPrefix;
    /**
     * Zero turns off the prefix filter in GroupCache.updateCache.
     */
    private int groupPrefixLength;
    private long cachePeriod;
    private UserCache users;
    private GroupCache groups;

    public UnixUserService() {
        this(null);
    }

    /**
     * With a Hazelcast instance both caches use cluster-wide maps and locks under fixed names, so
     * every service built on that cluster shares the same data; with null they use plain maps and
     * a ReentrantLock.
     */
    public UnixUserService(HazelcastInstance hazelcast) {
        super(SERVICE_NAME);
        groups = new GroupCache(hazelcast);
        users = new UserCache(hazelcast);
    }

    @Override
    protected void init() throws ServiceException {
        // The settings are read here rather than in the constructor, so the caches must not be
        // queried before init has run.
        super.init();
        posix = POSIXFactory.getPOSIX();
        try {
            pam = new PAM((String) Configs.get(UNIX_PAM_AUTH_SERVICE));
        } catch (PAMException e) {
            throw new ServiceException(e);
        }
        groupRequired = (Boolean) Configs.get(UNIX_GROUP_REQUIRED);
        groupPrefix = (String) Configs.get(UNIX_GROUP_PREFIX);
        groupPrefixLength = groupPrefix.length();
        cachePeriod = ((Period) Configs.get(UNIX_CACHE_PERIOD))
                .getMilliseconds();
    }

    public User authenticateUser(String name, String password)
            throws ServiceException {
        // Resolving the user first, with the cache bypassed, rejects unknown names and, when a
        // group is required, role-less accounts before PAM is asked.
        User user = users.getUser(name, true);
        if (user == null) {
            return null;
        }
        try {
            // A null result from PAM means the password was not accepted.
            if (pam.authenticate(name, password) == null) {
                user = null;
            }
        } catch (PAMException e) {
            // Only these exact PAM messages (OpenPAM's and Linux-PAM's) count as a wrong password
            // and return null. Any other PAM failure is raised to the caller as a ServiceException.
            if (e.getMessage().equals(
                    "pam_authenticate failed : authentication error")
                    || e.getMessage().equals(
                    "pam_authenticate failed : Authentication failure")) {
                user = null;
            } else {
                throw new ServiceException(e);
            }
        }
        return user;
    }

    /**
     * With refresh set, the passwd entry is read again even when a cached user exists.
     */
    public User getUser(String name, boolean refresh) {
        return users.getUser(name, refresh);
    }

    /**
     * A null filter matches every user; the TreeSet returns them in User's natural order.
     */
    public Set<User> getUsers(Filter filter) {
        Set<User> set = new TreeSet<User>();
        for (User user : users.getUsers()) {
            if (filter == null || filter.matches(user.getName())) {
                set.add(user);
            }
        }
        return set;
    }

    public boolean isUser(String name) {
        return users.isUser(name);
    }

    /**
     * Roles carry the prefix-stripped group name, so a lookup must use admin, not bc_admin.
     */
    public Role getRole(String name) {
        return groups.isGroup(name) ? new Role(name) : null;
    }

    public Set<Role> getRoles(Filter filter) {
        Set<Role> set = new TreeSet<Role>();
        for (String name : groups.getGroups()) {
            if (filter == null || filter.matches(name)) {
                set.add(new Role(name));
            }
        }
        return set;
    }

    public boolean isRole(String name) {
        return groups.isGroup(name);
    }

    /**
     * Groups are reloaded first because each user's roles are built from the group cache during
     * the user reload.
     */
    public void refresh() {
        UnixUserService.logger.info("refreshing unix service");
        groups.updateCache(true);
        users.updateCache(true);
    }

    /**
     * Maps login names to built User objects; the lock is taken again inside updateCache while
     * public methods already hold it, so it must be reentrant.
     */
    private class UserCache {

        private Map<String, User> users;
        /**
         * Zero makes the first access reload, since the current time is always greater. This field
         * is kept per service instance even when the map is shared.
         */
        private long cacheExpiry = 0;
        private Lock lock;

        public UserCache(HazelcastInstance hazelcast) {
            if (hazelcast != null) {
                this.users = hazelcast.getMap("service.user.unix.users");
                this.lock = hazelcast.getLock("service.user.unix.users.lock");
            } else {
                this.users = new HashMap<String, User>();
                this.lock = new ReentrantLock();
            }
        }

        public boolean isUser(String name) {
            lock.lock();
            try {
                updateCache(false);
                return users.containsKey(name);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns the cached user unless it is missing, the caller bypasses the cache or the cache
         * has expired; in those cases, while isConnected() holds, the passwd entry is read again
         * and the rebuilt user is stored by createUser.
         */
        public User getUser(String name, boolean ignoreCache) {
            lock.lock();
            try {
                User user = users.get(name);
                if ((user == null || ignoreCache
                        || System.currentTimeMillis() > cacheExpiry)
                        && isConnected()) {
                    // A name with no passwd entry gives null here.
                    Passwd passwd = posix.getpwnam(name);
                    if (passwd != null) {
                        user = createUser(passwd);
                    } else {
                        user = null;
                    }
                }
                return user;
            } finally {
                lock.unlock();
            }
        }

        public Collection<User> getUsers() {
            lock.lock();
            try {
                updateCache(false);
                return new ArrayList<User>(users.values());
            } finally {
                lock.unlock();
            }
        }

        /**
         * Builds a User from a passwd entry, keeps it in the map unless the group rule rejects it,
         * and returns it or null.
         */
        private User createUser(Passwd passwd) {
            User user = new User(passwd.getLoginName(), passwd.getGECOS());
            String home = passwd.getHome();
            if (!StringUtils.isNullOrEmpty(home)) {
                try {
                    // A home value that is not a valid URI is logged and left unset; the user is
                    // still created.
                    user.setHome(new Name(home));
                } catch (URISyntaxException e) {
                    logger.warn("invalid home for unix {} - {}",
                            user.getName(), home);
                }
            }
            // This takes the group lock while the user lock is held.
            user.addRoles(groups.getGroups(passwd));
            // For example, with unix.group.required true, an account whose primary group is wheel
            // and which is listed in no bc_ group gets no roles and is dropped.
            if (groupRequired && user.getRoles().size() < 1) {
                user = null;
            } else {
                users.put(user.getName(), user);
            }
            return user;
        }

        /**
         * When isConnected() is false nothing is reloaded and the existing entries remain in use.
         */
        private void updateCache(boolean force) {
            if (!isConnected()) {
                return;
            }
            lock.lock();
            try {
                if (force || System.currentTimeMillis() > cacheExpiry) {
                    // Clearing before the scan removes accounts that have been deleted from the
                    // passwd database.
                    this.users.clear();
                    // setpwent rewinds the passwd enumeration so getpwent starts from the first
                    // entry; endpwent closes it afterwards.
                    posix.setpwent();
                    while (true) {
                        Passwd passwd = posix.getpwent();
                        if (passwd == null) {
                            break;
                        }
                        createUser(passwd);
                    }
                    posix.endpwent();
                    // The expiry is set only after a full scan, so an exception during the scan
                    // leaves the old expiry and the next call reloads again.
                    cacheExpiry = System.currentTimeMillis() + cachePeriod;
                }
            } finally {
                lock.unlock();
            }
        }

    }

    /**
     * Holds role names mapped to member login names, plus group IDs mapped to role names for
     * primary-group lookup.
     */
    private class GroupCache {

        private Map<String, Set<String>> groups;
        private Map<Long, String> groupIDs;
        private long cacheExpiry = 0;
        private Lock lock;

        public GroupCache(HazelcastInstance hazelcast) {
            if (hazelcast != null) {
                this.groups = hazelcast.getMap("service.user.unix.groups");
                this.groupIDs = hazelcast
                        .getMap("service.user.unix.groups.ids");
                this.lock = hazelcast.getLock("service.user.unix.groups.lock");
            } else {
                this.groups = new HashMap<String, Set<String>>();
                this.groupIDs = new HashMap<Long, String>();
                this.lock = new ReentrantLock();
            }
        }

        public boolean isGroup(String name) {
            lock.lock();
            try {
                updateCache(false);
                return groups.containsKey(name);
            } finally {
                lock.unlock();
            }
        }

        public Set<String> getGroups() {
            lock.lock();
            try {
                updateCache(false);
                return new HashSet<String>(groups.keySet());
            } finally {
                lock.unlock();
            }
        }

        /**
         * Collects the roles of one account: its primary group found by GID, and every kept group
         * whose member list names the login.
         */
        public Set<String> getGroups(Passwd passwd) {
            lock.lock();
            try {
                updateCache(false);
                Set<String> set = new HashSet<String>();
                String name = passwd.getLoginName();
                // A primary group that lacks the prefix was never stored in groupIDs, so it adds
                // no role.
                String primaryGroup = groupIDs.get(passwd.getGID());
                if (primaryGroup != null) {
                    set.add(primaryGroup);
                }
                for (String group : groups.keySet()) {
                    if (groups.get(group).contains(name)) {
                        set.add(group);
                    }
                }
                return set;
            } finally {
                lock.unlock();
            }
        }

        private void updateCache(boolean force) {
            if (!isConnected()) {
                return;
            }
            lock.lock();
            try {
                if (force || System.currentTimeMillis() > cacheExpiry) {
                    groups.clear();
                    groupIDs.clear();
                    posix.setgrent();
                    while (true) {
                        Group group = posix.getgrent();
                        if (group == null) {
                            break;
                        }
                        String name = group.getName();
                        // Groups without the prefix are skipped entirely, so they appear neither
                        // as roles nor in groupIDs.
                        if (groupPrefixLength > 0) {
                            if (!name.startsWith(groupPrefix)) {
                                continue;
                            }
                            name = name.substring(groupPrefixLength);
                        }
                        // Only members listed in the group entry are stored; users whose primary
                        // group this is are matched through groupIDs instead.
                        Set<String> members = new HashSet<String>(
                                Arrays.asList(group.getMembers()));
                        groups.put(name, members);
                        // If two groups give the same stripped name, the later entry replaces the
                        // earlier member set under that name.
                        groupIDs.put(group.getGID(), name);
                    }
                    posix.endgrent();
                    cacheExpiry = System.currentTimeMillis() + cachePeriod;
                }
            } finally {
                lock.unlock();
            }
        }

    }

}
