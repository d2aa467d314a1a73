/*
 * Keeps cluster-wide users and roles in two Hazelcast maps. When an external user service is
 * loaded, lookups fall back to it for names the maps do not hold. getInstance returns one manager
 * per Hazelcast instance name. Its constructor seeds the built-in read-only admin, agent, server
 * and web roles and users, the everyone role and the optional guest user. Writes go only to the
 * maps and refuse read-only entries, and while a service runs they also refuse names the maps
 * lack. Service start, stop and refresh, and role-in-use checks, run as serializable tasks on
 * every member, each finding its local manager through getInstance.
 */
package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.security.ACL;
import com.melrelix.core.user.LocalUser;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.message.ACLList;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Logger;

/**
 * As a Persist.Listener it receives loaded users and roles through messageLoaded, which applies
 * the same checks as direct writes.
 */
public class UserManager implements Persist.Listener {
	static final Logger logger = LogUtils.getLogger(UserManager.class);
	
	/**
	 * The description of the built-in administrator.
	 */
	@StringConfig.Annotation(defaultValue = "MelreLix administrator")
	public static final String CONFIG_ADMIN_USER_DESCRIPTION = "melrelix.admin.user.description";
	
	/**
	 * A salt added to the password of the built-in administrator.
	 */
	@StringConfig.Annotation(secret = true, hidden = true)
	public static final String CONFIG_ADMIN_USER_SALT = "melrelix.admin.user.salt";
	
	/**
	 * Whether users of the admin role need a user licence as other users do.
	 */
	@BooleanConfig.Annotation()
	public static final String CONFIG_ADMIN_ROLE_LICENSE_REQUIRED = "melrelix.admin.role.license.required";
	
	/**
	 * The role of the agent user.
	 */
	@StringConfig.Annotation(defaultValue = "agent", regex = ".+")
	public static final String CONFIG_AGENT_ROLE_NAME = "melrelix.agent.role.name";
	
	/**
	 * Description given to the agent role that init creates.
	 */
	@StringConfig.Annotation(defaultValue = "MelreLix agents")
	public static final String CONFIG_AGENT_ROLE_DESCRIPTION = "melrelix.agent.role.description";
	
	/**
	 * The role of the server user.
	 */
	@StringConfig.Annotation(defaultValue = "server", regex = ".+")
	public static final String CONFIG_SERVER_ROLE_NAME = "melrelix.server.role.name";
	
	/**
	 * Description given to the server role that init creates.
	 */
	@StringConfig.Annotation(defaultValue = "MelreLix servers")
	public static final String CONFIG_SERVER_ROLE_DESCRIPTION = "melrelix.server.role.description";
	
	/**
	 * The description of the user that servers connect as.
	 */
	@StringConfig.Annotation(defaultValue = "MelreLix server", startup = true)
	public static final String CONFIG_SERVER_USER_DESCRIPTION = "MELRELIX_SERVER_USER_DESCRIPTION";
	
	/**
	 * The role of the web server user.
	 */
	@StringConfig.Annotation(defaultValue = "web", regex = ".+")
	public static final String CONFIG_WEB_ROLE_NAME = "melrelix.web.role.name";
	
	/**
	 * Description given to the web role that init creates.
	 */
	@StringConfig.Annotation(defaultValue = "MelreLix web servers")
	public static final String CONFIG_WEB_ROLE_DESCRIPTION = "melrelix.web.role.description";
	
	/**
	 * Whether the guest user exists, who logs in with the guest password and has no role.
	 */
	@BooleanConfig.Annotation()
	public static final String CONFIG_GUEST_USER_ACCESS = "melrelix.guest.user.access";
	
	/**
	 * Name under which refreshGuestUser stores or removes the guest user; setUser also exempts
	 * this name from its remote-user check.
	 */
	@StringConfig.Annotation(defaultValue = "guest", regex = ".+")
	public static final String CONFIG_GUEST_USER_NAME = "melrelix.guest.user.name";
	
	/**
	 * Description given to the guest user when refreshGuestUser creates it.
	 */
	@StringConfig.Annotation(defaultValue = "Guest")
	public static final String CONFIG_GUEST_USER_DESCRIPTION = "melrelix.guest.user.description";
	
