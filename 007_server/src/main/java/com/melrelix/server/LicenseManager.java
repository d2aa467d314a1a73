/*
 * Tracks licences and usage limits for one Hazelcast cluster member, keeping all shared state in
 * Hazelcast maps and one atomic counter. Per-user licences and the server licence live in one map;
 * homes map a home to its user, and owners map each calendar or job name to the user whose home
 * holds it. Listeners on the server licence entry feed updateServerLicense, which rebuilds the
 * local expiry and ServerLimit. Callers use getInstance, then addCalendar/addJob/execute (which
 * check the user limit, then the server limit) and the matching remove methods.
 */
package com.melrelix.server;

import com.melrelix.core.BooleanUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.FileUtils;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class LicenseManager {
    static final Logger logger = LogUtils.getLogger(LicenseManager.class);

    /**
     * The server licence loaded with a LicenseCommand, as YAML. Only the server sets it.
     */
    @StringConfig.Annotation(regex = "(?s).*", system = true, hidden = true)
    public static final String CONFIG_LICENSE = "melrelix.license";

    static {
        // Registering the config classes at class load means the Configs.get calls in the
        // constructor and loadServerLicense find their keys.
        Configs.addConfigs(LicenseManager.class);
        // melrelix.admin.role.license.required, read below before any UserManager may exist
        Configs.addConfigs(UserManager.class);
    }

    /**
     * One manager per Hazelcast instance, keyed by instance name; only read and written inside the
     * synchronized getInstance.
     */
    private static Map<String, LicenseManager> managers = new HashMap<>();

    /**
     * Synchronized so two threads asking for the same instance name cannot build two managers with
     * duplicate map listeners.
     */
    public static synchronized LicenseManager getInstance(HazelcastInstance hazelcast) {
        String name = hazelcast.getName();
        LicenseManager manager = managers.get(name);

        if (manager == null) {
            manager = new LicenseManager(hazelcast);
            managers.put(name, manager);
            // A new cluster has no server licence yet, so a default License is stored without
            // validation; loadServerLicense can replace it later.
            if (manager.getServerLicense() == null) {
                try {
                    manager.setServerLicense(new License(), false);
                } catch (LicenseException e) {
                    Localise.logFatal(logger, e, "Unexpected exception");
                    Program.exit(1);
                }
            }
            // The listeners hear only later puts, e.g. not a licence stored before this member joined.
            manager.updateServerLicense(manager.getServerLicense());
        }

        return manager;
    }


    // key under which the server license is stored in the licenses map
    private static final String SERVER_USER_NAME = " g3XVegCaMDqvssm88k32";

    private HazelcastInstance hazelcast;
    /**
     * Calendar or job name to the user owning it; filled by addHome and addCalendar/addJob, and
     * read by execute and getUserLimit.
     */
    private IMap<Name, String> owners;
    /**
     * Home name to owning user; getUserName searches these keys to find who owns a new calendar or
     * job.
     */
    private IMap<Name, String> homes;
    /**
     * User name to licence, plus the server licence under SERVER_USER_NAME.
     */
    private IMap<String, License> licenses;

    /**
     * True while the server licence is of type EVALUATION; it gates the reset in
     * refreshServerLicense.
     */
    private boolean evaluationLicense = false;
    /**
     * Local copy of the last server licence with a positive expiry, set only by
     * updateServerLicense.
     */
    private License serverLicense = null;
    /**
     * Null means the server licence never blocks use; validateLicense compares the current time
     * against it.
     */
    private Date serverLicenseExpiry = null;
    /**
     * Built once as a ServerLimit and then only re-pointed at new licences, so its counts carry
     * across licence changes.
     */
    private Limit serverLimit = null;
    /**
     * Cluster-wide count of jobs run by the server itself; refreshServerLimits subtracts it from
     * the job count.
     */
    private IAtomicLong serverJobs;
    /**
     * Per-user limits; values read from it are changed locally and must be put back to be shared.
     */
    private IMap<String, Limit> userLimits;
    /**
     * Lets the add, remove and execute paths skip user lookups entirely when no user has a limit.
     */
    private boolean hasUserLimits;
    private boolean adminRoleRequiresLicense = (Boolean) Configs.get("melrelix.admin.role.license.required");

    private LicenseManager(HazelcastInstance hazelcast) {
        this.hazelcast = hazelcast;
        licenses = Hazelcast.getLicences(hazelcast);

        // Both listeners are bound to the server key only, with values included so
        // event.getValue() gives the new licence on every member.
        licenses.addEntryListener(
                (EntryAddedListener<String, License>) event -> {
                    updateServerLicense(event.getValue());
                },
                SERVER_USER_NAME, true);

        licenses.addEntryListener(
                (EntryUpdatedListener<String, License>) event -> {
                    updateServerLicense(event.getValue());
                },
                SERVER_USER_NAME, true);

        owners = Hazelcast.getLicenseOwners(hazelcast);
        homes = Hazelcast.getUserHomes(hazelcast);
        userLimits = Hazelcast.getLicenseLimits(hazelcast);

        // Only adds and removes can change emptiness, so no update listener is needed; the value
        // is not included because only isEmpty is checked.
        userLimits.addEntryListener(
                (EntryAddedListener<String, Limit>) event -> {
                    hasUserLimits = !userLimits.isEmpty();
                },
                false);

        userLimits.addEntryListener(
                (EntryRemovedListener<String, Limit>) event -> {
                    hasUserLimits = !userLimits.isEmpty();
                },
                false);

        serverJobs = Hazelcast.getServerJobs(hazelcast);

        // Runs after all listeners are attached, so entries it adds are seen by them.
        init();
    }

    /**
     * Seeds licences from the users only when the licence map is empty, which on a new cluster is
     * before the server licence is stored; a member joining an existing cluster finds entries and
     * skips this.
     */
    private void init() {
        if (licenses.isEmpty()) {
            for (User user : UserManager.getInstance(hazelcast).getUsers(null)) {
                addUser(user);
            }
        }
    }

    /**
     * Users exempt by userRequiresLicense are never tracked; users already known are refreshed
     * rather than added twice.
     */
    public void addUser(User user) {
        if (!userRequiresLicense(user)) {
            return;
        }

        String userName = user.getName();

        // A limit entry alone also counts as known, so a user whose licence entry was lost is
        // refreshed instead of recreated.
        if (licenses.containsKey(userName) || userLimits.containsKey(userName)) {
            // refresh existing user
            refreshUser(user);
            return;
        }

        // new user
        License license = user.getLicense();
        // A user with no licence falls back to the server licence via getLicense and gets no
        // limit.
        if (license == null) {
            return;
        }

        licenses.put(userName, license);

        Name home = user.getHome();
        // Without a home there is nothing to count, so only the licence is stored and no user
        // limit exists.
        if (home != null) {
            userLimits.put(userName, addHome(userName, home, new Limit(license)));
        }
    }

    /**
     * Removes the licence, the limit, the home mapping and, through removeHome, the user's owners
     * entries.
     */
    public void removeUser(User user) {
        String userName = user.getName();
        licenses.remove(userName);
        userLimits.remove(userName);

        Name home = user.getHome();
        if (home != null) {
            removeHome(userName, home);
        }
    }

    /**
     * Reconciles stored state with the user's current licence and home; losing the licence or
     * becoming exempt removes the user entirely.
     */
    public void refreshUser(User user) {
        String userName = user.getName();
        License license = user.getLicense();

        // Covers both an admin exempted by config and a user whose licence was taken away.
        if (license == null || !userRequiresLicense(user)) {
            removeUser(user);
            return;
        }

        licenses.put(userName, license);

        Name home = user.getHome();
        // With no home, every home still mapped to this user is dropped, and the old limit entry
        // stays as it was.
        if (home == null) {
            removeHome(userName);
            return;
        }

        // If the home belonged to another user, this user's previous homes are removed first;
        // addHome then maps the home to this user in both branches and recounts.
        if (homes.containsKey(home)) {
            String existingUserName = homes.get(home);
            if (!existingUserName.equals(userName)) {
                removeHome(userName);
            }
            userLimits.put(userName, addHome(userName, home, new Limit(license)));
        }
        else {
            userLimits.put(userName, addHome(userName, home, new Limit(license)));
        }
    }

    /**
     * Maps the home to the user, claims each calendar and job under it in owners, and stores their
     * counts in limit; e.g. 2 calendars and 5 jobs give calendars 2 and jobs 5.
     */
    private Limit addHome(String userName, Name home, Limit limit) {
        homes.put(home, userName);

        DataManager data = DataManager.getInstance(hazelcast);

        long calendars = 0;
        for (Name name : data.getCalendars(home)) {
            owners.put(name, userName);
            calendars++;
        }
        limit.setCalendars(calendars);

        long jobs = 0;
        for (Name name : data.getJobs(home)) {
            owners.put(name, userName);
            jobs++;
        }
        limit.setJobs(jobs);

        return limit;
    }

    /**
     * Drops every home mapped to userName, whichever it is.
     */
    private void removeHome(String userName) {
        for (Name home : homes.keySet()) {
            if (homes.get(home).equals(userName)) {
                removeHome(userName, home);
            }
        }
    }

    private void removeHome(String userName, Name home) {
        String removed = homes.remove(home);
        if (removed != null) {
            List<Name> remove = new ArrayList<>();
            // Clears every owners entry for the user, not only names under this home, once a home
            // mapping was removed.
            for (Name name : owners.keySet()) {
                if (owners.get(name).equals(userName)) {
                    remove.add(name);
                }
            }
            for (Name name : remove) {
                owners.remove(name);
            }
        }
    }

    /**
     * Returns the user of the first home whose contains(name) is true, or null when no home holds
     * the name.
     */
    private String getUserName(Name name) {
        for (Name home : homes.keySet()) {
            if (home.contains(name)) {
                 return homes.get(home);
            }
        }

        return null;
    }

    /**
     * Writes back only when the count is above zero, avoiding a map put for a limit that is
     * already at zero.
     */
    public void resetExecutionCounter(String userName) {
        Limit limit = userLimits.get(userName);
        if (limit != null && limit.getExecutions() > 0) {
            limit.resetExecutionCounter();
            userLimits.put(userName, limit);
        }
    }

    public License getServerLicense() {
        return licenses.get(SERVER_USER_NAME);
    }

    /**
     * Sources are tried in order: the license from the melrelix.license config (YAML), then the
     * temporary license file, then defaultLicense. Nothing is done when a non-default license is
     * already loaded. The server license must already exist, as getInstance ensures.
     */
    public void loadServerLicense(License defaultLicense) throws LicenseException {
        Localise.logDebug(logger, "Initing license");

        // getServerLicense must not be null here, which getInstance ensures by storing a default
        // licence.
        if (!getServerLicense().isDefaultLicense()) {
            Localise.logDebug(logger, "Non default license already loaded");
            return;
        }

        License license = null;
        Exception persistLicenseException = null;
        // Reads the persisted YAML from the melrelix.license config, which a licence load command
        // sets.
        String licenseText = (String) Configs.getConfig("melrelix.license").getValue();
        if (!StringUtils.isNullOrEmpty(licenseText)) {
            try {
                // The YAML is turned into JSON text before being parsed as a License.
                license = new License(StringUtils.asStream(JSONUtils.fromYAML(licenseText).toString()), false);
                validateServerLicense(license);
                Localise.logDebug(logger, "Loading persisted license");
                logLicence(license, logger, Level.DEBUG);
            } catch (Exception e) {
                // The failure is kept so a LicenseException from the persisted licence can be
                // rethrown if the temporary file also fails.
                persistLicenseException = e;
                Localise.logError(logger, "Persisted license is invalid - %1$s", e.getMessage());
                if (license != null) {
                    logLicence(license, logger, Level.ERROR);
                    license = null;
                }
            }
        }

        if (license == null) {
            // A fixed temporary file is the second source; a licence loaded from it works but is
            // not persisted.
            String licenseFileName = "/tmp/license.yaml";
            File licenseFile = new File(licenseFileName);
            if (licenseFile.exists() && licenseFile.canRead()) {
                try {
                    licenseText = FileUtils.read(licenseFile);
                } catch (IOException e) {
                    Localise.logError(logger, "Unexpected error reading %1$s - %2$s", licenseFileName, e.getMessage());
                }
                // On a read error licenseText keeps the config text, so the check can still pass
                // with that earlier text.
                if (!StringUtils.isNullOrEmpty(licenseText)) {
                    try {
                        license = new License(StringUtils.asStream(licenseText));
                        validateServerLicense(license);
                        Localise.logWarn(logger, "Loading temporary license %1$s", licenseFileName);
                        Localise.logWarn(logger,  "  within bc-cli execute \"server license load %1$s\" to persist this license", licenseFileName);
                        logLicence(license, logger, Level.DEBUG);
                    } catch (Exception e) {
                        Localise.logError(logger, "Temporary license file %1$s is invalid - %2$s", licenseFileName, e.getMessage());
                        if (license != null) {
                            logLicence(license, logger, Level.ERROR);
                            license = null;
                        }
                        // The persisted licence's error takes precedence; only LicenseExceptions
                        // are rethrown, and any other error falls through to the default licence.
                        if (persistLicenseException instanceof LicenseException) {
                            throw (LicenseException) persistLicenseException;
                        }
                        if (e instanceof LicenseException) {
                            throw (LicenseException) e;
                        }
                    }
                }
            }
        }

        // Reached when neither source gave a valid licence; an invalid default makes
        // validateServerLicense throw and nothing is stored.
        if (license == null) {
            license = defaultLicense;
            validateServerLicense(license);
            Localise.logWarn(logger, "Loading default license");
        }

        // The public overload validates again before storing, and the map put fires the listeners
        // on every member.
        setServerLicense(license);
    }

    public void setServerLicense(License license) throws LicenseException  {
        setServerLicense(license, true);
    }

    /**
     * Rejects null outright; validate=false lets getInstance and refreshServerLicense store a
     * licence without the instance and expiry checks.
     */
    private void setServerLicense(License license, boolean validate) throws LicenseException {
        if (license == null) {
            throw new IllegalArgumentException("license cannot be null");
        }

        if (validate) {
            validateServerLicense(license);
        }

        licenses.put(SERVER_USER_NAME, license);
    }

    /**
     * Runs on every member through the listeners and once directly from getInstance; it keeps the
     * local licence, expiry and limit in step with the shared map.
     */
    private void updateServerLicense(License license) {
        // Only licences with an expiry after the epoch are printed and kept as serverLicense;
        // evaluationLicense is updated only here.
        if (license.getExpiry().getTime() > 0) {
            List<String> lines = new ArrayList<>();

            // change of license
            if (serverLicense == null) {
                lines.add("License details:");
            }
            else {
                lines.add("License updated:");
            }

            serverLicense = license;
            evaluationLicense = serverLicense.getType() == License.Type.EVALUATION;
            lines.addAll(Arrays.asList(license.toTable().setColumnSeparator(" ").setIndent("  ").toString().split("\\n")));
            for (String line : lines) {
                LogUtils.consolePrint(App.logger, line);
            }
        }

        // Without a hard expiry serverLicenseExpiry becomes null, so validateLicense never blocks
        // on the server licence.
        if (!license.isTestLicense()) {
            serverLicenseExpiry = license.getType().hasHardExpiry() ? license.getExpiry() : null;
        }
        else {
            // Test licences expire one day after issue, e.g. issued at 09:00 they stop working at
            // 09:00 the next day.
            serverLicenseExpiry = TimeUtils.getDate(TimeUtils.getLocalDateTime(license.getIssued()).plusDays(1));
        }

        // Reuses the existing limit so counts already built up are kept when the licence changes.
        if (serverLimit != null) {
            serverLimit.setLicense(license);
        }
        else {
            serverLimit = new ServerLimit(hazelcast, license);
        }

        // Recounting after every licence change keeps the new limit's counts current.
        refreshServerLimits();
    }

    /**
     * Recounts from DataManager; e.g. 10 jobs with 3 server jobs gives a job count of 7.
     */
    public void refreshServerLimits() {
        DataManager data = DataManager.getInstance(hazelcast);
        serverLimit.setCalendars(data.getCalendars().size());
        serverLimit.setJobs(data.getJobs().size() - serverJobs.get());
    }

    /**
     * When an evaluation licence has expired but the ServerLimit has not, the licence is reset and
     * stored again.
     */
    private void refreshServerLicense() {
        if (evaluationLicense && !((ServerLimit) serverLimit).isExpired() && serverLicense.isExpired()) {
            serverLimit.setLicense(serverLicense.reset());
            try {
                // Storing the server licence again fires the update listener, so every member runs
                // updateServerLicense with it.
                setServerLicense(serverLicense, false);
            } catch (LicenseException e) {
                Localise.logError(logger, e, "Unexpected exception refreshing license");
            }
        }
    }

    /**
     * Users without their own licence get the server licence.
     */
    public License getLicense(User user) {
        License license = licenses.get(user.getName());
        return license != null ? license : getServerLicense();
    }

    /**
     * Returns a new Limit built from serverLimit rather than the field itself.
     */
    public Limit getServerLimit() {
        return new Limit(serverLimit);
    }

    public License getUserLicense(String userName) {
        return licenses.get(userName);
    }

    /**
     * Null when the name has no owner or the owner has no limit.
     */
    public Limit getUserLimit(Name name) {
        String owner = owners.get(name);
        return owner != null ? userLimits.get(owner) : null;
    }

    public Limit getUserLimit(String userName) {
        return userLimits.get(userName);
    }

    /**
     * The user's licence wins; a missing licence or missing property falls back to the server
     * licence, and null is returned if neither has it.
     */
    public String getProperty(User user, String name) {
        License license = licenses.get(user.getName());
        if (license != null) {
            String value = license.getProperty(name);
            if (value != null) {
                return value;
            }
        }

        return licenses.get(SERVER_USER_NAME).getProperty(name);
    }

    public String getProperty(User user, String name, String defaultValue) {
        String value = getProperty(user, name);
        return value != null ? value : defaultValue;
    }

    /**
     * Absent properties read as false; present values are decided by BooleanUtils.isTrueYes.
     */
    public boolean getBooleanProperty(User user, String name) {
        String value = getProperty(user, name);
        return value != null ? BooleanUtils.isTrueYes(value) : false;
    }

    /**
     * Absent or non-integer values give 0; e.g. "12" gives 12, while "12.5" logs a warning and
     * gives 0.
     */
    public int getIntProperty(User user, String name) {
        int defaultValue = 0;
        String value = getProperty(user, name);
        try {
            if (value == null) {
                return defaultValue;
            }
            return Integer.parseInt(value);
        } catch(NumberFormatException e) {
            Localise.logWarn(logger, "Property %1$s value %2$s is not an integer, returning default %3$d", name, value, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Same rules as getIntProperty but parsed as a long, with the same warning on bad input.
     */
    public long getLongProperty(User user, String name) {
        long defaultValue = 0;
        String value = getProperty(user, name);
        try {
            if (value == null) {
                return defaultValue;
            }
            return Long.parseLong(value);
        } catch(NumberFormatException e) {
            Localise.logWarn(logger, "Property %1$s value %2$s is not an integer, returning default %3$d", name, value, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Checks the user limit, then the server limit; the changed user limit is stored only after
     * both pass.
     */
    public void addCalendar(Name name) throws LimitException {
        String userName = null;
        Limit userLimit = null;

        // When no user limits exist the name is not given an owner here.
        if (hasUserLimits) {
            userName = getUserName(name);
            userLimit = userName != null ? userLimits.get(userName) : null;
            if (userLimit != null && !userLimit.addCalendar()) {
                throw new LimitException(userName, AbstractException.Type.USER, LimitException.LimitType.CALENDAR, userLimit);
            }
        }

        // Lets an evaluation licence reset before the server limit is checked.
        refreshServerLicense();

        if (!serverLimit.addCalendar()) {
            throw new LimitException(AbstractException.Type.SERVER, LimitException.LimitType.CALENDAR, serverLimit);
        }

        // Hazelcast map values are returned as copies, so a server refusal above leaves the shared
        // user count unchanged; only success writes it back.
        if (userLimit != null) {
            userLimits.put(userName, userLimit);
            owners.put(name, userName);
        }
    }

    /**
     * Frees the name's owner entry and user count, then always frees one server slot.
     */
    public void removeCalendar(Name name) {
        if (hasUserLimits) {
            // Removing the owner entry also tells whose count to lower.
            String userName = owners.remove(name);
            if (userName != null) {
                Limit userLimit = userLimits.get(userName);
                if (userLimit != null && userLimit.removeCalendar()) {
                    userLimits.put(userName, userLimit);
                }
            }
        }

        // The server count is lowered even when the name had no user owner.
        serverLimit.removeCalendar();
    }

    /**
     * Returns the new counter value; the recount lowers the job count, so server jobs do not use
     * the job limit.
     */
    public long addServerJob() {
        long i = serverJobs.incrementAndGet();
        refreshServerLimits();
        return i;
    }

    /**
     * Same order as addCalendar: user limit, evaluation reset, server limit, then store the user's
     * changed limit and owner.
     */
    public void addJob(Name name) throws LimitException {
        String userName = null;
        Limit userLimit = null;

        if (hasUserLimits) {
            userName = getUserName(name);
            userLimit = userName != null ? userLimits.get(userName) : null;
            if (userLimit != null && !userLimit.addJob()) {
                throw new LimitException(userName, AbstractException.Type.USER, LimitException.LimitType.JOB, userLimit);
            }
        }

        refreshServerLicense();

        if (!serverLimit.addJob()) {
            throw new LimitException(AbstractException.Type.SERVER, LimitException.LimitType.JOB, serverLimit);
        }

        // Written back only after the server check passes, so a server refusal leaves the user's
        // shared count unchanged.
        if (userLimit != null) {
            userLimits.put(userName, userLimit);
            owners.put(name, userName);
        }
    }

    /**
     * Mirrors removeCalendar for jobs; the user limit is written back only when removeJob reports
     * a change.
     */
    public void removeJob(Name name) {
        if (hasUserLimits) {
            String userName = owners.remove(name);
            if (userName != null) {
                Limit userLimit = userLimits.get(userName);
                if (userLimit != null && userLimit.removeJob()) {
                    userLimits.put(userName, userLimit);
                }
            }
        }

        serverLimit.removeJob();
    }

    /**
     * Checks licence expiry first, then the owner's execution limit, then the server's.
     */
    public void execute(Name name) throws LicenseException, LimitException {
        // Without user limits the owner is not looked up, so only server expiry is checked.
        String userName = hasUserLimits ? owners.get(name) : null;
        validateLicense(userName);

        Limit userLimit = userName != null ? userLimits.get(userName) : null;
        if (userLimit != null && !userLimit.execute(userName)) {
            throw new LimitException(userName, AbstractException.Type.USER, LimitException.LimitType.EXECUTION, userLimit);
        }

        // Lets an evaluation licence reset before the server execution limit is checked.
        refreshServerLicense();

        if (!serverLimit.execute("server")) {
            throw new LimitException(AbstractException.Type.SERVER, LimitException.LimitType.EXECUTION, serverLimit);
        }

        // Stores the owner's changed count only after both limits passed.
        if (userLimit != null) {
            userLimits.put(userName, userLimit);
        }
    }

    private boolean userRequiresLicense(User user) {
        // Admins need a license only when melrelix.admin.role.license.required is set.
        return adminRoleRequiresLicense || !user.hasRole(Role.ADMIN);
    }

    public void validateLicense(User user) throws LicenseException {
        validateLicense(user.getName());
    }

    /**
     * A null user name skips the user check; the server expiry is checked in every case.
     */
    public void validateLicense(String userName) throws LicenseException {
        if (userName != null) {
            License userLicense = licenses.get(userName);
            if (userLicense != null && userLicense.isExpired()) {
                throw new LicenseException(userName, AbstractException.Type.USER, userLicense.getExpiry());
            }
        }

        // serverLicenseExpiry is null when the server licence has no hard expiry.
        if (serverLicenseExpiry != null && new Date().after(serverLicenseExpiry)) {
            throw new LicenseException(AbstractException.Type.SERVER, serverLicenseExpiry);
        }
    }

    /**
     * Runs three checks in order: the licence's own validity, its instance against the persisted
     * commit id, then expiry.
     */
    public void validateServerLicense(License license) throws LicenseException {
        if (!license.isValid()) {
            throw new LicenseException(license.getReason());
        }

        String licenseInstance = license.getInstance();
        // An empty instance means the licence is not bound to a server.
        if (!StringUtils.isNullOrEmpty(licenseInstance) && !PersistManager.getInstance(hazelcast).isCommitId(licenseInstance)) {
            throw new LicenseException(Localise.format("License is not valid on this server"));
        }

        // An expired licence without a hard expiry fails only when this release was built after
        // the expiry; an expired licence with a hard expiry fails outright.
        if (license.isExpired()) {
            if (!license.getType().hasHardExpiry()) {
                if (Program.getVersion().getBuildDate().after(license.getExpiry()) && logger != null) {
                    throw new LicenseException(Localise.format("License is not valid for this release, please downgrade to an earlier release, or contact %1$s to renew your license.", Program.getVendor()));
                }
            }
            else if (logger != null) {
                throw new LicenseException(Localise.format("License has expired, please contact %1$s to renew your license.", Program.getVendor()));
            }
        }
    }

    /**
     * Writes each row of the licence table as its own log line at the given level.
     */
    private void logLicence(License license, Logger logger, Level level) {
        Iterator<String> lines = license.toTable().iterator();
        while (lines.hasNext()) {
            logger.log(level, lines.next());
        }
    }


    /**
     * Shared base holding who hit the problem and whether it was the server or a user.
     */
    protected static class AbstractException extends Exception {
        public enum Type {
            SERVER("server"),
            USER("user");

            private String label;

            Type(String label) {
                this.label = label;
            }

            public String getLabel() {
                return label;
            }
        }

        /**
         * For server exceptions this holds the type label "server", so messages read "server ...".
         */
        protected String userName;
        protected Type type;

        protected AbstractException(String userName, Type type) {
            this.userName = userName;
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public String getUserName() {
            return userName;
        }
    }

    /**
     * Either an expiry, with a date, or a plain message, as from validateServerLicense.
     */
    public static class LicenseException extends AbstractException {
        private Date expiry;
        private String message = null;

        /**
         * Uses the type label as the user name, e.g. SERVER gives "server".
         */
        public LicenseException(Type type, Date expiry) {
            this(type.getLabel(), type, expiry);
        }

        public LicenseException(String userName, Type type, Date expiry) {
            super(userName, type);
            this.expiry = expiry;
        }

        /**
         * Message-only exceptions are always of server type.
         */
        public LicenseException(String message) {
            this(Type.SERVER, message);
        }

        public LicenseException(Type type, String message) {
            super(type.getLabel(), type);
            this.message = message;
            this.expiry = null;
        }

        /**
         * True only for the expiry constructors, as the message constructors leave expiry null.
         */
        public boolean isExpired() {
            return expiry != null;
        }

        public Date getExpiry() {
            return expiry;
        }

        @Override
        public String getMessage() {
            // Expiry messages read "<user> license expired on <expiry>", with "server" as the user
            // for server expiry.
            return message != null ? message : Localise.format("%s license expired on %s", userName, expiry);
        }
    }

    /**
     * Holds the limit's current and maximum values for the exceeded kind, read when the exception
     * is built.
     */
    public static class LimitException extends AbstractException {
        public enum LimitType {
            CALENDAR("calendar"),
            JOB("job"),
            EXECUTION("job execution");

            private String label;

            LimitType(String label) {
                this.label = label;
            }

            public String getLabel() {
                return label;
            }
        }


        private LimitType limitType;
        long value;
        long maxValue;

        public LimitException(Type type, LimitType limitType, Limit limit) {
            this(type.getLabel(), type, limitType, limit);
        }

        /**
         * Copies value and maxValue for the given kind only, so later changes to the limit do not
         * change them.
         */
        public LimitException(String userName, Type type, LimitType limitType, Limit limit) {
            super(userName, type);
            this.limitType = limitType;
            switch (limitType) {
                case CALENDAR:
                    value = limit.getCalendars();
                    maxValue = limit.getMaxCalendars();
                    break;
                case JOB:
                    value = limit.getJobs();
                    maxValue = limit.getMaxJobs();
                    break;
                case EXECUTION:
                    value = limit.getExecutions();
                    maxValue = limit.getMaxExecutions();
                    break;
            }
        }

        public LimitType getLimitType() {
            return limitType;
        }

        public long getValue() {
            return value;
        }

        public long getMaxValue() {
            return maxValue;
        }

        @Override
        public String getMessage() {
            // Executions are stated per day, e.g. "server job execution limit (100/day) exceeded";
            // others read like "server job limit of (10) exceeded".
            if (limitType == LimitType.EXECUTION) {
                return Localise.format("%s %s limit (%s/day) exceeded", userName, limitType.getLabel(), maxValue);
            }

            return Localise.format("%s %s limit of (%s) exceeded", userName, limitType.getLabel(), maxValue);
        }
    }

}
