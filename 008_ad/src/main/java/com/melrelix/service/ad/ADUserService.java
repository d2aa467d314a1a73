package com.melrelix.service.ad;

import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.Logger;

/**
 * Implementation of a {@link UserService} backed by an Active Directory.
 */
public class ADUserService extends UserService{

    static final Logger logger = LogUtils.getLogger(ADUserService.class);

    /**
     * The name of the Active Directory user service.
     */
    public static final String SERVICE_NAME = "AD";

    /**
     * The period between refreshes of the AD user cache from the directory.
     */
    @PeriodConfig.Annotation(defaultValue="15 minutes")
    public static final String AD_CACHE_PERIOD = "ad.refresh.period";
    
    /**
     * The prefix required on a Role name. If roles are defined with a prefix,
     * any other roles in the AD group are ignored. If no prefix is defined, 
     * all groups are used as roles.
     */
    @StringConfig.Annotation(defaultValue="bc_")
    public static final String AD_GROUP_PREFIX = "ad.group.prefix";
    
    /**
     * If true, the user must be a member of at least one group containing the prefix defined in {@link #AD_GROUP_PREFIX}. 
     * This prevents users from logging in unless they are a member of such a group.
     */
    @BooleanConfig.Annotation()
    public static final String AD_GROUP_REQUIRED = "ad.group.required";
    
    /**
     * The user name of an AD account that will be used to authenticate connections and query the Users and Groups nodes.
     */
    @StringConfig.Annotation(defaultValue="melrelix")
    public static final String AD_QUERY_USER_NAME = "ad.query.user.dn";
    
    /**
     * The password for the account defined in {@link #AD_QUERY_USER_NAME}.
     */
    @StringConfig.Annotation(defaultValue="melrelix", secret=true)
    public static final String AD_QUERY_USER_PASSWORD = "ad.query.user.password";

    /**
     * The URL of the Active Directory server:
     * &nbsp;&nbsp;&nbsp;&nbsp;<code>ldap&colon;//&lt;server_dns or IP address&gt;:389</code>
     */
    @StringConfig.Annotation()
    public static final String AD_URL = "ad.url";

    /**
     * The root distinguished name of the User node. This will be a fully qualified DN:
     * <br>&nbsp;&nbsp;&nbsp;&nbsp;<code>ou&#61;Organisation&#44;dc&#61;sub-domain&#44;dc&#61;domain&#44;dc&#61;extension</code>
     */
    @StringConfig.Annotation()
    public static final String AD_NODE_USERS = "ad.users.dn";
    
    /**
     * The root distinguished name of the Group node. If the same as Users you need only define and set AD_NODE_USERS.
     * This will be a fully qualified DN:
     * <br>&nbsp;&nbsp;&nbsp;&nbsp;<code>ou&#61;Organisation&#44;dc&#61;sub-domain&#44;dc&#61;domain&#44;dc&#61;extension</code>
     */
    @StringConfig.Annotation()
    public static final String AD_NODE_GROUPS = "ad.groups.dn";

    /**
     * The AD attribute identifying the user name:
     * &nbsp;&nbsp;&nbsp;&nbsp;<code>sAMAccountName</code>
     */
    public static final String AD_ATTRIBUTE_ACCOUNT_NAME = "sAMAccountName";
    
    /**
     * The AD attribute holding the distinguished name of the entry:
     * &nbsp;&nbsp;&nbsp;&nbsp;<code>distinguishedName</code>
     */
    public static final String AD_ATTRIBUTE_DISTINGUISHED_NAME = "distinguishedName";

    /**
     * An AD group.
     */
    public static final String SAM_GROUP_OBJECT = Integer.toString(268435456);
    
    /**
     * A normal user account.
     */
    public static final String SAM_NORMAL_USER_ACCOUNT = Integer.toString(805306368);
    
    /**
     * The AD attribute identifying the account type:
     * &nbsp;&nbsp;&nbsp;&nbsp;<code>sAMAccountType</code>
     */
    public static final String AD_ATTRIBUTE_ACCOUNT_TYPE = "sAMAccountType";

    /**
     * The description attribute of the user or group:
     * &nbsp;&nbsp;&nbsp;&nbsp;<code>description</code>
     */
    public static final String AD_ATTRIBUTE_DESCRIPTION = "description";

    /**
     * The list of distinguished names of groups that a user is a member of:
     * &nbsp;&nbsp;&nbsp;&nbsp;<code>memberOf</code>
     */
    public static final String AD_ATTRIBUTE_MEMBER_OF = "memberOf";