	/**
	 * The password of the guest user, which must be set for guest access.
	 */
	@StringConfig.Annotation(secret = true)
	public static final String CONFIG_GUEST_USER_PASSWORD = "melrelix.guest.user.password";
	
	/**
	 * A salt added to the passwords that the servers derive for their built-in users.
	 */
	@StringConfig.Annotation(secret = true, hidden = true)
	public static final String CONFIG_USER_PASSWORD_EXTRA_SALT = "melrelix.user.password.extra.salt";
	
	static {
		// Registers this class's annotated config keys when the class loads, which happens before
		// the field initialiser of any instance reads them through Configs.get.
		Configs.addConfigs(UserManager.class);
	}
	
	/**
	 * Managers keyed by Hazelcast instance name; only the synchronized getInstance touches this
	 * map, so each name gets at most one manager in this JVM.
	 */
	private static Map<String, UserManager> managers = new HashMap<String, UserManager>();
	
	@SuppressWarnings("deprecation")
	public static synchronized UserManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		
		UserManager manager = managers.get(name);
		
		if (manager == null) {
			manager = new UserManager(hazelcast);
			managers.put(name, manager);
		} 
		
		return manager;
	}
	
	private HazelcastInstance hazelcast;
	/**
	 * Distributed map of the users held by the cluster itself, keyed by user name, as opposed to
	 * those the user service supplies.
	 */
	private IMap<String, User> users;
	private IMap<String, Role> roles;
	private ACLManager aclManager;
	/**
	 * Set and cleared only by ServiceStart and ServiceStop on this member; null means lookups use
	 * the maps alone and setUser and setRole accept new names.
	 */
	private UserService userService = null;
	
	/**
	 * Read once when the manager is built; when false, getUser and getUsers clear the licence of
	 * any user holding the admin role before returning it.
	 */
	private boolean adminRoleRequiresLicense = (boolean) Configs.get("melrelix.admin.role.license.required");
	
	private UserManager(HazelcastInstance hazelcast) {
		this.hazelcast = hazelcast;
		users = Hazelcast.getUserMap(hazelcast);
		roles = Hazelcast.getRoleMap(hazelcast);
	
		// The maps must be assigned first because init reads and writes them.
		init();
	}

	/**
	 * Seeds entries in a fixed order: admin, agent, the everyone role, server, web, then guest.
	 * Roles and users are written only if absent, so when another member has already run init, its
	 * entries are kept.
	 */
	private void init() {
		// initialize ACLManager
		aclManager = ACLManager.getInstance(hazelcast);
		
		// create local cluster user based on credentials of current
		// login user  - local user to get around authentication query 
		String userName = (String) Configs.get("melrelix.admin.user.name");
		
		// The admin password comes from createPassword with the admin salt, so members with the
		// same cluster settings running as the same OS user derive the same hash.
		LocalUser localUser = new LocalUser(userName, (String) Configs.get("melrelix.admin.user.description"), 
				createPassword(userName, (String) Configs.get("melrelix.admin.user.salt")));
		
		localUser.addRole(Role.ADMIN);
		localUser.setHome(null);
		// Read-only makes setUser and deleteUser throw ReadOnlyUserException for this name.
		localUser.setReadOnly(true);
		
		// Role.ADMIN is stored under its name if absent, and the admin is stored as a User built
		// from the LocalUser.
		initRoleUser(Role.ADMIN, new User(localUser));
	
		// create Beyond Cron agent user if not exists
		Role agentRole = new Role((String) Configs.get("melrelix.agent.role.name"), 
				(String) Configs.get("melrelix.agent.role.description"));
		// A read-only role makes setRole and deleteRole throw, and setUser refuses any user that
		// carries it.
		agentRole.setReadOnly(true);
		
		userName = (String) Configs.get("MELRELIX_AGENT_USER_NAME");
		
		// Unlike the admin and server users, the agent password is a hash of a configured value
		// rather than one derived by createPassword.
		User agent = new User(userName, 
				(String) Configs.get("MELRELIX_AGENT_USER_DESCRIPTION"), 
				StringUtils.hashString((String) Configs.get("MELRELIX_AGENT_USER_PASSWORD")));
		
		agent.addRole(agentRole);
		agent.setHome(null);
		agent.setReadOnly(true);
		
		initRoleUser(agentRole, agent);
		
		// add everyone special role
		Role everyone = Role.EVERYONE;
		
		// The everyone role is stored without the locking used by initRoleUser and without a user.
		if (!roles.containsKey(everyone.getName())) {
			roles.set(everyone.getName(), everyone);
		}
		
		// create Beyond Cron server user if not exists
		Role serverRole = new Role((String) Configs.get("melrelix.server.role.name"), 
				(String) Configs.get("melrelix.server.role.description"));
		serverRole.setReadOnly(true);
		
		userName = (String) Configs.get("MELRELIX_SERVER_USER_NAME");
		
		// The server password is derived without a salt, from the user name, the OS user name, the
		// cluster name and password, and the extra salt.
		localUser = new LocalUser(userName, 
				(String) Configs.get("MELRELIX_SERVER_USER_DESCRIPTION"), 
				createPassword(userName));
		
		localUser.addRole(serverRole);
		localUser.setHome(null);
		localUser.setReadOnly(true);
		
		initRoleUser(serverRole, new User(localUser));
		
		// create Beyond Cron web user if not exists
		Role webRole = new Role((String) Configs.get("melrelix.web.role.name"), 
				(String) Configs.get("melrelix.web.role.description"));
		webRole.setReadOnly(true);
		
		userName = (String) Configs.get("MELRELIX_WEB_USER_NAME");
		
		// Built like the agent user, with its password hashed from a configured value.
		User webUser = new User(userName, 
				(String) Configs.get("MELRELIX_WEB_USER_DESCRIPTION"), 
				StringUtils.hashString((String) Configs.get("MELRELIX_WEB_USER_PASSWORD")));
		
		webUser.addRole(webRole);
		webUser.setHome(null);
		webUser.setReadOnly(true);
		
		initRoleUser(webRole, webUser);
		
		// add special guest user if required
		refreshGuestUser();
	}
	
	/**
	 * Locks the role key and the user key across the cluster so that two members running init at
	 * the same time cannot interleave their check-then-write. The finally block releases both
	 * locks even if a write fails. Existing entries are not replaced.
	 */
	private void initRoleUser(Role role, User user) {
		String roleName = role.getName();
		String userName = user.getName();
		
		roles.lock(roleName);
		users.lock(userName);
		
		try {
			if (!roles.containsKey(roleName)) {
				roles.set(roleName, role);
			}
			
			if (!users.containsKey(userName)) {
				users.put(userName, user);
			}
		} finally {
			roles.unlock(roleName);
			users.unlock(userName);
		}
	}
	
	/**
	 * With access on and no stored guest, it creates one; with access off, it removes any stored
	 * guest. With access on and a guest already stored, nothing changes.
	 */
	public void refreshGuestUser() {
		String guestUserName = (String) Configs.get("melrelix.guest.user.name");
		boolean guestAccess = (boolean) Configs.get("melrelix.guest.user.access");
		
		if (guestAccess && !users.containsKey(guestUserName)) {
			String password = (String) Configs.get("melrelix.guest.user.password");
			
			// Guest access without a password logs an error and leaves the guest absent instead of
			// creating a user without a password.
			if (StringUtils.isNullOrEmpty(password)) {
				Localise.logError(logger, "Guest user %1$s password is empty or undefined", guestUserName);
				return;
			}
			
			User user = new User(guestUserName, (String) Configs.get("melrelix.guest.user.description"), 
					password);
			
			user.setReadOnly(true);

			// Goes through setUser, whose remote-user check exempts the guest name, so this works
			// while a user service runs. setUser checks read-only only on the stored entry, which
			// is absent here.
			setUser(user);
		} else if (!guestAccess) {
			// Removes directly, skipping the read-only check that deleteUser applies.
			users.remove(guestUserName);
		}
	}
	
	public boolean hasUserService() {
		return userService != null;
	}
	
	public UserService getUserService() {
		return userService;
	}
	
	public String getUserServiceName() {
		return userService != null ? userService.getServiceName() : null;
	}
	
	/**
	 * Runs ServiceRefresh on every member without waiting for the results, so only failures to
	 * submit the task reach the catch.
	 */
	public void refreshService() throws ServiceException {
		IExecutorService executor = hazelcast.getExecutorService("RefreshUserService");
		
		try {
			executor.executeOnAllMembers(new ServiceRefresh());
		} catch (Exception e) {
			String message = Localise.format("Unexpected exception refreshing user service");
			Localise.logError(logger, e, message);
			
			throw new ServiceException(message);
		}
	}
	
	/**
	 * Whether this member currently has a service decides whether the stop phase runs on all
	 * members.
	 */
	public void reloadService() throws ServiceException {
		reloadService(hazelcast.getExecutorService("ReloadUserService"), userService != null, new ServiceStop(),
		        new ServiceStart(), logger);
	}

	/**
	 * Stops a running service on every member, then starts the configured one on every member;
	 * JobStatusManager reloads the status service the same way.
	 */
	static void reloadService(IExecutorService executor, boolean running, Callable<Boolean> stop,
	        Callable<String> start, Logger logger) throws ServiceException {
		// remove user service if currently exists
		if (running) {
		    try {
		        Set<String> failures = new TreeSet<String>();
		        // Each member answers true when it has no service after the call; the TreeSet
		        // sorts the hosts that answered false and drops duplicates.
		        Map<Member, Future<Boolean>> results = executor.submitToAllMembers(stop);
		        
		        for (Member member : results.keySet()) {
		            // Future.get blocks until that member finishes, so the start phase begins only
		            // after every member has answered.
		            if (!results.get(member).get()) {
		                failures.add(member.getAddress().getHost());
		            }
		        }
		        
		        if (!failures.isEmpty()) {
		            throw new ServiceException(Localise.format("Could not stop service on %1$s", 
		                    StringUtils.join(", ", " & ", failures)));
		            
		        }
		    } catch (Exception e) {
		        String message = Localise.format("Unexpected exception stopping service - %1$s", e.getMessage());
		        Localise.logError(logger, e, message);
		        
		        throw new ServiceException(message);
		    }
		}
		
		// reload cluster user service
		try {
		    Map<String,String> failures = new TreeMap<String, String>();
		    Set<String> failureMessages = new HashSet<String>();
		    // Each member returns null or empty on success and a message otherwise; keying
		    // failures by host in a TreeMap lists the hosts in sorted order.
		    Map<Member, Future<String>> results = executor.submitToAllMembers(start);
		    
		    for (Member member : results.keySet()) {
		        String message = results.get(member).get();
		        
		        if (!StringUtils.isNullOrEmpty(message)) {
		            failures.put(member.getAddress().getHost(), message);
		            failureMessages.add(message);
		        }
		    }
		    
		    if (!failures.isEmpty()) {
		        String message;
		        
		        // If hosts a and b both return the same text X, the message names both hosts and
		        // ends with X; differing texts give "multiple reasons" instead.
		        if (failureMessages.size() == 1) {
		            message = Localise.format("Could not start service on %1$s - %2$s", 
		                    StringUtils.join(", ", " & ", failures.keySet()), failureMessages.iterator().next());
		        } else {
		            message = Localise.format("Could not start service on %1$s - multiple reasons", 
		                StringUtils.join(", ", " & ", failures.keySet()));
		        }
		        
		        throw new ServiceException(message);   
		    }
		} catch (ServiceException e) {
		    Localise.logError(logger, e.getMessage());
		    throw e;
		} catch (Exception e) {
		    String message = Localise.format("Unexpected exception starting service - %1$s", e.getMessage());
		    Localise.logError(logger, e, message);
		    
		    throw new ServiceException(message);
		}
	}
	
	/**
	 * Checks the map first, then the service if one runs.
	 */
	public boolean isUser(String name) {
		if (users.containsKey(name)) {
			return true;
		}
		
		return userService != null && userService.isUser(name);
	}
	
	public User getUser(String name) {
		return getUser(name, false);
	}
	
	/**
	 * A map entry shadows a service user of the same name, and refresh is passed only to the
	 * service.
	 */
	public User getUser(String name, boolean refresh) {
		User user = users.get(name);
		
		if (user == null && userService != null) {
			user = userService.getUser(name, refresh);
		}
		
		if (user != null && !adminRoleRequiresLicense && user.hasLicense() && user.hasRole(Role.ADMIN)) {
			user.setLicense(null);
		}
		
		return user;
	}
	
	/**
	 * An EXACT filter goes through getUser, so map entries win. Other filters return the service
	 * users first, tagged with the service name under userType, then the matching map users. A
	 * null filter counts as ANY for the map part.
	 */
	public Collection<User> getUsers(Filter filter) {
		List<User> userList = new ArrayList<User>();
		
		if (filter != null && filter.getType() == Filter.Type.EXACT) {
			User user = getUser(filter.getPattern());
			
			if (user != null) {
				userList.add(user);
			}
		} else {
			if (userService != null) {
				String userType = userService.getServiceName();
				
				for (User user : userService.getUsers(filter)) {
					user.setProperty("userType", userType);
					userList.add(user);
				}
			}
			
			if (filter == null || filter.getType() == Filter.Type.ANY) {
				userList.addAll(users.values());
			} else {
				for (String name : users.keySet()) {
					if (filter.matches(name)) {
						userList.add(users.get(name));
					}
				}
			}
		}
		
		// Applies the same admin licence rule as getUser to every collected user.
		if (!adminRoleRequiresLicense) {
			for (User user : userList) {
				if (user.hasLicense() && user.hasRole(Role.ADMIN)) {
					user.setLicense(null);
				}
			}
		}
		
		return userList;
	}
	
	/**
	 * Returns null for an empty name or password, a wrong password, an unknown user, or a service
	 * error, which is logged as a warning. A user found in the map is never checked against the
	 * service.
	 */
	public User authenticateUser(final String userName, String password) {
		if (StringUtils.isNullOrEmpty(userName) || StringUtils.isNullOrEmpty(password)) {
			return null;
		}
		
		User user = users.get(userName);
		
		if (user != null) {
			if (!user.validatePassword(password)) {
				user = null;
			}
		} else if (userService != null) {
			try {
				user = userService.authenticateUser(userName, password);
			} catch (ServiceException e) {
				logger.warn(e.getMessage());
			}
		}
		
		if (user == null) {
			return null;
		}
		
		Name home = user.getHome();
		
		// After a successful login, a user with a home gets read, execute, enable and write there
		// if it has no ACL yet.
		if (home != null) {
			// grant the user access to its home if it has no ACL there yet
			if (!aclManager.hasACL(home, userName)) {
				ACL acl = new ACL(home, userName, new ACL.Permission[] { 
					ACL.Permission.READ, ACL.Permission.EXECUTE, ACL.Permission.ENABLE, ACL.Permission.WRITE });
				
				aclManager.setACL(acl);
				
				ACLList values = new ACLList(home, aclManager.getACLs(home, false));
				// Persists the home's ACL list as fetched from the ACL manager after the new ACL
				// is set, through the cluster connection.
				PersistManager.getInstance(hazelcast).save(values, ConnectionManager.getConnection(hazelcast), 0);
			}
		}
		
		return user;
	}
	
	/**
	 * Checks in order: a non-empty name, whether the stored entry is read-only or the name is
	 * remote, then every listed role. It returns the previous user, or null for a new name.
	 */
	public User setUser(User user) {
		String name = user.getName();
		
		// Only the empty name fails this check.
		if (name.length() < 1) {
			throw new IllegalNameException(name);
		}
		
		User u = users.get(name);
		
		if (u != null) {
			if (u.isReadOnly()) {
				throw new ReadOnlyUserException(name);
			} else if (!user.hasPassword()) {
				user.setPassword(u);
			}
		} else if (userService != null && !user.getName().equals(Configs.get("melrelix.guest.user.name"))) {
			throw new RemoteUserException(name);
		}
		
		// Each listed role must be in the map and not read-only, so a role known only to the
		// service fails with NoSuchRoleException.
		for (String roleName : user.getRoles()) {
			Role role = roles.get(roleName);
			
			if (role == null) {
				throw new NoSuchRoleException(roleName);
			} else if (role.isReadOnly()) {
				throw new ReadOnlyRoleException(roleName);
			}
		}
		
		return users.put(user.getName(), user);
	}
	
	/**
	 * Only map users can be deleted; a name known only to the service throws NoSuchUserException.
	 */
	public User deleteUser(String name) {
		User user = users.get(name);
		
		if (user == null) {
			throw new NoSuchUserException(name);
		} else if (user.isReadOnly()) {
			throw new ReadOnlyUserException(name);
		}
		
		return users.remove(name);
	}
	
	public boolean isRole(String name) {
		if (roles.containsKey(name)) {
			return true;
		}
		
		return userService != null && userService.isRole(name);
	}
	
	/**
	 * Replaces a writable stored role; while a service runs, new role names are refused. No
	 * empty-name check is made here, unlike in setUser.
	 */
	public Role setRole(Role role) {
		String name = role.getName();
		Role r = roles.get(name);
		
		if (r != null) {
			if (r.isReadOnly()) {
				throw new ReadOnlyRoleException(name);
			}
		} else if (userService != null) {
			throw new RemoteRoleException(name);
		}
		
		return roles.put(name, role);
	}
	
	/**
	 * Refuses missing or read-only roles, then asks every member whether any of its locally owned
	 * users holds the role before removing it.
	 */
	public Role deleteRole(String name) {
		Role role = roles.get(name);
		
		if (role == null) {
			throw new NoSuchRoleException(name);
		} if (role.isReadOnly()) {
			throw new ReadOnlyRoleException(name);
		}
		
		IExecutorService executor = hazelcast.getExecutorService("roleInUse");
		
		try {
			// Each member scans only its localKeySet, and together the members cover the whole
			// user map.
			for (Future<Boolean> inUse : executor.submitToAllMembers(new RoleInUse(name)).values()) {
				if (inUse.get()) {
					throw new RoleActiveException(name);
				}
			}
		} catch (Exception e) {
			throw new SecurityManagerException(e.getMessage());
		}
		
		return roles.remove(name);
	}
	
	/**
	 * A map role shadows a service role of the same name.
	 */
	public Role getRole(String name) {
		Role role = roles.get(name);
		
		if (role == null && userService != null) {
			role = userService.getRole(name);
		}
		
		return role;
	}
	
	/**
	 * The filter is dereferenced at once, so it must be non-null. Service roles are added only if
	 * no equal role is already listed, and they are tagged with the service name under roleType.
	 */
	public Collection<Role> getRoles(Filter filter) {
		List<Role> roleList = new ArrayList<Role>();
		Role role;
		
		if (filter.getType() == Filter.Type.EXACT) {
			String name = filter.getPattern();
			role = roles.get(name);
			
			if (role == null && userService != null) {
				role = userService.getRole(name);
			}
			
			if (role != null) {
				roleList.add(role);
			}
		} else {
			for (String name : roles.keySet()) {
				if (filter.matches(name)) {
					roleList.add(roles.get(name));
				}
			}
			
			if (userService != null) {
				String roleType = userService.getServiceName(); 
				
				for (Role r : userService.getRoles(filter)) {
					if (!roleList.contains(r)) {
						r.setProperty("roleType", roleType);
						roleList.add(r);
					}
				}
			}
		}
		
		return roleList;
	}
	
	private String createPassword(String userName) {
		return createPassword(userName, null);
	}
	
	/**
	 * Concatenates the user name, the JVM user.name property, the cluster name and password, the
	 * optional salt and the extra salt without separators, then hashes the result. Members with
	 * the same settings, running as the same OS user, derive the same password without storing it.
	 */
	private String createPassword(String userName, String salt) {
		StringBuilder sb = new StringBuilder(userName);
		sb.append(System.getProperty("user.name"));
		sb.append((String) Configs.get("MELRELIX_CLUSTER_NAME"));
		sb.append((String) Configs.get("MELRELIX_CLUSTER_PASSWORD"));
		
		if (!StringUtils.isNullOrEmpty(salt)) {
			sb.append(salt);
		}
		
		sb.append((String) Configs.get("melrelix.user.password.extra.salt"));
		return StringUtils.hashString(sb.toString());
	}
	
	/**
	 * Persisted entries go through setRole and setUser, so the read-only, remote and role checks
	 * apply and may throw.
	 */
	@Override
	public void messageLoaded(Name name, Message<?> message) {
		if (message instanceof Role) {
			setRole((Role) message);
		} else if (message instanceof User) {
			setUser((User) message);
		} else {
			Localise.logWarn(logger, "Unsupported message type %1$s", message.getClass().getName());
		}
	}
	
	/**
	 * Returns true when the member ends with no service, either because none was running or
	 * because disconnect succeeded; if disconnect returns false, the service stays and the result
	 * is false.
	 */
	static class ServiceStop implements Callable<Boolean>, HazelcastInstanceAware, Serializable {
		/**
		 * Transient because the task is serialized to members; Hazelcast injects the local
		 * instance through setHazelcastInstance before call.
		 */
		private transient HazelcastInstance hazelcast;

		@Override
		public Boolean call() {
			UserManager manager = UserManager.getInstance(hazelcast);
		
			if (manager.userService != null && manager.userService.disconnect()) {
			    manager.userService = null;
			}
			
			return manager.userService == null;
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}
	}
	
	/**
	 * Returns null on success and a message on failure; a service already running on the member
	 * counts as a failure.
	 */
	static class ServiceStart implements Callable<String>, HazelcastInstanceAware, Serializable {
		private transient HazelcastInstance hazelcast;

		@Override
		public String call() {
			UserManager manager = UserManager.getInstance(hazelcast);
			
			if (manager.userService != null) {
				return Localise.format("%1$s user service is already running", manager.userService.getServiceName());
			}
			
			try {
			    manager.userService = UserService.getService(hazelcast);
			    return null;
			} catch (ServiceException e) {
			    return e.getMessage();
			}
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}
	}
	
	/**
	 * Refreshes the member's service if it has one; members without a service do nothing.
	 */
	static class ServiceRefresh implements Runnable, HazelcastInstanceAware, Serializable {
		private transient HazelcastInstance hazelcast;

		@Override
		public void run() {
			UserService service = UserManager.getInstance(hazelcast).getUserService();
			
			if (service != null) {
				service.refresh();
			}
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}
	}
	
	/**
	 * The role name is serialized with the task; call returns true as soon as one locally owned
	 * user holds that role.
	 */
	static class RoleInUse implements Callable<Boolean>, HazelcastInstanceAware, Serializable {
		private String roleName;
		private transient HazelcastInstance hazelcast;

		public RoleInUse(String roleName) {
			this.roleName = roleName;
		}

		@Override
		public Boolean call() {
			IMap<String, User> users = UserManager.getInstance(hazelcast).users;
			
			for (String userName : users.localKeySet()) {
				if (users.get(userName).hasRole(roleName)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}
	}

	/**
	 * Unchecked base for the errors raised by the user and role writes above.
	 */
	public static class SecurityManagerException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public SecurityManagerException(String message) {
			super(message);
		}
	}
	
	public static class IllegalNameException extends SecurityManagerException {
		private static final long serialVersionUID = 1L;

		public IllegalNameException(String name) {
			super("Illegal user/role name: " + name);
		}
	}
	
	public static class ReadOnlyUserException extends SecurityManagerException {
		private static final long serialVersionUID = 1L;

		public ReadOnlyUserException(String name) {
			super("User " + name + " is read only");
		}
	}
	
	public static class ReadOnlyRoleException extends SecurityManagerException {
		private static final long serialVersionUID = 1L;

		public ReadOnlyRoleException(String role) {
			super("Role " + role + " is read only");
		}
	}
	
	public static class RoleActiveException extends SecurityManagerException {
		private static final long serialVersionUID = 1L;

		public RoleActiveException(String name) {
			super("Role " + name + " is active");
		}
	}
	
	public static class NoSuchRoleException extends SecurityManagerException {
		private static final long serialVersionUID = 1L;

		public NoSuchRoleException(String name) {
			super("Role " + name + " does not exist");
		}
	}
	
	public static class NoSuchUserException extends SecurityManagerException {
		private static final long serialVersionUID = 1L;

		public NoSuchUserException(String name) {
			super("User " + name + " does not exist");
		}
	}
	
	/**
	 * Thrown by setUser for a name missing from the map while a user service runs.
	 */
	public static class RemoteUserException extends SecurityManagerException {
		private static final long serialVersionUID = 1L;

		public RemoteUserException(String name) {
			super("Remote user " + name + " cannot be changed");
		}
	}
	
	/**
	 * Thrown by setRole for a name missing from the map while a user service runs.
	 */
	public static class RemoteRoleException extends SecurityManagerException {
		private static final long serialVersionUID = 1L;

		public RemoteRoleException(String name) {
			super("Remote role " + name + " cannot be changed");
		}
	}
}