    /**
     * The name of the attribute identifying the name of the user or group:
     * &nbsp;&nbsp;&nbsp;&nbsp;<code>name</code>
     */
    public static final String AD_ATTRIBUTE_NAME = "name";
    
    private HazelcastInstance hazelcast;
    
    private String adURL;
    private String adNodeUsers;
    
    private String adNodeUsersFilter = String.format("(%s=%s)", AD_ATTRIBUTE_ACCOUNT_TYPE, SAM_NORMAL_USER_ACCOUNT);
    /**
     * The doubled %% survives this first format as a single %s, so the result,
     * (&(sAMAccountType=805306368)(sAMAccountName=%s)), is itself a format string that takes the
     * escaped account name later.
     */
    private String adNodeUserFilter = String.format("(&(%s=%s)(%s=%%s))", AD_ATTRIBUTE_ACCOUNT_TYPE, SAM_NORMAL_USER_ACCOUNT, AD_ATTRIBUTE_ACCOUNT_NAME);
    
    private String adNodeGroups;
    private String adNodeGroupsFilter;
    
    private String adQueryUserName;
    private String adQueryUserPassword;
    private DirContext queryConnection;
    
    private boolean groupRequired;
    private String groupPrefix;
    private int groupPrefixLength;
    
    private long cachePeriod;

    private UserCache users;
    private RoleCache roles;
    
    /**
     * Without Hazelcast, both caches use in-process maps and locks.
     */
    public ADUserService(){
        this(null);
    }
    
    public ADUserService(HazelcastInstance hazelcast){
        super(SERVICE_NAME);
        this.hazelcast = hazelcast;
        this.users = new UserCache(hazelcast);
        this.roles = new RoleCache(hazelcast);
    }
    
    @Override
    public boolean disconnect(){        
        if (!super.disconnect()) return false;        
        if (queryConnection != null){
            try {
                queryConnection.close();
            } catch (NamingException e) {
                Localise.logError(logger, "Unexpected exception closing connection - %1$s", e.getMessage());
                // Returns false even though the base service has already disconnected.
                return false;
            }
        }        
        return true;
    }
    
    @Override
    protected void init()throws ServiceException {

        super.init();

        adURL = (String)Configs.get(AD_URL);
        if (StringUtils.isNullOrEmpty(adURL)) throw new ServiceException(Localise.format("Undefined AD server url property - %s", AD_URL));

        adQueryUserName = (String)Configs.get(AD_QUERY_USER_NAME);
        adQueryUserPassword = (String)Configs.get(AD_QUERY_USER_PASSWORD);
        
        try {
            // The query connection is opened here and kept for every later search. A wrong account
            // or password makes init fail.
            queryConnection = getADConnection(adQueryUserName, adQueryUserPassword);
        } catch (AuthenticationException e) {
            throw new ServiceException(Localise.format("Authentication error connecting to %s - %s", adURL, e.getMessage()));
        } catch (NamingException e) {
            throw new ServiceException(Localise.format("Could not connect to AD server %s - %s", adURL, e.getMessage()));
        }
        
        groupRequired = (Boolean)Configs.get(AD_GROUP_REQUIRED);
        groupPrefix = (String)Configs.get(AD_GROUP_PREFIX);
        groupPrefixLength = groupPrefix.length();
        
        if (groupPrefixLength > 0){
            // With the default prefix bc_ this is (&(sAMAccountType=268435456)(name=bc_*)), so
            // only groups whose name starts with the prefix become roles.
            adNodeGroupsFilter = String.format("(&(%s=%s)(%s=%s*))", AD_ATTRIBUTE_ACCOUNT_TYPE, SAM_GROUP_OBJECT, AD_ATTRIBUTE_NAME, groupPrefix);
        }
        else adNodeGroupsFilter = String.format("(%s=%s)", AD_ATTRIBUTE_ACCOUNT_TYPE, SAM_GROUP_OBJECT);

        adNodeUsers = (String)Configs.get(AD_NODE_USERS);
        if (StringUtils.isNullOrEmpty(adNodeUsers)) throw new ServiceException(Localise.format("Undefined user node parent property - %s", AD_NODE_USERS));
        
        adNodeGroups = (String)Configs.get(AD_NODE_GROUPS);
        if (StringUtils.isNullOrEmpty(adNodeGroups)){
            // Groups are searched under the user node when no separate group node is set.
            adNodeGroups = adNodeUsers;
        }

        // A period of 15 minutes gives 900000.
        cachePeriod = ((Period)Configs.get(AD_CACHE_PERIOD)).getMilliseconds();
    }
    
    public User authenticateUser(String name, String password){
        if (!isConnected()) return null;
        // an empty password would make an unauthenticated bind, which the server accepts
        if (password == null || password.isEmpty()) return null;
        // Forces a fresh directory read of this account, so group membership and the group
        // requirement are checked at each login and the DN used for the bind is current.
        User user = users.updateCache(name, true);
        if (user == null) return null;
        try{
            // Binding as the user's DN with the given password is the password check. The
            // connection is needed only for that and is closed at once.
            String userDN = user instanceof ADUser ? ((ADUser) user).getUserDN() : users.getUserDN(name);
            getADConnection(userDN, password).close();
        } catch (AuthenticationException e) {
            // A rejected bind means the credentials are wrong, so no user is returned.
            user = null;
        } catch (NamingException e) {
            Localise.logDebug(logger, e, "Unexpected exception - %1$s", e.getMessage());
            user = null;
        }
        return user;
    }

    public User getUser(String name, boolean refresh) {
        return users.getUser(name, refresh);
    }

    public Set<User> getUsers(Filter filter) {
        // The TreeSet returns the users sorted in a new set rather than the cache's own
        // collection.
        Set<User> userSet = new TreeSet<User>();
        for (User user: users.getUsers()){
            // A null filter returns every user.
            if (filter != null){
                if (!filter.matches(user.getName())) continue;
            }
            userSet.add(user);            
        }
        return userSet;
    }

    public boolean isUser(String name) {
        return users.isUser(name);
    }

    public Role getRole(String name) {
        return roles.getRole(name);
    }

    public Set<Role> getRoles(Filter filter) {
        Set<Role> roleSet = new TreeSet<Role>();
        for (Role role: roles.getRoles()){
            if (filter != null){
                if (!filter.matches(role.getName())) continue;
            }
            roleSet.add(role);            
        }
        return roleSet;
    }

    public boolean isRole(String name) {
        return roles.isRole(name);
    }

    public void refresh() {
        Localise.logInfo(logger, "Refreshing AD service");
        // Roles are loaded first, since each user's memberOf is resolved against the role cache.
        roles.updateCache(true);
        users.updateCache(true);
    }

    /**
     * Opens a directory connection to the AD server using simple authentication.
     */
    private DirContext getADConnection(String userName, String password) throws NamingException{
        
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");  
        env.put(Context.PROVIDER_URL, adURL);  
        // Simple authentication sends the principal and password in the bind exactly as given.
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);  
        
        return new InitialDirContext(env);
    }

    private String getValue(Attribute attribute) throws NamingException{
        return getValue(attribute, 0);            
    }
    
    private String getValue(Attribute attribute, int i) throws NamingException{
        // Returns null when the index is past the last value, which includes an attribute with no
        // values.
        return i < attribute.size() ? attribute.get(i).toString() : null;            
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeFilterValue(String value){
        // Each special character becomes a backslash and its two hex digits, so a*b becomes a\2ab.
        // Other characters pass through unchanged.
        if (value == null) return null;
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()){
            switch (c){
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Carries the DN so a user's own password can be checked by binding as that DN.
     */
    public static class ADUser extends User{

        private String userDN;

        public ADUser(String name, String description, String userDN){
            super(name, description);
            this.userDN = userDN;
        }

        /**
         * @return the userDN
         */
        public String getUserDN()
        {
            return userDN;
        }
        
    }

    /**
     * Holds users and their DNs, reloaded from the directory when expired or when forced.
     */
    private class UserCache{

        private Map<String,User> users;
        private Map<String,String> userDNs;
        private long cacheExpiry = 0;   
        private Lock lock;

        @SuppressWarnings("unchecked")
        public UserCache(HazelcastInstance hazelcast)
        {
            if (hazelcast != null){
                // With Hazelcast, the maps and lock are shared by every cluster member under these
                // names. Without it, they are local to this instance.
                users = hazelcast.getMap("service.user.ad.users");
                userDNs = hazelcast.getMap("service.user.ad.users.dn");
                lock = hazelcast.getLock("service.user.ad.users.lock");
            }
            else {
                users = new HashMap<String, User>();
                userDNs = new HashMap<String, String>();
                lock = new ReentrantLock();
            }
        }

        public boolean isUser(String name){
            // updateCache takes the same lock again, so this nesting relies on the lock being
            // reentrant.
            lock.lock();
            try {
                updateCache(false);
                return users.containsKey(name);
            } finally{
                lock.unlock();
            }
        }

        /**
         * Takes no lock and does not reload. It returns what the last update stored, so call it
         * after updateCache(name, true).
         */
        public String getUserDN(String name){
            return userDNs.get(name);
        }
        
        public User getUser(String name, boolean ignoreCache){
            lock.lock();
            try {
                updateCache(ignoreCache);
                return users.get(name);
            } finally{
                lock.unlock();
            }
        }

        /**
         * Gets the Users
         * 
         * @return The collection of Users
         */
        public Collection<User> getUsers()
        {
            lock.lock();
            try {
                updateCache(false);
                return new ArrayList<User>(users.values());
            } finally{
                lock.unlock();
            }
        }
        
        private void updateCache(boolean force)
        {
            // When disconnected, the cached contents are left as they are and nothing is reloaded.
            if (!isConnected()) return;

            lock.lock();
            try {
                // cacheExpiry starts at 0, so the first call always loads. After that, a reload
                // happens only once the current time is past the expiry.
                if (force || (System.currentTimeMillis() > cacheExpiry)){
                    
                    // AD Roles need to be up to date for group processing
                    roles.updateCache(force);
                    
                    // The search loads into local maps, which replace the cached ones only once it
                    // completes. If the search throws, the previous contents are kept until the
                    // period passes or a refresh is forced.
                    Map<String,User> loadedUsers = new HashMap<String, User>();
                    Map<String,String> loadedDNs = new HashMap<String, String>();
        
                    SearchControls controls = new SearchControls();
                    controls.setReturningAttributes(new String[]{AD_ATTRIBUTE_DISTINGUISHED_NAME, AD_ATTRIBUTE_ACCOUNT_NAME, AD_ATTRIBUTE_NAME, AD_ATTRIBUTE_MEMBER_OF});
        
                    try {
                        
                        NamingEnumeration<SearchResult> results 
                            = queryConnection.search(adNodeUsers, adNodeUsersFilter, controls);            
    
                        while(results.hasMore()){
                            Attributes attributes = results.next().getAttributes();
                            ADUser user = getUser(attributes);
                            if (user != null){
                                String name = user.getName();
                                // Cached as a plain User: the cluster's serializer has no ADUser type.
                                loadedUsers.put(name, new User(user));
                                loadedDNs.put(name, user.getUserDN());
                            }
                        }
                        
                        users.clear();
                        userDNs.clear();
                        users.putAll(loadedUsers);
                        userDNs.putAll(loadedDNs);
        
                    } catch (NamingException e) {
                        Localise.logError(logger, e, "Unexpected exception - %1$s", e.getMessage());
                    }
                    
                    // With the default 15 minute period, the next reload is due 900000 ms from
                    // now.
                    cacheExpiry = System.currentTimeMillis()+cachePeriod;
                }
            } finally{
                lock.unlock();
            }
        }
        
        /**
         * Only a forced lookup while connected queries the directory for this one name. Otherwise
         * it falls back to the cached user, reloading the whole cache first if it has expired.
         */
        private User updateCache(String name, boolean ignoreCache){
            if (ignoreCache && isConnected()){

                ADUser user = null;
        
                SearchControls controls = new SearchControls();
                controls.setReturningAttributes(new String[]{AD_ATTRIBUTE_DISTINGUISHED_NAME, AD_ATTRIBUTE_ACCOUNT_NAME, AD_ATTRIBUTE_NAME, AD_ATTRIBUTE_MEMBER_OF});
    
                lock.lock();
                try {
                    
                    NamingEnumeration<SearchResult> results 
                        = queryConnection.search(adNodeUsers, String.format(adNodeUserFilter, escapeFilterValue(name)), controls);            
    
                    // Only the first matching entry is used.
                    if(results.hasMore()){
                        Attributes attributes = results.next().getAttributes();
                        user = getUser(attributes);
                        if (user != null){
                            // Keyed by the name as passed in rather than the account name read
                            // back, so later lookups by that name find the user and its DN.
                            users.put(name, new User(user));
                            userDNs.put(name, user.getUserDN());
                        }
                    }
    
                } catch (NamingException e) {
                    Localise.logError(logger, e, "Unexpected exception - %1$s", e.getMessage());
                } finally{
                    lock.unlock();
                }
                return user;
            }
            else return getUser(name, ignoreCache);
        }

        private ADUser getUser(Attributes attributes) throws NamingException{

            // The account name becomes the user name and the name attribute becomes its
            // description.
            ADUser user = new ADUser(getValue(attributes.get(AD_ATTRIBUTE_ACCOUNT_NAME)), 
                                           getValue(attributes.get(AD_ATTRIBUTE_NAME)),
                                           getValue(attributes.get(AD_ATTRIBUTE_DISTINGUISHED_NAME)));
    
            Attribute memberOf = attributes.get(AD_ATTRIBUTE_MEMBER_OF);
            Role role;
            
            if (memberOf != null){
                for (int i = 0; i < memberOf.size(); i++){
                    // Each memberOf value is a group DN. Groups missing from the role cache, such
                    // as those without the prefix, are skipped.
                    role = getRole(getValue(memberOf, i));
                    if (role != null) user.addRole(role);
                }
            }
            
            // With ad.group.required set, a user holding no recognised role is dropped. It is not
            // cached, getUser returns null and authentication fails.
            return groupRequired && user.getRoles().isEmpty() ? null : user;
        }
        
        /**
         * Takes the text between the first '=' and the first ','. For CN=bc_admin,OU=Groups that
         * is 3..11, giving bc_admin. The post-increment tests the found index, then moves past the
         * '='. A lookup only hits when the group's CN equals the sAMAccountName that RoleCache
         * keys roles by.
         */
        private Role getRole(String cnName){
            
            // identify the CN part of the DN
            int i = cnName.indexOf("=");
            int j = cnName.indexOf(",");
            
            // if the DN contains CN
            if (i++ >= 0 && j >= 0 && i < j){
                
                // Lookup naked role
                return roles.getRole(cnName.substring(i, j));
            }
            return null;
        }

    }
    
    /**
     * Holds the selected groups as roles, reloaded from the directory when expired or when forced.
     */
    private class RoleCache{

        Map<String, Role> roles;
        private long cacheExpiry = 0;   
        private Lock lock;

        @SuppressWarnings("unchecked")
        public RoleCache(HazelcastInstance hazelcast){
            if (hazelcast != null){
                roles = hazelcast.getMap("service.user.ad.roles");
                lock = hazelcast.getLock("service.user.ad.roles.lock");
            }
            else {
                roles = new HashMap<String, Role>();
                lock = new ReentrantLock();
            }
        }
        
        public Role getRole(String name){
            lock.lock();
            try {
                updateCache(false);
                return roles.get(name);
            } finally{
                lock.unlock();
            }
        }
        
        public boolean isRole(String name){
            lock.lock();
            try {
                updateCache(false);
                return roles.containsKey(name);
            } finally{
                lock.unlock();
            }
        }
        
        /**
         * Gets the Roles
         * 
         * @return The collection of Roles
         */
        public Collection<Role> getRoles()
        {
            lock.lock();
            try {
                updateCache(false);
                return new ArrayList<Role>(roles.values());
            } finally{
                lock.unlock();
            }
        }

        private void updateCache(boolean force)
        {
            if (!isConnected()) return;
            
            lock.lock();
            try {
                if (force || (System.currentTimeMillis() > cacheExpiry)){
        
                    // The same expiry rule applies as for users. If the search fails, the previous
                    // roles are kept until the next reload.
                    Map<String,Role> loadedRoles = new HashMap<String, Role>();
        
                    SearchControls controls = new SearchControls();
                    controls.setReturningAttributes(new String[]{AD_ATTRIBUTE_ACCOUNT_NAME, AD_ATTRIBUTE_DESCRIPTION});
        
                    try {
                        
                        NamingEnumeration<SearchResult> results 
                            = queryConnection.search(adNodeGroups, adNodeGroupsFilter, controls);            
    
                        while(results.hasMore()){
                            Attributes attributes = results.next().getAttributes();
                            // Roles are named by the group's sAMAccountName, the key
                            // UserCache.getRole looks up using the CN taken from memberOf.
                            Role role = new Role(getValue(attributes.get(AD_ATTRIBUTE_ACCOUNT_NAME)), 
                                                 getValue(attributes.get(AD_ATTRIBUTE_DESCRIPTION)));
                            loadedRoles.put(role.getName(), role);
                        }
                        
                        roles.clear();
                        roles.putAll(loadedRoles);
        
                    } catch (NamingException e) {
                        Localise.logError(logger, e, "Unexpected exception - %1$s", e.getMessage());
                    }
                    
                    cacheExpiry = System.currentTimeMillis()+cachePeriod;
                }
            } finally{
                lock.unlock();
            }
        }

    }

}
