/*
 * Serves client requests for the job server. run takes command messages off a shared Hazelcast
 * queue one at a time. execute resolves the sender's connection and user, checks authentication,
 * routes the message by type to a query or command handler, and adds the handler's reply to that
 * client's receive queue. The connection, user and change group of the command in hand are kept in
 * thread-local fields, so checkAccess and the persist helpers can read them without extra
 * parameters. Query handlers read live state from the manager singletons or, when change ids are
 * given, from persisted history. Command handlers change a manager first and then save or remove
 * the matching record through PersistManager.
 */
package com.melrelix.server;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.ConfigProperty;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobMode;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.ACL.Permission;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Persist.PersistException;
import com.melrelix.messaging.Persist.PersistUnknownCommitException;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.ACLList;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.AnnouncementCommand;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionAuthenticate;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.Group.Entry;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.HostACLList;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.ICalendarCommand;
import com.melrelix.messaging.message.ICalendarQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobHistoryClear;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobStatusQuery;
import com.melrelix.messaging.message.LicenseCommand;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.LimitReset;
import com.melrelix.messaging.message.Link;
import com.melrelix.messaging.message.PersistCommand;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.PropertyList;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ProtectedCommand;
import com.melrelix.messaging.message.ProtectedList;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.Queue;
import com.melrelix.messaging.message.QueueCommand;
import com.melrelix.messaging.message.QueueQuery;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.ServerQuery;
import com.melrelix.messaging.message.ServiceCommand;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.Topic;
import com.melrelix.messaging.message.TopicQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserPassword;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.UserRefresh;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ITopic;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.model.CalendarException;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommandManager {
	
	static final Logger logger = LogUtils.getLogger(CommandManager.class);

	/**
	 * The days before the server licence expires from which its expiry is warned of. It is reset
	 * when a licence is loaded.
	 */
	@IntegerConfig.Annotation(defaultValue = 30)
	public static final String CONFIG_LICENSE_EXPIRY_WARNING = "melrelix.license.expiry.warning";

	static {
		// Registers this class's annotated config constants, such as the expiry warning above,
		// with Configs when the class loads, so licenseCommand can later read the value by name.
		Configs.addConfigs(CommandManager.class);
	}

	/**
	 * Cluster member handle, used for the per-client receive queues, the server info executor and
	 * the queue and topic managers.
	 */
	private HazelcastInstance hazelcast;

	/**
	 * Manager singletons for this member, looked up once in the constructor; handlers read and
	 * change live state only through these.
	 */
	private DataManager dataManager;
	private ACLManager aclManager;
	private CalendarManager calendarManager;
	private ConnectionManager connectionManager;
	private HostACLManager hostAclManager;
	private JobManager jobManager;
	private JobModeValidator jobModeValidator;
	private JobStatusManager jobStatusManager;
	private LicenseManager licenseManager;
	private PersistManager persistManager;
	private PropertyManager propertyManager;
	private UserManager userManager;

	/**
	 * Shared queue that clients send commands to; run blocks on it.
	 */
	private IQueue<CommandMessage> commandQueue;
	/**
	 * announcementCommand publishes here to reach every subscriber.
	 */
	private ITopic<Announcement> announcementTopic;

	/**
	 * Context for the command being executed on this thread: the requesting user, its connection
	 * and the change group carried by the message. execute sets them before dispatch and nothing
	 * here clears them, so they keep the previous command's values until the next one. Every
	 * persist call passes the connection and change group on.
	 */
	private static ThreadLocal<User> threadUser = new ThreadLocal<User>();
	private static ThreadLocal<Connection> threadConnection = new ThreadLocal<Connection>();
	private static ThreadLocal<Integer> threadChangeGroup = new ThreadLocal<Integer>();

	/**
	 * Matches relative change ids: "0", or a minus sign followed by digits such as "-3". The
	 * absolute value indexes the list built by getChanges, so "0" picks its first entry and "-3"
	 * its fourth. Any other string is used as a literal change id.
	 */
	private static Pattern relativeChangeIdPattern = Pattern.compile("(0|-[0-9]+)");

	/**
	 * Looks up each manager and the two Hazelcast structures for this member; nothing is processed
	 * until run or execute is called.
	 */
	public CommandManager(HazelcastInstance hazelcast) {
		this.hazelcast = hazelcast;
		
		this.dataManager = DataManager.getInstance(hazelcast);
		this.aclManager = ACLManager.getInstance(hazelcast);
		this.calendarManager = CalendarManager.getInstance(hazelcast);
		this.connectionManager = ConnectionManager.getInstance(hazelcast);
		this.hostAclManager = HostACLManager.getInstance(hazelcast);
		this.jobManager = JobManager.getInstance(hazelcast);
		this.jobModeValidator = JobModeValidator.getInstance(hazelcast);
		this.jobStatusManager = JobStatusManager.getInstance(hazelcast);
		this.licenseManager = LicenseManager.getInstance(hazelcast);
		this.persistManager = PersistManager.getInstance(hazelcast);
		this.propertyManager = PropertyManager.getInstance(hazelcast);
		this.userManager = UserManager.getInstance(hazelcast);
		
		this.commandQueue = Hazelcast.getCommandSendQueue(hazelcast); 
		this.announcementTopic = Hazelcast.getAnnouncementTopic(hazelcast); 
	}
	
	/**
	 * Processes commands one by one on the calling thread; take blocks while the queue is empty.
	 * An interrupt is logged and ends the loop. An inactive Hazelcast instance ends it quietly
	 * while the program is shutting down and is rethrown otherwise.
	 */
	public void run() { 
		try {
			while (true) {
				CommandMessage command = commandQueue.take();
				execute(command);
			}
		}
		catch (InterruptedException e) {
    		Localise.logError(logger, "Unexpectedly interrupted - %1$s", e.getMessage());
    	}
		catch (HazelcastInstanceNotActiveException e) {
			if (!Program.isShuttingDown())
				throw e;
		}
	}

	/**
	 * Handles one command and adds its reply to the receive queue named by the client id. Without
	 * a client id there is no queue to reply to, so the message is only logged. An unknown
	 * connection or user gets a failure Result, and an unauthenticated connection may send only
	 * ConnectionAuthenticate. The instanceof chain is ordered, so a message matching more than one
	 * branch is handled by the first.
	 */
	public void execute(CommandMessage command) {
		String clientId = command.getClientId();
		if (clientId == null) {
			Localise.logError(logger, "Unknown connection for message %1$s", command.getClass().getName());
			return;
		}

		// The connection must have been registered with the connection manager under this client
		// id.
		Connection connection = connectionManager.get(clientId);
		if (connection == null) {
			Localise.logWarn(logger, "%1$s command received on unregistered connection %2$s", command.getClass().getName(), clientId);
			Result result = new Result(false, 1, "unregistered connection");
			// The failure goes to the same receive queue a normal reply would use, so the client
			// still gets an answer.
			Hazelcast.getCommandReceiveQueue(hazelcast, clientId).add(result);
			return;
		}
		// Connection and change group are set before the user lookup, and the user only after it
		// succeeds. The early returns below never reach a handler, so no handler runs with a user
		// left over from an earlier command.
		threadConnection.set(connection);
		threadChangeGroup.set(command.getChangeGroup());

		// The user comes from the name the connection registered with, not from any field of the
		// command.
		User user = userManager.getUser(connection.getClientUserName());
		if (user == null) {
			Localise.logWarn(logger, "%1$s command received from unknown user %2$s", command.getClass().getName(), connection.getClientUserName());
			Result result = new Result(false, 1, "unknown user " + connection.getClientUserName());
			Hazelcast.getCommandReceiveQueue(hazelcast, clientId).add(result);
			return;
		}
		threadUser.set(user);
		
		Object reply;
		// Authentication is handled before the authenticated check below; otherwise no connection
		// could ever become authenticated.
		if (command instanceof ConnectionAuthenticate)
			reply = connectionManager.authenticate(connection, ((ConnectionAuthenticate)command).getPassword());
		else if (!connection.isAuthenticated()) {
			Localise.logWarn(logger, "%1$s command received from unauthenticated user %2$s", command.getClass().getName(), connection.getClientUserName());
			reply = new Result(false,  1, "unauthenticated connection");
		}
		else if (command instanceof ACLQuery)
			reply = aclQuery((ACLQuery)command);
		else if (command instanceof AgentQuery)
			reply = agentQuery((AgentQuery)command);
		else if (command instanceof CalendarQuery)
			reply = calendarQuery((CalendarQuery)command);
		else if (command instanceof CalendarJobsQuery)
			reply = calendarJobsQuery((CalendarJobsQuery)command);
		else if (command instanceof ChangeQuery)
			reply = changeQuery((ChangeQuery)command);
		else if (command instanceof ConfigQuery)
			reply = configQuery((ConfigQuery)command);		
		else if (command instanceof ConnectionQuery)
			reply = connectionQuery((ConnectionQuery)command);
		else if (command instanceof DateQuery)
			reply = new DateQuery.Response(ZonedDateTime.now());
		else if (command instanceof HostACLQuery) 
			reply = hostACLQuery((HostACLQuery)command);
		else if (command instanceof ICalendarQuery)
			reply = icalendarQuery((ICalendarQuery)command);
		else if (command instanceof GroupQuery)
			reply = groupQuery((GroupQuery)command);
		else if (command instanceof JobQuery)
			reply = jobQuery((JobQuery)command);
		else if (command instanceof JobStatusQuery)
			reply = jobStatusQuery((JobStatusQuery)command);
		else if (command instanceof JobHistoryQuery)
			reply = jobHistoryQuery((JobHistoryQuery)command);
		else if (command instanceof JobOutputQuery)
			reply = jobOutputQuery((JobOutputQuery)command);
		else if (command instanceof LicenseQuery) {
			// INSTANCE goes to licenseQueryInstance, which makes no access check; the other types
			// go to licenseQuery.
			LicenseQuery query = (LicenseQuery)command;
			if (query.getType() == LicenseQuery.Type.INSTANCE)
				reply = licenseQueryInstance(query);
			else
				reply = licenseQuery(query);
		}
		else if (command instanceof LimitQuery)
			reply = limitQuery((LimitQuery)command);
		else if (command instanceof PropertyQuery) 
			reply = propertyQuery((PropertyQuery)command);
		else if (command instanceof ProtectedQuery) 
			reply = protectedQuery((ProtectedQuery)command);
		else if (command instanceof QueueQuery) 
			reply = queueQuery((QueueQuery)command);
		else if (command instanceof RoleQuery) 
			reply = roleQuery((RoleQuery)command);
		else if (command instanceof ServerQuery) 
			reply = serverQuery((ServerQuery)command);	
		else if (command instanceof ClusterQuery) 
			reply = serverInfoQuery((ClusterQuery)command);	
		else if (command instanceof TopicQuery) 
			reply = topicQuery((TopicQuery)command);	
		else if (command instanceof UserQuery) 
			reply = userQuery((UserQuery)command);	
		else if (command instanceof CalendarCommand)
			reply = calendarCommand((CalendarCommand)command);
		else if (command instanceof ConfigCommand)
			reply = configCommand((ConfigCommand)command, false);			
		else if (command instanceof ICalendarCommand)
			reply = icalendarCommand((ICalendarCommand)command);
		else if (command instanceof JobCommand) 
			reply = jobCommand((JobCommand)command);
		else if (command instanceof JobControl) 
			reply = jobControl((JobControl)command);
		else if (command instanceof PersistCommand) 
			reply = persistCommand((PersistCommand)command);
		else if (command instanceof PropertyCommand) 
			reply = propertyCommand((PropertyCommand)command);
		else if (command instanceof ACLCommand) 
			reply = aclCommand((ACLCommand)command);
		else if (command instanceof AnnouncementCommand)
			reply = announcementCommand((AnnouncementCommand)command);
		else if (command instanceof HostACLCommand)
			reply = hostACLCommand((HostACLCommand)command);
		else if (command instanceof JobHistoryClear)
			reply = jobHistoryClear((JobHistoryClear)command);
		else if (command instanceof LimitReset)
			reply = limitReset((LimitReset)command);
		else if (command instanceof ProtectedCommand)
			reply = protectedCommand((ProtectedCommand)command);
		else if (command instanceof QueueCommand) 
			reply = queueCommand((QueueCommand)command);
		else if (command instanceof RoleCommand) 
			reply = roleCommand((RoleCommand)command);
		else if (command instanceof UserCommand) 
			reply = userCommand((UserCommand)command);
		else if (command instanceof UserPassword) 
			reply = userPassword((UserPassword)command);
		else if (command instanceof UserRefresh) 
			reply = userRefresh((UserRefresh)command);
		else if (command instanceof LicenseCommand)
			reply = licenseCommand((LicenseCommand)command);
		else if (command instanceof ServiceQuery) 
			reply = serviceQuery((ServiceQuery)command);
		else if (command instanceof ServiceCommand) 
			reply = serviceCommand((ServiceCommand)command);
		else {
			// Any type not listed above gets a failure reply naming its class.
			Localise.logWarn(logger, "Unsupported message received %1$s", command.getClass());
			reply = new Result(false, 1, "unsupported message: " + command.getClass());
		}
		// Every path that reaches here replies once. Handler failures travel inside the reply's
		// Result rather than as exceptions.
		Hazelcast.getCommandReceiveQueue(hazelcast, clientId).add(reply);
	}

	/**
	 * Chooses one of four ways by the fields the query sets. A user name gives that user's ACLs,
	 * limited to the name if one is set. A name with change ids gives saved versions from the
	 * persist store. A name alone gives its current ACLs. Neither gives every ACL whose name the
	 * caller may read. READ on the name is required whenever a name is set.
	 */
	private ACLQuery.Response aclQuery(ACLQuery query) {
		ACLQuery.Response response = new ACLQuery.Response();

		String userName = query.getUserName();
		Name name = query.getName();
		
		if (name != null) {
			Result result = checkAccess(name, Permission.READ);
			if (!result.wasSuccess())
				return response.setResult(result);
		}
		
		if (!StringUtils.isNullOrEmpty(userName)) {
			User user = userManager.getUser(userName);
			// An unknown user name ends the query with the failure from checkUserExists.
			if (user == null)
				return response.setResult(checkUserExists(userName));
			if (name == null)
				response.addACLs(aclManager.getACLs(user));
			else
				response.addACLs(aclManager.getACLs(name, user));
		}
		else if (name != null) {
			List<String> changeIds = query.getChangeIds();
			if (!changeIds.isEmpty()) {
				List<Change> changes = null;
				// Each id is resolved in turn, and its ACL list is appended together with the id
				// it resolved to, so the reply pairs lists with concrete ids. The first failure
				// returns at once, keeping whatever was added before it.
				for (String changeId : changeIds) {
					Matcher m = relativeChangeIdPattern.matcher(changeId);
					if (m.matches()) {
						// History is fetched lazily, at most once, and only when some id is
						// relative; literal ids never need it.
						if (changes == null) {
							try {
								changes = getChanges(name, "acls");
							}
							catch (PersistException e) {
								response.getResult().setSuccess(false, 
									Localise.format("Unexpected error getting ACL %1$s change ids - %2$s", 
									name, e.getMessage()));
								return response;
							}
						}
						
						// A name with no non-removal history has never had ACLs saved.
						if (changes.isEmpty()) {
							response.getResult().setSuccess(false, Localise.format("Unknown acl %s", name));
							return response;
						}
						
						// Example: with four changes, "-2" gives i = 2 and selects changes.get(2).
						// "-4" gives 4, which is not below 4, so it fails.
						int i = Math.abs(Integer.parseInt(m.group(1)));
						if (i >= changes.size()) {
							response.getResult().setSuccess(false, 
								Localise.format("ACL %1$s change %2$s does not exist", 
								name, changeId));
							return response;
						}
						changeId = changes.get(i).getId();
					}
					
					try {
						ACLList acls = (ACLList)persistManager.getMessage(name, "acls", changeId);
						// A null message still adds an empty list, so the change id keeps a
						// matching entry.
						response.addACLs(acls != null ? acls.getValues() : new ArrayList<ACL>());
						response.addChangeId(changeId);
					}
					catch (PersistUnknownCommitException e) {
						response.getResult().setSuccess(false, Localise.format("Unknown change - %s", changeId));
						return response;
					}
					catch (PersistException e) {
						response.getResult().setSuccess(false, 
							Localise.format("Unexpected error getting ACL %1$s (%2$s) - %3$s", 
							name, changeId, e.getMessage()));
						return response;
					}
				}
			}
			else
				response.addACLs(aclManager.getACLs(name));
		}
		else {
			List<ACL> acls = new ArrayList<ACL>();
			// Caches the READ result per name, so a name carrying ACLs for several users or roles
			// is checked once. Each check also revalidates the licence.
			Map<Name,Boolean> canRead = new HashMap<Name,Boolean>();
			for (ACL acl : aclManager.getACLs()) {
				Name n = acl.getName();
				if (!canRead.containsKey(n))
					canRead.put(n, checkAccess(n, Permission.READ).wasSuccess());
				if (canRead.get(n))
					acls.add(acl);
			}
			response.addACLs(acls);
		}
				
		return response;
	}

	/**
	 * Every ACL change needs ADMIN on the ACL's own name. An action not listed returns the
	 * response with its success result unchanged.
	 */
	private ACLCommand.Response aclCommand(ACLCommand command) {
		ACLCommand.Response response = new ACLCommand.Response(command);

		ACL acl = command.getACL();
		Name name = acl.getName();
		
		Result result = checkAccess(name, Permission.ADMIN);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		switch (command.getAction()) {
		case CREATE:
			response.setResult(aclCreate(acl));
			break;
		case UPDATE:
			response.setResult(aclUpdate(acl));
			break;
		case DELETE:
			response.setResult(aclDelete(acl));
			break;
		default:
			break;
		}
	
		return response;
	}

	/**
	 * Refuses a second ACL for the same name and user or role. The record is persisted only when
	 * setACL reports a change.
	 */
	private Result aclCreate(ACL acl) {
		Name name = acl.getName();
		String userRole = acl.getUserRole();
		
		if (aclManager.hasACL(name, userRole))
			return new Result(false, 
				Localise.format("ACL %1$s %2$s already exists", 
				name, userRole));
		
		if (aclManager.setACL(acl))
			aclPersist(name);
		
		return new Result();
	}

	/**
	 * With no user or role, every ACL on the name is deleted; with one, that single ACL must
	 * exist. A name without ACLs and no user or role deletes nothing and still succeeds.
	 */
	private Result aclDelete(ACL acl) {
		Name name = acl.getName();
		String userRole = acl.getUserRole();
		
		List<ACL> acls = new ArrayList<ACL>();
		
		if (StringUtils.isNullOrEmpty(userRole))
			acls.addAll(aclManager.getACLs(name, false));
		else {
			if (!aclManager.hasACL(name, userRole))
				return new Result(false, 
					Localise.format("ACL %1$s %2$s does not exist", 
					name, userRole));
			acls.add(acl);
		}
		
		// Persists once after the loop, however many ACLs were removed.
		boolean changed = false;
		for (ACL a : acls) {
			if (aclManager.deleteACL(a))
				if (!changed)
					changed = true;
		}
		
		if (changed)
			aclPersist(name);
		
		return new Result();
	}

	/**
	 * Only an existing ACL for the name and user or role can be updated; an unchanged ACL is not
	 * persisted again.
	 */
	private Result aclUpdate(ACL acl) {
		Name name = acl.getName();
		String userRole = acl.getUserRole();
		
		if (!aclManager.hasACL(name, userRole))
			return new Result(false, 
				Localise.format("ACL %1$s %2$s does not exist", 
				name, userRole));
		
		if (aclManager.setACL(acl))
			aclPersist(name);
				
		return new Result();
	}

	/**
	 * Writes the whole current ACL set for the name as one record, or removes that record when the
	 * last ACL is gone, so the store mirrors the manager's list. Must run after the manager has
	 * been changed.
	 */
	private void aclPersist(Name name) {
		ACLList values = new ACLList(name, aclManager.getACLs(name, false));
		if (values.isEmpty())
			persistManager.remove(values, threadConnection.get(), threadChangeGroup.get());
		else
			persistManager.save(values, threadConnection.get(), threadChangeGroup.get());
	}

	/**
	 * Lists connected agents whose host name matches the filter; READ on the agents directory is
	 * required.
	 */
	private AgentQuery.Response agentQuery(AgentQuery query) {
		AgentQuery.Response response = new AgentQuery.Response();
		Filter filter = query.getFilter();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_AGENTS, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
						
		for (Connection connection : connectionManager.getAgents()) {
			if (filter.matches(connection.getClientHostName()))
				response.addAgent(connection);
		}
		
		return response;
	}
	
	/**
	 * Publishes the message, the sender's user name and the level to every topic subscriber. ADMIN
	 * on the announcements directory is required, and nothing is published without it.
	 */
	private AnnouncementCommand.Response announcementCommand(AnnouncementCommand command) {
		AnnouncementCommand.Response response = new AnnouncementCommand.Response();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_ANNOUNCEMENTS, Permission.ADMIN);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		announcementTopic.publish(new Announcement(command.getMessage(), threadUser.get().getName(), command.getLevel()));
		
		return response;
	}

	/**
	 * Without change ids, lists current calendars whose name or description matches the filter.
	 * With change ids, the filter pattern is taken as one calendar name and each id is resolved
	 * against its saved history, as in aclQuery. READ is checked per calendar, and a name the user
	 * cannot read yields an empty response that still reports success.
	 */
	private CalendarQuery.Response calendarQuery(CalendarQuery query) {
		CalendarQuery.Response response = new CalendarQuery.Response();

		User user = threadUser.get();
		List<String> changeIds = query.getChangeIds();
		Filter filter = query.getFilter();
		
		if (changeIds.isEmpty()) {
			for (Calendar calendar : calendarManager.getCalendars()) {
				Name name = calendar.getName();
				if ((filter.matches(name) || filter.matches(calendar.getDescription())) && 
					aclManager.hasPermission(user, Permission.READ, name)) {
					// The reference count on each returned calendar comes from the jobs that use
					// it now.
					calendar.setJobReferenceCount(calendarManager.getCalendarJobs(name).size());
					response.addCalendar(calendar);
				}
			}
		}
		else {
			Name name = null;
			try {
				// A pattern that is not a valid name sets a failure but the method carries on; the
				// null name then skips the history lookup.
				name = new Name(filter.getPattern());
			}
			catch (URISyntaxException e) {
				response.getResult().setSuccess(false, Localise.format("Invalid calendar name"));
			}
			
			if (name != null && aclManager.hasPermission(user, Permission.READ, name)) {
				List<Change> changes = null;
				for (String changeId : changeIds) {
					Matcher m = relativeChangeIdPattern.matcher(changeId);
					if (m.matches()) {
						if (changes == null) {
							try {
								changes = getChanges(name, "cal");
							}
							catch (PersistException e) {
								response.getResult().setSuccess(false, 
									Localise.format("Unexpected error getting calendar %1$s change ids - %2$s", 
									name, e.getMessage()));
								return response;
							}
						}
						
						if (changes.isEmpty()) {
							response.getResult().setSuccess(false, Localise.format("Unknown calendar %s", name));
							return response;
						}
						
						int i = Math.abs(Integer.parseInt(m.group(1)));
						if (i >= changes.size()) {
							response.getResult().setSuccess(false, 
								Localise.format("Calendar %1$s change %2$s does not exist", 
								name, changeId));
							return response;
						}
						
						changeId = changes.get(i).getId();
					}
					
					try {
						response.addCalendar((Calendar)persistManager.getMessage(name, "cal", changeId));
						response.addChangeId(changeId);
					}
					catch (PersistUnknownCommitException e) {
						response.getResult().setSuccess(false, Localise.format("Unknown change - %s", changeId));
						return response;
					}
					catch (PersistException e) {
						response.getResult().setSuccess(false, 
							Localise.format("Unexpected error getting calendar %1$s (%2$s) - %3$s", 
							name, changeId, e.getMessage()));
						return response;
					}
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Lists the jobs that use a calendar; READ on the calendar is required and an unknown calendar
	 * fails.
	 */
	private CalendarJobsQuery.Response calendarJobsQuery(CalendarJobsQuery query) {
		CalendarJobsQuery.Response response = new CalendarJobsQuery.Response(query);
		
		Name name = query.getName();
		
		Result result = checkAccess(name, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		if (calendarManager.isCalendar(name)) {
			for (Name job : calendarManager.getCalendarJobs(name))
				response.addJob(job);
		}
		else
			response.getResult().setSuccess(false, Localise.format("Calendar %s does not exist", name));
		
		return response;
	}

	/**
	 * Works in three modes. With change ids, the filter pattern names one property and each id is
	 * resolved in its persisted history. An EXACT filter returns that one config or nothing.
	 * Otherwise every config is scanned. READ on the configuration directory is required in all
	 * three.
	 */
	private ConfigQuery.Response configQuery(ConfigQuery query) {
		ConfigQuery.Response response = new ConfigQuery.Response();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_CONFIGURATION, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		Filter filter = query.getFilter();
		
		List<String> changeIds = query.getChangeIds();
		if (!changeIds.isEmpty()) {
			// Config.getPath turns the property name into the persist name its history is stored
			// under.
			Name name = Config.getPath(filter.getPattern());
			List<Change> changes = null;
			for (String changeId : changeIds) {
				Matcher m = relativeChangeIdPattern.matcher(changeId);
				if (m.matches()) {
					if (changes == null) {
						try {
							changes = getChanges(name, "config");
						}
						catch (PersistException e) {
							response.getResult().setSuccess(false, 
								Localise.format("Unexpected error get configuration property %1$s change ids -%2$s", 
								name, e.getMessage()));
							return response;
						}
					}
					
					// No empty-history check precedes this; with no history any index fails the
					// range test with a "does not exist" message.
					int i = Math.abs(Integer.parseInt(m.group(1)));
					if (i >= changes.size()) {
						response.getResult().setSuccess(false, 
							Localise.format("Configuration property %1$s change %2$s does not exist", 
							name, changeId));
						return response;
					}
					
					changeId = changes.get(i).getId();
				}
				
				try {
					ConfigProperty property = (ConfigProperty)persistManager.getMessage(name, "config", changeId);
					// A null entry means the property was not stored at that change.
					if (property == null) {
						response.getResult().setSuccess(false, 
							Localise.format("Configuration property %1$s change %2$s does not exist", 
							name, changeId));
						return response;
					}
					Config config = Configs.getConfig(property.getName());
					Config configObject;
					// The stored value is set on the object returned by duplicate() rather than on
					// the registered config. A name with no registered config is shown as a string
					// config.
					if (config != null)
						configObject = ((Config)config.duplicate()).set(property.getValue());
					else
						configObject = new StringConfig(property.getName(), property.getValue());
					response.addConfig(configObject);
					response.addChangeId(changeId);
				}
				catch (PersistUnknownCommitException e) {
					response.getResult().setSuccess(false, Localise.format("Unknown change - %s", changeId));
					return response;
				}
				catch (PersistException e) {
					response.getResult().setSuccess(false, 
						Localise.format("Unexpected error getting configuration property %1$s (%2$s) - %3$s", 
						name, changeId, e.getMessage()));
					return response;
				}
			}
		
			return response;
		}
		
		if (filter.getType() == Filter.Type.EXACT) {
			Config config = Configs.getConfig(filter.getPattern());
			if (config != null)
				response.addConfig(config);
		}
		else {
			// normal is true only when neither startup nor hidden configs were requested, and then
			// only configs that are neither get listed. Example: startup=true and hidden=false
			// lists matching startup configs only.
			boolean startup = query.getStartup();
			boolean hidden = query.getHidden();
			boolean normal = !startup && !hidden;
			
			String pattern = filter.getPattern();
			for (Config config : Configs.getConfigs(true)) {
				boolean match = false;
				// An exact case-insensitive name match is listed whatever its startup or hidden
				// flags.
				if (config.getName().equalsIgnoreCase(pattern))
					match = true;
				else if (filter.matches(config.getName())) {
					if (normal) {					
						if (!config.isStartup() && !config.isHidden())
							match = true;
					}
					else if (startup && config.isStartup())
						match = true;
					else if (hidden && config.isHidden())
						match = true;
				}
				
				if (match)
					response.addConfig(config);
			}			
		}
		
		return response;
	}

	/**
	 * Sets a configuration property to the command's value, or unsets it when the value is null,
	 * then saves or removes its persisted record. Unknown names may be set, becoming string
	 * configs, but may not be unset. The internal flag is true only for calls from licenseCommand,
	 * which may change system properties that client commands cannot.
	 */
	private ConfigCommand.Response configCommand(ConfigCommand command, boolean internal) {
		ConfigCommand.Response response = new ConfigCommand.Response(command);
		
		Result result = checkAccess(BlissUtils.ACL_DIR_CONFIGURATION, Permission.WRITE);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		String name = command.getName();
		String value = command.getValue();
		boolean unset = value == null;
		
		Config config = Configs.getConfig(name);
		if (config == null) {
			if (unset)
				return response.setResult(
					new Result(false, Localise.format("Property does not exist")));
		}
		else {
			if (config.getType() == Config.Type.SYSTEM && !internal) {
				response.getResult().setSuccess(false, Localise.format("System properties cannot be changed"));
				return response;
			}
			
			if (config.isStartup())
				return response.setResult(
					new Result(false, Localise.format("Startup properties cannot be modified")));
			
			// A property at its default cannot be unset again, and a set property cannot be set to
			// the same value. The comparison uses string forms, so an integer config holding 30
			// rejects "30".
			if (config.isDefault()) {
				if (unset)
					return response.setResult(
						new Result(false, Localise.format("Property is already unset")));						
			}
			else if (config.getValue().toString().equals(value)) {
				return response.setResult(
					new Result(false, Localise.format("Property already set to this value")));
			}
		}
		
		if (!unset) {
			if (config != null) {
				try {
					// The value is parsed into the config's own type. A value that cannot be
					// parsed raises IllegalArgumentException, whose message is returned before
					// anything is saved.
					config.set(value, config.getType());
				}
				catch (IllegalArgumentException e) {
					return response.setResult(
						new Result(false, e.getMessage()));
				}
			}
			else
				config = new StringConfig(name, value);
			
			// The live config is updated before its record is saved.
			Configs.setConfig(config);
			
			try {
				persistManager.save(config.getPath(), 
					new ConfigProperty(name, value), 
					threadConnection.get(), 
					threadChangeGroup.get());
			}
			catch (IllegalStateException e) {
				Localise.logWarn(logger, "Error persisting set/update of configuration property %1$s - %2$s", name, e.getMessage());
				return response.setResult(
					new Result(false, e.getMessage()));
			}
		}
		else {
			// config cannot be null here, because an unknown name with a null value has already
			// returned above.
			Configs.unset(name);
			
			try {
				persistManager.remove(config.getPath(), 
					new ConfigProperty(name, value), 
					threadConnection.get(), 
					threadChangeGroup.get());
			}
			catch (IllegalStateException e) {
				Localise.logWarn(logger, "Error persisting deletion of configuration property %1$s - %2$s", name, e.getMessage());
				return response.setResult(
					new Result(false, e.getMessage()));
			}
		}
			
		if (response.getResult().wasSuccess()) {
			// A change to any of the four guest user settings rebuilds the guest user. Those cases
			// fall through to the refresh, and default only ends the switch.
			switch (name) {
			case "melrelix.guest.user.name":
			case "melrelix.guest.user.description":
			case "melrelix.guest.user.password":
			case "melrelix.guest.user.access":
				userManager.refreshGuestUser();
			default:
				break;
			}
		}
		
		return response;
	}
	
	/**
	 * Lists active connections whose client host name matches the filter; READ on the connections
	 * directory is required.
	 */
	private ConnectionQuery.Response connectionQuery(ConnectionQuery query) {
		ConnectionQuery.Response response = new ConnectionQuery.Response();
		Filter filter = query.getFilter();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_CONNECTIONS, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		for (Connection connection : connectionManager.getActiveConnections()) {
			if (filter.matches(connection.getClientHostName()))
				response.addConnection(connection);
		}
		
		return response;
	}
	
	/**
	 * A URI in the query selects one icalendar exactly and the filter is ignored; otherwise
	 * icalendars match by name or description. Each result's listener count is then set from the
	 * number of calendars that use its URI.
	 */
	private ICalendarQuery.Response icalendarQuery(ICalendarQuery query) {
		ICalendarQuery.Response response = new ICalendarQuery.Response();
		
		Filter filter = query.getFilter();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_ICALENDARS, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		if (query.getURI() != null) { // exact match
			ICalendarData icalendar = calendarManager.getICalendar(query.getURI());
			if (icalendar != null)
				response.addICalendar(new ICalendar(icalendar));
		}
		else {
			for (ICalendarData icalendar : calendarManager.getICalendars()) {
				if (filter.matches(icalendar.getName()) || filter.matches(icalendar.getDescription()))
					response.addICalendar(new ICalendar(icalendar));
			}
		}
		
		for (ICalendar icalendar : response.getICalendars())
			icalendar.setListenerCount(calendarManager.getICalendarCalendars(icalendar.getURI()).size());

		return response;
	}
	
	/**
	 * Lists the server connections; READ on the servers directory is required.
	 */
	private ServerQuery.Response serverQuery(ServerQuery query) {
		ServerQuery.Response response = new ServerQuery.Response();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_SERVERS, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		for (Connection server : connectionManager.getServers())
			response.addServer(server);
		
		return response;
	}

	/**
	 * Builds a JSON object with two arrays: servers, holding the info reported by every cluster
	 * member, and connections, holding every active connection that is not a server. Needs the
	 * same READ access as serverQuery.
	 */
	private ClusterQuery.Response serverInfoQuery(ClusterQuery query) {
		ClusterQuery.Response response = new ClusterQuery.Response(query);
		
		Result result = checkAccess(BlissUtils.ACL_DIR_SERVERS, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		JSONObject json = new JSONObject();
		
		JSONArray array = new JSONArray();
		IExecutorService executor = hazelcast.getExecutorService("serverInfo");
		// Runs ServerInfo on all members and waits for each future in turn. A member whose task
		// fails gets an entry holding only its exception message, so one failure does not stop the
		// whole reply.
		for (Future<String> info : executor.submitToAllMembers(new ServerInfo()).values()) {
			try {
				array.put(new JSONObject(info.get()));
			}
			catch (Exception e) {
				JSONObject object = new JSONObject();
				object.put("exception", e.getMessage());
				array.put(object);
			}
		}
		json.put("servers", array);
		
		array = new JSONArray();
		for (Connection connection : ConnectionManager.getInstance(hazelcast).getActiveConnections()) {
			if (connection.getClientType() != Connection.Type.SERVER)
				array.put(connection.toJSON());
		}
		json.put("connections", array);
		
		response.setInfo(json);
		
		return response;
	}

	/**
	 * REFRESH needs EXECUTE on the calendar; every other action needs WRITE. Creation first
	 * reserves a licensed calendar slot and gives it back if the create fails, and a successful
	 * delete also gives its slot back.
	 */
	private CalendarCommand.Response calendarCommand(CalendarCommand command) {
		CalendarCommand.Response response = new CalendarCommand.Response(command);
		
		Name name = command.getName();
		CalendarCommand.Action action = command.getAction();
		
		Result result = checkAccess(name, action != CalendarCommand.Action.REFRESH ? Permission.WRITE : Permission.EXECUTE);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		switch (action) {
		case CREATE:
			try {
				// addCalendar throws LimitException when the licensed count is reached, and then
				// nothing is created.
				licenseManager.addCalendar(name);
				response.setResult(calendarCreate(command.getCalendar()));
				if (!response.getResult().wasSuccess())
					licenseManager.removeCalendar(name);
			}
			catch (LicenseManager.LimitException e) {
				response.setResult(new Result(false, 
					Localise.format("Maximum number of %s calendars already defined", e.getType().getLabel())));
			}
			break;
		case UPDATE:
			response.setResult(calendarUpdate(command.getCalendar()));
			break;
		case DELETE:
			response.setResult(calendarDelete(command.getName()));
			if (response.getResult().wasSuccess())
				licenseManager.removeCalendar(name);
			break;
		case REFRESH:
			response.setResult(calendarRefresh(command.getName()));
			break;
		default:
			break;
		}
		
		return response;
	}
	
	/**
	 * Refuses an existing calendar, and a name that dataManager rejects, passing its message on.
	 * Otherwise the manager is updated and the calendar persisted, and an exception from either
	 * step becomes a failed Result.
	 */
	private Result calendarCreate(Calendar calendar) {
		Name name = calendar.getName();
		
		Result result = new Result();
		if (calendarManager.isCalendar(name))
			return result.setSuccess(false, Localise.format("Calendar %s already exists", name));
		String msg = dataManager.canCreate(name);
		if (msg != null)
			return new Result(false, msg);
		
		try {
			calendarManager.setCalendar(calendar);
			persistManager.save(calendar, threadConnection.get(), threadChangeGroup.get());
		}
		catch (Exception e) {
			Localise.logWarn(logger, "Error creating calendar %1$s - %2$s", name, e.getMessage());
			result.setSuccess(false, e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Refuses unknown calendars and calendars still used by jobs. The record is removed only when
	 * the manager actually deleted the calendar.
	 */
	private Result calendarDelete(Name name) {
		Result result = new Result();
		Calendar calendar = calendarManager.getCalendar(name);
		if (calendar == null)
			result.setSuccess(false, Localise.format("Calendar %s does not exist", name));
		else if (calendarManager.hasCalendarJobs(name))
			result.setSuccess(false, Localise.format("Calendar %s has one or more references", name));
		else {
			try {
				if (calendarManager.deleteCalendar(name) != null)
					persistManager.remove(calendar, threadConnection.get(), threadChangeGroup.get());
				else 
					result.setSuccess(false, Localise.format("Could not delete calendar %s", name));
			}
			catch (Exception e) {
				Localise.logWarn(logger, "Error deleting calendar %1$s - %2$s", name, e.getMessage());
				result.setSuccess(false, e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Only an existing calendar can be updated; it is replaced in the manager and saved again.
	 */
	private Result calendarUpdate(Calendar calendar) {
		Name name = calendar.getName();
		
		Result result = new Result();
		if (!calendarManager.isCalendar(name))
			return result.setSuccess(false, Localise.format("Calendar %s does not exist", name));
		
		try {
			calendarManager.setCalendar(calendar);
			persistManager.save(calendar, threadConnection.get(), threadChangeGroup.get());
		}
		catch (Exception e) {
			Localise.logWarn(logger, "Error updating calendar %1$s - %2$s", name, e.getMessage());
			result.setSuccess(false, e.getMessage());
		}
		
		return result;
	}

	/**
	 * The ALL_CALENDARS name refreshes every icalendar instead of a single calendar.
	 */
	private Result calendarRefresh(Name name) {
		Result result = new Result();
		
		if (!name.equals(Calendar.ALL_CALENDARS)) {
			if (!calendarManager.isCalendar(name))
				return result.setSuccess(false, Localise.format("Calendar %s does not exist", name));
			
			calendarManager.updateCalendar(name);
		}
		else
			calendarManager.updateICalendars(false);
		
		return result;
	}
	
	/**
	 * Every action needs WRITE on the icalendars directory, and failures are written into the
	 * response's own Result.
	 */
	private ICalendarCommand.Response icalendarCommand(ICalendarCommand command) {
		ICalendarCommand.Response response = new ICalendarCommand.Response(command);

		URI uri = command.getURI();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_ICALENDARS, Permission.WRITE);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		result = response.getResult();
		switch (command.getAction()) {
		case CREATE:
			if (!calendarManager.isICalendar(uri)) {
				try {
					// Creation goes through getICalendar with true; a CalendarException message
					// becomes the failure.
					calendarManager.getICalendar(uri, true);
				}
				catch (CalendarException e) {
					result.setSuccess(false, e.getMessage());
				}	
			}
			else
				result.setSuccess(false, Localise.format("icalendar %s already exists", uri));
			break;
		case DELETE:
			ICalendarData icalendar = calendarManager.getICalendar(uri);
			if (icalendar != null) {
				// Icalendars whose URI scheme equals this literal cannot be deleted, nor can ones
				// still used by calendars.
				if ("melrelix".equals(icalendar.getURI().getScheme()))
					result.setSuccess(false, Localise.format("%s icalendars cannot be deleted", StringUtils.capitalise("melrelix")));
				else if (calendarManager.hasICalendarCalendars(uri))
					result.setSuccess(false, Localise.format("icalendar %s has one or more references", uri));
				else {
					try {
						calendarManager.deleteICalendar(uri);
					}
					catch (Exception e) {
						result.setSuccess(false, e.getMessage());
					}
				}
			}
			else
				result.setSuccess(false, Localise.format("icalendar %s does not exist", uri));
			break;
		case REFRESH:
			if (uri.equals(ICalendar.ALL_CALENDARS))
				calendarManager.updateICalendars(false);
			else {
				if (calendarManager.isICalendar(uri))
					calendarManager.updateICalendar(uri);
				else
					result.setSuccess(false, Localise.format("icalendar %s does not exist", uri));
			}
			break;
		default:
			break;
		}
		
		return response;
	}

	/**
	 * Lists a group's contents. Entries named "." describe the group itself, followed by readable
	 * members, child ACLs, calendars and jobs. READ on the group is required, and each item is
	 * listed only when the user may read it.
	 */
	private GroupQuery.Response groupQuery(GroupQuery query) {
		GroupQuery.Response response = new GroupQuery.Response();
		Name group = query.getName();
		User user = threadUser.get();
		
		Result result = checkAccess(group, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		if (!dataManager.isGroup(group))
			response.getResult().setSuccess(false, Localise.format("Group does not exist"));
		else {
			// The group's own GROUP entry is added only when it holds an ACL or properties, and
			// always after those entries.
			boolean addGroup = false;
			if (aclManager.hasACL(group)) {
				response.addEntry(new Entry(Entry.Type.ACL, ".", ""));
				addGroup = true;
			}
			
			if (propertyManager.hasProperty(group)) {
				response.addEntry(new Entry(Entry.Type.PROPERTY, ".", ""));
				addGroup = true;
			}
			
			if (addGroup)
				response.addEntry(new Entry(Entry.Type.GROUP, ".", ""));
			
			// Each readable member is listed, followed by a PROPERTY entry when it has properties
			// of its own.
			for (Name name : dataManager.getGroups().get(group)) {
				if (aclManager.hasPermission(user, Permission.READ, name)) {
					response.addEntry(new Entry(name));
					if (propertyManager.hasProperty(name))
						response.addEntry(new Entry(Entry.Type.PROPERTY, name.getName(), ""));
				}
			}
			
			for (Name name : aclManager.getChildren(group)) {
				if (aclManager.hasPermission(user, Permission.READ, name))
					response.addEntry(new Entry(Entry.Type.ACL, name.getName(), ""));
			}
			
			for (Calendar calendar : calendarManager.getCalendars(group)) {
				if (aclManager.hasPermission(user, Permission.READ, calendar.getName()))
					response.addEntry(new Entry(calendar));
			}

			for (Job job : jobManager.getJobs(group)) {
				if (aclManager.hasPermission(user, Permission.READ, job.getName()))
					response.addEntry(new Entry(job));
			}
		}
		
		return response;
	}
	
	/**
	 * Without change ids, lists current readable jobs matching the filter. With change ids, the
	 * pattern names one job and each id is resolved against its saved history; the pair "0","0" is
	 * handled specially below.
	 */
	private JobQuery.Response jobQuery(JobQuery query) {
		JobQuery.Response response = new JobQuery.Response(query);
		User user = threadUser.get();
		List<String> changeIds = query.getChangeIds();
		Filter filter = query.getFilter();
		
		if (changeIds.isEmpty()) {
			for (Job job : jobManager.getJobs(filter)) {
				if (aclManager.hasPermission(user, Permission.READ, job.getName()))
					response.addJob(job);
			}
		}
		else {
			Name name = null;
			try {
				name = new Name(filter.getPattern());
			}
			catch (URISyntaxException e) {
				response.getResult().setSuccess(false, Localise.format("Invalid job name"));
			}
			
			if (name != null && aclManager.hasPermission(user, Permission.READ, name)) {
				boolean lastDiff = false;
				// For the ids "0","0", the first is rewritten to "-2" when the current job is
				// enabled and to "-1" otherwise, and lastDiff lets an out-of-range index fall back
				// to the last history entry. The query's own list is changed, so the loop below
				// sees the new id. Example: one change and an enabled job gives "-2", i = 2, and
				// changes.get(0).
				if (changeIds.size() > 1 && changeIds.get(0).equals("0") && changeIds.get(1).equals("0")) {
					Job job = jobManager.getJob(name);
					changeIds.set(0, job != null && job.isEnabled() ? "-2" : "-1");
					lastDiff = true;
				}
				
				List<Change> changes = null;
				for (String changeId : changeIds) {
					Matcher m = relativeChangeIdPattern.matcher(changeId);
					if (m.matches()) {
						if (changes == null) {
							try {
								changes = getChanges(name, "job");
							}
							catch (PersistException e) {
								response.getResult().setSuccess(false, 
									Localise.format("Unexpected error getting job %1$s change ids - %2$s", 
									name, e.getMessage()));
								return response;
							}
						}
						
						if (changes.isEmpty()) {
							response.getResult().setSuccess(false, Localise.format("Unknown job %s", name));
							return response;
						}
						
						// Example: with three changes, "-1" selects changes.get(1). "-5" fails
						// unless lastDiff is set, in which case it selects changes.get(2).
						int i = Math.abs(Integer.parseInt(m.group(1)));
						if (i < changes.size()) {
							changeId = changes.get(i).getId();
						}
						else if (lastDiff)
							changeId = changes.get(changes.size() - 1).getId();
						else {
							response.getResult().setSuccess(false, 
								Localise.format("Job %1$s change %2$s does not exist", 
								name, changeId));
							return response;
						}
					}
					
					try {
						response.addJob((Job)persistManager.getMessage(name, "job", changeId));
						response.addChangeId(changeId);
					}
					catch (PersistUnknownCommitException e) {
						response.getResult().setSuccess(false, Localise.format("Unknown change - %s", changeId));
						return response;
					}
					catch (PersistException e) {
						response.getResult().setSuccess(false, 
							Localise.format("Unexpected error getting job %1$s (%2$s) - %3$s", 
							name, changeId, e.getMessage()));
						return response;
					}
				}
			}
		}

		return response;
	}
	
	/**
	 * COMMIT queries list commits; every other type lists the change history of a name under that
	 * type's tag.
	 */
	private ChangeQuery.Response changeQuery(ChangeQuery query) {
		return (query.getType() == ChangeQuery.Type.COMMIT)
			? changeChangeQuery(query) : changeDataQuery(query);
	}
	
	/**
	 * READ on the name is required. The whole history for the type's tag is returned, including
	 * removals, unlike getChanges.
	 */
	private ChangeQuery.Response changeDataQuery(ChangeQuery query) {
		Name name = query.getName();
		ChangeQuery.Type type = query.getType();
		ChangeQuery.Response response = new ChangeQuery.Response(query);
		
		Result result = checkAccess(name, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
				
		try {
			response.addChanges(persistManager.getHistory(name, type.getTag()));
		}
		catch (PersistException e) {
			response.getResult().setSuccess(false, 
				Localise.format("Unexpected error getting changes for %1$s %2$s", 
				type.getLabel(), name));
		}
				
		return response;
	}
	
	/**
	 * A change id selects one commit, and a relative id becomes a revision string of the form
	 * master~N, so "-2" becomes "master~2". Without an id, the commits between the query's two
	 * timestamps are returned.
	 */
	private ChangeQuery.Response changeChangeQuery(ChangeQuery query) {
		ChangeQuery.Response response = new ChangeQuery.Response(query);
		
		try {
			String changeId = query.getChangeId();
			if (!StringUtils.isNullOrEmpty(changeId)) {
				Matcher m = relativeChangeIdPattern.matcher(changeId);
				if (m.matches())
					changeId = String.format("master~%d", Math.abs(Integer.parseInt(m.group(1))));
	
				response.addChanges(persistManager.getCommit(changeId));
			}
			else 
				response.addChanges(persistManager.getCommits(query.getStartTimestamp(), query.getEndTimestamp()));
		}
		catch (PersistException e) {
			response.getResult().setSuccess(false, 
				Localise.format("Unexpected error getting changes for change"));
			e.printStackTrace();
		}
				
		return response;
	}
	
	private JobStatusQuery.Response jobStatusQuery(JobStatusQuery query) {
		JobStatusQuery.Response response = new JobStatusQuery.Response();
		
		User user = threadUser.get();
		Status.Filter statusFilter = query.getStatusFilter();
		// An empty status filter lets every readable status through.
		boolean filterStatus = !statusFilter.isEmpty();
		
		for (Status status : jobStatusManager.getStatuses(query.getFilter())) {
			if (aclManager.hasPermission(user, Permission.READ, status.getName()) &&
				(!filterStatus || statusFilter.matches(status))) {
				// inactive statuses report the mode given by the job mode validator
				if (status.isInactive()) {
					// The mode from the validator replaces the status mode only when the validator
					// reports a group.
					JobMode jobMode = jobModeValidator.getMode(status.getName());
					if (jobMode.getGroup() != null)
						status.setMode(jobMode.getMode());
				}
				response.addStatus(status);
			}
		}
				
		return response;
	}
	
	/**
	 * With a name, ADMIN on that job is required and only its history is cleared. Without a name,
	 * ADMIN on the statuses directory is required and removeStatuses is called for all jobs. Any
	 * exception from the status service becomes the Result.
	 */
	private JobHistoryClear.Response jobHistoryClear(JobHistoryClear command) {
		JobHistoryClear.Response response = new JobHistoryClear.Response(command);
		
		Name name = command.getName();
		long timestamp = command.getTimestamp();
		
		if (name != null) {
			Result result = checkAccess(name, Permission.ADMIN);
			if (!result.wasSuccess())
				return response.setResult(result);
		}
		else {
			Result result = checkAccess(BlissUtils.ACL_DIR_STATUSES, Permission.ADMIN);
			if (!result.wasSuccess())
				return response.setResult(result);
		}
		
		// History calls need a status service; null means none is configured.
		StatusService statusService = jobStatusManager.getStatusService();
		if (statusService == null)
			return response.setResult(
				new Result(false, Localise.format("Job history not enabled.")));
		
		// A negative timestamp means now.
		if (timestamp < 0)
			timestamp = System.currentTimeMillis();
		
		try {
			if (name != null)
				response.setRemoved(statusService.removeStatuses(name, timestamp));
			else
				response.setRemoved(statusService.removeStatuses(timestamp));
		}
		catch (Exception e) {
			response.setResult(new Result(e));
		}
				
		return response;
	}
	
	/**
	 * Returns the saved statuses of one job between two timestamps; READ on the job and a
	 * configured status service are required.
	 */
	private JobHistoryQuery.Response jobHistoryQuery(JobHistoryQuery query) {
		JobHistoryQuery.Response response = new JobHistoryQuery.Response(query);
		
		Name name = query.getName();
		
		Result result = checkAccess(name, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		StatusService statusService = jobStatusManager.getStatusService();
		if (statusService == null)
			return response.setResult(
				new Result(false, Localise.format("Configure a status service to get job history.")));
		
		long startTimestamp = query.getStartTimestamp();
		long endTimestamp = query.getEndTimestamp();
		// A negative end timestamp means now; the start is passed through as given.
		if (endTimestamp < 0)
			endTimestamp =  System.currentTimeMillis();
		
		try {
			response.addStatuses(statusService.getStatuses(name, startTimestamp, endTimestamp));
		}
		catch (Exception e) {
			return response.setResult(new Result(e));
		}
				
		return response;
	}
	
	/**
	 * Returns the stored status of one job run, including its output, selected by timestamp. If
	 * the service finds no status, the response has none and still succeeds.
	 */
	private JobOutputQuery.Response jobOutputQuery(JobOutputQuery query) {
		JobOutputQuery.Response response = new JobOutputQuery.Response(query);
		
		Name name = query.getName();
		long timestamp = query.getTimestamp();
		
		Result result = checkAccess(name, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		StatusService statusService = jobStatusManager.getStatusService();
		if (statusService == null)
			return response.setResult(
				new Result(false, Localise.format("Configure a status service to get job history.")));
		
		// A negative timestamp selects the run recorded in the job's current status.
		if (timestamp < 0)
			timestamp =  jobStatusManager.getStatus(name).getTimestamp();
		
		try {
			Status status = statusService.getStatus(name, timestamp, true);
			if (status != null)
				response.setStatus(status);
		}
		catch (Exception e) {
			return response.setResult(new Result(e));
		}
				
		return response;
	}
	
	/**
	 * Validates a job definition before create or update, then performs the action; DELETE skips
	 * validation and needs only the name. Every action needs WRITE on the job name. The checks run
	 * in a fixed order and the first failure is returned.
	 */
	private JobCommand.Response jobCommand(JobCommand command) {
		JobCommand.Response response = new JobCommand.Response(command);
		
		Name name = command.getName();
		Job job = command.getJob();
		
		Result result = checkAccess(name, Permission.WRITE);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		if (command.getAction() != JobCommand.Action.DELETE) {
			// The addressed name must equal the job's own name, so the WRITE check above applies
			// to the job that will actually be saved.
			if (job == null || !name.equals(job.getName()))
				return response.setResult(
					new Result(false, Localise.format("Job name %s does not match job definition", name)));
			
			Job.Type jobType = command.getJob().getType();
			
			// Each job type maps to a licence property; a type not listed here needs no licence
			// flag.
			boolean jobTypeAllowed = true;
			if (jobType == Job.Type.COMMAND)
				jobTypeAllowed = licenseManager.getBooleanProperty(threadUser.get(), "commandJobs");
			else if (jobType == Job.Type.CONTAINER)
				jobTypeAllowed = licenseManager.getBooleanProperty(threadUser.get(), "containerJobs");
			else if (jobType == Job.Type.CUSTOM)
				jobTypeAllowed = licenseManager.getBooleanProperty(threadUser.get(), "customJobs");
			else if (jobType == Job.Type.MAIL)
				jobTypeAllowed = licenseManager.getBooleanProperty(threadUser.get(), "messageJobs");
			else if (jobType == Job.Type.SQL)
				jobTypeAllowed = licenseManager.getBooleanProperty(threadUser.get(), "sqlJobs");
			else if (jobType == Job.Type.TRIGGER)
				jobTypeAllowed = licenseManager.getBooleanProperty(threadUser.get(), "triggerJobs");
			else if (jobType == Job.Type.URL)
				jobTypeAllowed = licenseManager.getBooleanProperty(threadUser.get(), "urlJobs");
			if (!jobTypeAllowed)
				return response.setResult(
					new Result(false, Localise.format("%s jobs not licensed", jobType.getLabel())));
			
			Name calendar = job.getCalendar();
			if (calendar != null && !calendarManager.isCalendar(calendar)) {
				result = new Result(false, Localise.format("Calendar %s does not exist", calendar));
				return response.setResult(result);
			}
			
			// Command jobs must pass their command's own validation and the host ACLs for the user
			// and host they run as.
			if (jobType == Job.Type.COMMAND) {
				CommandJob cJob = (CommandJob)job;
				Command cmd = cJob.getCommand();
				if (cmd != null) {
					try {
						cmd.validate();
					}
					catch (IllegalArgumentException e) {
						return response.setResult(
							new Result(false, e.getMessage()));
					}
				}
				String userName = cJob.getUserName();
				String hostName = cJob.getHostName();
				
				result = checkAccess(userName, hostName);
				if (!result.wasSuccess())
					return response.setResult(result);
			}
			
			// For URL jobs, the URL's user info and host take the place of user and host in the
			// host ACL check.
			if (jobType == Job.Type.URL) {
				URL url = ((URLJob)job).getURL();
				if (StringUtils.isNullOrEmpty(url.getHost()))
					return response.setResult(
						new Result(false, Localise.format("URL host name cannot be empty")));
				
				result = checkAccess(url.getUserInfo(), url.getHost());
				if (!result.wasSuccess())
					return response.setResult(result);
			}

			if (job.hasCondition() && !licenseManager.getBooleanProperty(threadUser.get(), "jobFlows"))
				return response.setResult(
					new Result(false, Localise.format("Job flows not licensed")));

			// A scheduled job cannot also have an ANY condition, which the message calls a
			// trigger.
			if (job.hasSchedule()) {
				for (Condition condition : job.getConditions()) {
					if (condition.getType() == Condition.Type.ANY)
						return response.setResult(
							new Result(false, Localise.format("Job cannot have both schedule/s and trigger/s.")));
				}
			}
			
			// Named conditions may not point at this job itself. Wildcard conditions need their
			// own licence flag, and ALL conditions may not use recursive wildcards. Example: an
			// ALL condition on a recursive wildcard is refused even when wildcards are licensed.
			boolean conditionWildcardsLicensed = licenseManager.getBooleanProperty(threadUser.get(), "jobFlowWildcards");
			for (Condition condition : job.getConditions()) {
				Name conditionName = condition.getJob();
				if (!conditionName.isWildcard()) {
					if (conditionName.equals(name))
						return response.setResult(
							new Result(false, Localise.format("Job conditions/triggers cannot refer to own job")));
				}
				else {
					if (!conditionWildcardsLicensed)
						return response.setResult(
							new Result(false, Localise.format("Job flow wildcards not licensed")));
					if (condition.getType() == Condition.Type.ALL && conditionName.isWildcardRecursive())
						return response.setResult(
								new Result(false, Localise.format("Job conditions cannot contain recursive wildcards")));
				}
			}
		}
		
		switch (command.getAction()) {
		case CREATE:
			try {
				// The licence slot is reserved before the job is created and released if creation
				// fails, so the licensed count matches the jobs that exist.
				licenseManager.addJob(name);
				response.setResult(jobCreate(job));
				if (!response.getResult().wasSuccess())
					licenseManager.removeJob(name);
			}
			catch (LicenseManager.LimitException e) {
				// A SERVER limit gives a message without a job type; any other limit type names
				// the type in the message.
				if (e.getType() == LicenseManager.AbstractException.Type.SERVER) {
					response.setResult(new Result(false, 
						Localise.format("Maximum number (%1$d) of jobs already defined", e.getMaxValue())));
				}
				else {
					response.setResult(new Result(false, 
						Localise.format("Maximum number (%1$d) of %2$s jobs already defined", e.getMaxValue(), e.getType().getLabel())));
				}
			}
			break;
		case UPDATE:
			response.setResult(jobUpdate(job));
			break;
		case DELETE:
			response.setResult(jobDelete(name));
			if (response.getResult().wasSuccess())
				licenseManager.removeJob(name);
			break;
		default:
			break;
		}
		
		return response;
	}
	
	/**
	 * Refuses an existing name, a name dataManager rejects, output that is not licensed, and an
	 * ENABLED job that canEnable refuses, whose reason is passed on. Otherwise the job is stored
	 * and persisted.
	 */
	private Result jobCreate(Job job) {
		Name name = job.getName();
		if (jobManager.isJob(name))
			return new Result(false, Localise.format("Job %s already exists", name));
		String msg = dataManager.canCreate(name);
		if (msg != null)
			return new Result(false, msg);

		
		if (job.hasOutput() && !licenseManager.getBooleanProperty(threadUser.get(), "jobOutput"))
			return new Result(false, Localise.format("Job output not licensed"));

		if (job.getMode() == Job.Mode.ENABLED && !job.canEnable())
			return new Result(false, job.canEnableReason());

		jobManager.setJob(job);
		persistManager.save(job, threadConnection.get(), threadChangeGroup.get());
		
		return new Result();
	}
	
	/**
	 * Only DISABLED jobs may be deleted. The record is removed only when the manager returns the
	 * deleted job.
	 */
	private Result jobDelete(Name name) {
		Job job = jobManager.getJob(name);
		if (job == null)
			return new Result(false, Localise.format("Job %s does not exist", name));
		if (job.getMode() != Job.Mode.DISABLED)
			return new Result(false, Localise.format("Cannot delete enabled/bypassed job %s", name));

		job = jobManager.deleteJob(name);
		if (job != null) {
			persistManager.remove(job, threadConnection.get(), threadChangeGroup.get());
			return new Result();
		}
		else
			return new Result(false, 
				Localise.format("Could not delete job %s", name));
	}
	
	/**
	 * The stored job's mode decides: an ENABLED job cannot be updated, while BYPASS and DISABLED
	 * jobs can. The output licence is checked only when the output setting differs from the stored
	 * job's.
	 */
	private Result jobUpdate(Job job) {
		Name name = job.getName();
		Job j = jobManager.getJob(name);
		if (j == null)
			return new Result(false, 
				Localise.format("Job %s does not exist", name));
		
		if (job.getOutput() != j.getOutput() && !licenseManager.getBooleanProperty(threadUser.get(), "jobOutput"))
			return new Result(false, Localise.format("Job output not licensed"));

		if (j.getMode() == Job.Mode.ENABLED)
			return new Result(false, Localise.format("Cannot update enabled job %s", name));
		
		jobManager.setJob(job);
		persistManager.save(job, threadConnection.get(), threadChangeGroup.get());
		
		return new Result();
	}

	/**
	 * An action takes precedence when both an action and a mode are set. An unknown job fails
	 * before any permission check.
	 */
	private JobControl.Response jobControl(JobControl command) {
		JobControl.Response response;
		Job job = jobManager.getJob(command.getName());
		if (job == null) {
			response = new JobControl.Response(command.getName());
			response.getResult().setSuccess(false, Localise.format("Unknown job %s", command.getName()));
		}
		else if (command.getAction() != null)
			response = jobAction(command, job);
		else if (command.getMode() != null)
			response = jobMode(command, job);
		else {
			response = new JobControl.Response(command.getName());
			response.getResult().setSuccess(false, Localise.format("Neither mode nor action specified updating job %s", command.getName()));
		}
		
		return response;
	}

	/**
	 * Starts or stops a job for the current user. EXECUTE is required; starting fails when the job
	 * is already active, and any other action fails when it is already inactive. The manager's
	 * outcome is then mapped to a message, and outcomes not listed leave the result successful.
	 */
	private JobControl.Response jobAction(JobControl command, Job job) {
		Name name = command.getName();
		Job.Action action = command.getAction();
		boolean force = command.isForce();
		
		Result result;
		JobControl.Response response = new JobControl.Response(name, action, force);
		result = checkAccess(name, Permission.EXECUTE);
		if (!result.wasSuccess())
			return response.setResult(result);
		result = response.getResult();
		
		Status status = jobStatusManager.getStatus(name);
		if (action == Job.Action.START) {
			if (status.isActive()) {
				result.setSuccess(false, Localise.format("Job %s is already active", name));
				return response.setResult(result);
			}
		}
		else {
			if (status.isInactive()) {
				result.setSuccess(false, Localise.format("Job %s is already inactive", name));
				return response.setResult(result);
			}
		}
		
		// A DISABLED job runs only with force and only when canEnable allows it, and then falls
		// through into the BYPASS case, so both modes also need ENABLE permission. ENABLED jobs
		// need nothing more.
		switch (job.getMode()) {
		case DISABLED:
			if (!force) {
				result.setSuccess(false, Localise.format("Job %s is disabled", name));
				return response;
			}
			if (!job.canEnable()) {
				result.setSuccess(false, Localise.format("Job %s is incomplete", name));
				return response;
			}
		case BYPASS:
			result = checkAccess(name, Permission.ENABLE);
			if (!result.wasSuccess())
				return response.setResult(result);
			break;
		default:
			break;
		}
		
		// The trigger carries the requesting user into the execution.
		switch(jobManager.executeJob(name, new Trigger(threadUser.get()), null, action, force)) {
		case UNSUPPORTED_ACTION:
			if (action == Job.Action.START)
				result.setSuccess(false, Localise.format("Job %s does not support interactive starting", name));
			else
				result.setSuccess(false, Localise.format("Job %s does not support interactive stopping", name));
			break;
		case BYPASSED:
			result.setSuccess(false, Localise.format("Job %s in bypass mode", name));
			break;
		case DISABLED:
			result.setSuccess(false, Localise.format("Job %s is disabled", name));
			break;
		case MISSED:
			if (action == Job.Action.START)
				result.setSuccess(false, Localise.format("Job %s is already active", name));
			else
				result.setSuccess(false, Localise.format("Job %s is already inactive", name));
			break;
		case MISSING_CONDITION:
			result.setSuccess(false, Localise.format("One or more conditions do not exist for job %s", name));
			break;
		case MISSING_JOB:
			result.setSuccess(false, Localise.format("Job %s does not exist", name));
			break;
		case WAITING:
			result.setSuccess(false, Localise.format("One or more conditions not met for job %s", name));
			break;
		case MIRRORED:
			result.setSuccess(false, Localise.format("Server not master for job %s", name));
			break;
		case LICENSE_EXPIRED:
			result.setSuccess(false, Localise.format("License has expired"));
			break;
		case LICENSE_LIMITS:
			result.setSuccess(false, Localise.format("Job execution limit exceeded"));
			break;
		case UNEXPECTED_EXCEPTION:
			result.setSuccess(false, Localise.format("Unexpected exception"));
			break;
		default:
			break;
		}

		return response;
	}
	
	/**
	 * Changes a job's mode, which needs ENABLE permission. A running job, a mode equal to the
	 * current one, or enabling a job that canEnable refuses are all refused. The record persisted
	 * is the job read before the change, with its mode set to the new value.
	 */
	private JobControl.Response jobMode(JobControl command, Job job) {
		Name name =  command.getName();
		Job.Mode mode = command.getMode();
		
		Result result;
		JobControl.Response response = new JobControl.Response(name, mode);
		
		result = checkAccess(name, Permission.ENABLE);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		if (jobStatusManager.getStatus(name).isActive())
			response.getResult().setSuccess(false, Localise.format("Job %s is active", name));
		else if (job.getMode() == mode)
			response.getResult().setSuccess(false, Localise.format("Job %1$s mode already %2$s", name, mode.toString().toLowerCase()));
		else if (mode == Job.Mode.ENABLED && !job.canEnable())
			response.getResult().setSuccess(false, job.canEnableReason());
		else if (jobManager.setJobMode(name, mode) != null)
			persistManager.save(job.setMode(mode), threadConnection.get(), threadChangeGroup.get());
		else
			response.getResult().setSuccess(false, Localise.format("Unexpected error setting job %s mode", name));

		return response;
	}
	
	/**
	 * SERVER returns the server licence, reset first when it is an expired evaluation licence.
	 * Otherwise a user licence is returned: one's own needs no further check, while another user's
	 * needs ADMIN on the users directory and an existing user.
	 */
	private LicenseQuery.Response licenseQuery(LicenseQuery query) {
		LicenseQuery.Response response = new LicenseQuery.Response(query);
		
		if (query.getType() == LicenseQuery.Type.SERVER) {
			License license = licenseManager.getServerLicense();
			if (license.isExpired() && license.getType() == License.Type.EVALUATION)
				license.reset();
			response.setLicense(license);
		}
		else {
			String userName = query.getUserName();
			if (StringUtils.isNullOrEmpty(userName))
				userName = threadUser.get().getName();
			else {
				Result result = checkAccess(BlissUtils.ACL_DIR_USERS, Permission.ADMIN);
				if (!result.wasSuccess())
					return (LicenseQuery.Response)response.setResult(result);
				
				result = checkUserExists(userName);
				if (!result.wasSuccess())
					return (LicenseQuery.Response)response.setResult(result);
			}
			response.setLicense(licenseManager.getUserLicense(userName));
		}
				
		return response;
	}
	
	/**
	 * Returns the server licence instance and the last persist commit id joined by a colon. A
	 * licence without an instance gives "0:" followed by the commit id.
	 */
	private LicenseQuery.Response licenseQueryInstance(LicenseQuery query) {
		LicenseQuery.Response response = new LicenseQuery.Response(query);
		
		String instance = licenseManager.getServerLicense().getInstance();
		response.setInstance(String.format("%1$s:%2$s", StringUtils.isNullOrEmpty(instance) ? "0" : instance, persistManager.getLastCommitId()));
				
		return response;
	}
	
	/**
	 * Loads a new server licence sent as text. It must parse, report itself valid and pass the
	 * manager's server validation. Non-test licences are also stored as YAML in the licence config
	 * property; test licences go to the manager only.
	 */
	private LicenseCommand.Response licenseCommand(LicenseCommand command) {
		LicenseCommand.Response response = new LicenseCommand.Response(command);
		
		// Licence validation is skipped in this check, so an expired or invalid current licence
		// does not block it.
		Result result = checkAccess(BlissUtils.ACL_DIR_CONFIGURATION, false, Permission.WRITE);
		if (!result.wasSuccess())
			return (LicenseCommand.Response)response.setResult(result);
		
		License license;
		String licenseText = command.getLicense();
		try {
			license = new License(StringUtils.asStream(licenseText));
		} catch (IOException e) {
			response.getResult().setSuccess(false, Localise.format("Invalid license: %1$s", e.getMessage()));
			return response;
		}
		if (!license.isValid()) {
			response.getResult().setSuccess(false, Localise.format("Invalid license: %1$s", license.getReason()));
			return response;
		}
		try {
			licenseManager.validateServerLicense(license);
		}
		catch (Exception e) {
			response.getResult().setSuccess(false, Localise.format("Invalid license: %1$s", e.getMessage()));
			return response;
		}
			
		boolean loaded = false;
		if (!license.isTestLicense()) {
			// Both internal configCommand calls may change system properties. Storing the same
			// licence text again fails with the already-set message, which is tolerated below.
			result = configCommand(
				new ConfigCommand("melrelix.license", JSONUtils.toYAML(license.toJSON())), true).getResult();
			// The expiry warning is unset whether or not the licence was stored, returning it to
			// the annotation's default of 30 days; this result is not checked.
			configCommand(new ConfigCommand("melrelix.license.expiry.warning", null), true);
			if (result.wasSuccess()) {
				loaded = true;
				if ((Integer)Configs.get("melrelix.license.expiry.warning") < 1) {
					// an expiry warning below 1 is unset again
					result = configCommand(new ConfigCommand("melrelix.license.expiry.warning", null), true).getResult();
					if (!result.wasSuccess())
						Localise.logWarn(logger, "Could not unset %1$s - %2$s", "melrelix.license.expiry.warning", result.getMessage());
				}
			}
			else if (!result.getMessage().equals(Localise.format("Property already set to this value"))) 
				return (LicenseCommand.Response)response.setResult(result);
		}
		
		// A licence with the same hash as the current one is not set again. If its config was just
		// written, that counts as success; otherwise it is reported as already loaded.
		License serverLicense = licenseManager.getServerLicense();	
		if (serverLicense != null && serverLicense.getHash().equals(license.getHash())) {
			if (!loaded)
				response.getResult().setSuccess(false, Localise.format("License is already loaded"));
			return response;
		}
			
		try {
			licenseManager.setServerLicense(license);
		} catch (LicenseManager.LicenseException e) {
			response.getResult().setSuccess(false, e.getMessage());
		}
		
		return response;
	}
	
	/**
	 * Returns the server limit or a user limit. One's own user limit is the default; another
	 * user's needs ADMIN on the users directory and an existing user.
	 */
	private LimitQuery.Response limitQuery(LimitQuery query) {
		LimitQuery.Response response = new LimitQuery.Response(query);
		
		Limit limit;
		if (query.getType() == LimitQuery.Type.SERVER)
			limit = licenseManager.getServerLimit();
		else{
			String userName = query.getUserName();
			if (StringUtils.isNullOrEmpty(userName))
				userName = threadUser.get().getName();
			else {
				Result result = checkAccess(BlissUtils.ACL_DIR_USERS, Permission.ADMIN);
				if (!result.wasSuccess())
					return (LimitQuery.Response)response.setResult(result);
				
				result = checkUserExists(userName);
				if (!result.wasSuccess())
					return (LimitQuery.Response)response.setResult(result);
			}
			limit = licenseManager.getUserLimit(userName);
		}

		response.setLimit(limit);
				
		return response;
	}
	
	/**
	 * Unlike the query, resetting even one's own execution counter needs ADMIN on the users
	 * directory.
	 */
	private LimitReset.Response limitReset(LimitReset command) {
		LimitReset.Response response = new LimitReset.Response();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_USERS, Permission.ADMIN);
		if (!result.wasSuccess())
			return (LimitReset.Response)response.setResult(result);
		String userName = command.getUserName();
		if (StringUtils.isNullOrEmpty(userName))
			userName = threadUser.get().getName();
		result = checkUserExists(userName);
		if (!result.wasSuccess())
			return (LimitReset.Response)response.setResult(result);
		
		licenseManager.resetExecutionCounter(userName);
				
		return response;
	}
	
	/**
	 * With change ids, returns the group's saved property lists at each change, resolved as in
	 * aclQuery. Otherwise returns the current properties, with values unless only names are asked
	 * for. READ on the name is required.
	 */
	private PropertyQuery.Response propertyQuery(PropertyQuery query) {
		PropertyQuery.Response response = new PropertyQuery.Response(query);

		Name name = query.getName();
		
		Result result = checkAccess(name, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		List<String> changeIds = query.getChangeIds();
		if (!changeIds.isEmpty()) {
			List<Change> changes = null;
			for (String changeId : changeIds) {
				Matcher m = relativeChangeIdPattern.matcher(changeId);
				if (m.matches()) {
					if (changes == null) {
						try {
							changes = getChanges(name, "properties");
						}
						catch (PersistException e) {
							response.getResult().setSuccess(false, 
								Localise.format("Unexpected error getting property %1$s change ids - %2$s", 
								name, e.getMessage()));
							return response;
						}
					}
						
					if (changes.isEmpty()) {
						response.getResult().setSuccess(false, Localise.format("Unknown property %s", name));
						return response;
					}
						
					int i = Math.abs(Integer.parseInt(m.group(1)));
					if (i >= changes.size()) {
						response.getResult().setSuccess(false, 
							Localise.format("Property %1$s change %2$s does not exist", 
							name, changeId));
						return response;
					}
						
					changeId = changes.get(i).getId();
				}
					
				try {
					PropertyList properties = (PropertyList)persistManager.getMessage(name, "properties", changeId);
					response.addProperties(properties != null ? properties.getValues() : new ArrayList<Property>());
					response.addChangeId(changeId);
				}
				catch (PersistUnknownCommitException e) {
					response.getResult().setSuccess(false, Localise.format("Unknown change - %s", changeId));
					return response;
				}
				catch (PersistException e) {
					response.getResult().setSuccess(false, 
						Localise.format("Unexpected error getting property %1$s (%2$s) - %3$s", 
						name, changeId, e.getMessage()));
					return response;
				}
			}
		}
		else
			response.addProperties(propertyManager.getProperties(name, !query.isNameOnly()));
				
		return response;
	}

	/**
	 * Passes the commit request and the sender's connection to PersistManager and replies with a
	 * plain response.
	 */
	private PersistCommand.Response persistCommand(PersistCommand command) {
		persistManager.commit(command, threadConnection.get());
		
		return new PersistCommand.Response(command);
	}

	/**
	 * WRITE on the group is required, and every property must belong to the command's group. The
	 * first that does not ends the command before anything is changed.
	 */
	private PropertyCommand.Response propertyCommand(PropertyCommand command) {
		PropertyCommand.Response response = new PropertyCommand.Response(command);
		
		Name group = command.getGroup();
		if (group == null)
			return response.setResult(
				new Result(false, Localise.format("Group undefined")));
		
		Result result = checkAccess(group, Permission.WRITE);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		for (Property property : command.getProperties()) {
			if (!group.equals(property.getGroup())) {
				Name propertyGroup = property.getGroup();
				if (propertyGroup != null)
					return response.setResult(
						new Result(false, 
							Localise.format("Property (%1$s) group (%2$s) is not equal to %3$s", 
							property.getName(), property.getGroup().toString(), group.toString())));
				else
					return response.setResult(
						new Result(false, 
							Localise.format("Property (%1$s) group is undefined", 
							property.getName())));
			}
		}
		
		switch (command.getAction()) {
		case SET:
			response.setResult(propertySet(group, command.getProperties(), false));
			break;
		case REPLACE:
			response.setResult(propertySet(group, command.getProperties(), true));
			break;
		case DELETE:
			response.setResult(propertyDelete(group, command.getProperties()));
			break;
		default:
			break;
		}
		
		return response;
	}
	
	/**
	 * Sets each given property. With replace, properties of the group not named in the list are
	 * then deleted. Example: the group holds a, b and c and the list holds a and d; a and d are
	 * set, and b and c are deleted. The group is persisted once if anything changed.
	 */
	private Result propertySet(Name group, List<Property> properties, boolean replace) {
		// The group must be one that dataManager allows to be created; otherwise its message is
		// returned.
		String message = dataManager.canCreateGroup(group);
		if (message != null)
			return new Result(false, message);
		
		Set<String> currentNames = new HashSet<String>();
		if (replace) {
			for (Property property : propertyManager.getProperties(group))
				currentNames.add(property.getName());
		}
		
		boolean changed = false;
		for (Property property : properties) {
			if (propertyManager.setProperty(property))
				if (!changed)
					changed = true;
			currentNames.remove(property.getName());
		}
		
		if (!currentNames.isEmpty()) {
			for (Property property : propertyManager.getProperties(group)) {
				if (currentNames.contains(property.getName())) {
					if (propertyManager.deleteProperty(property))
						if (!changed)
							changed = true;
				}
				
			}
		}
		
		if (changed)
			propertyPersist(group);
		
		return new Result();
	}
	
	/**
	 * An empty list means every property in the group, and a group with none fails. A
	 * deleteProperty call that returns false does not count as a change.
	 */
	private Result propertyDelete(Name group, List<Property> properties) {
		List<Property> props = new ArrayList<Property>();
		if (properties.isEmpty()) {
			props.addAll(propertyManager.getProperties(group));
			if (props.isEmpty())
				return new Result(false, 
					Localise.format("Properties %1$s does not exist", group));
		}
		else
			props.addAll(properties);
		
		boolean changed = false;
		for (Property prop : props) {
			if (propertyManager.deleteProperty(prop))
				if (!changed)
					changed = true;
		}
		
		if (changed)
			propertyPersist(group);
		
		return new Result();
	}
	
	/**
	 * Saves the group's whole property list as one record, or removes the record once the group
	 * has no properties left.
	 */
	private void propertyPersist(Name group) {
		PropertyList values = new PropertyList(group, propertyManager.getProperties(group));
		if (values.isEmpty())
			persistManager.remove(values, threadConnection.get(), threadChangeGroup.get());
		else
			persistManager.save(values, threadConnection.get(), threadChangeGroup.get());
	}
	
	/**
	 * Returns protected values of one type, either current or at given change ids. Their history
	 * is kept under the type's persist name with the acls tag. READ on the protected directory is
	 * required.
	 */
	private ProtectedQuery.Response protectedQuery(ProtectedQuery query) {
		ProtectedQuery.Response response = new ProtectedQuery.Response(query);
		
		Result result = checkAccess(BlissUtils.ACL_DIR_PROTECTED, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		Protected.Type type = query.getType();
		List<String> changeIds = query.getChangeIds();
		if (!changeIds.isEmpty()) {
			Name name = ProtectedList.getPersistName(type);
			List<Change> changes = null;
			for (String changeId : changeIds) {
				Matcher m = relativeChangeIdPattern.matcher(changeId);
				if (m.matches()) {
					if (changes == null) {
						try {
							changes = getChanges(name, "acls");
						}
						catch (PersistException e) {
							response.getResult().setSuccess(false, 
								Localise.format("Unexpected error getting protected %1$s change ids - %2$s", 
								type.getLabel(), e.getMessage()));
							return response;
						}
					}
					
					int i = Math.abs(Integer.parseInt(m.group(1)));
					if (i >= changes.size()) {
						response.getResult().setSuccess(false, 
							Localise.format("Protected %1$s change %2$s does not exist", 
							type.getLabel(), changeId));
						return response;
					}
					
					changeId = changes.get(i).getId();
				}
				
				try {
					ProtectedList values = (ProtectedList)persistManager.getMessage(name, "acls", changeId);
					response.addValues(values != null ? values.getValues() : new ArrayList<Protected>());
					response.addChangeId(changeId);
				}
				catch (PersistUnknownCommitException e) {
					response.getResult().setSuccess(false, Localise.format("Unknown change - %s", changeId));
					return response;
				}
				catch (PersistException e) {
					response.getResult().setSuccess(false, 
						Localise.format("Unexpected error getting protected %1$s (%2$s) - %3$s", 
						 type.getLabel(), changeId, e.getMessage()));
					return response;
				}
			}
		}
		else {
			hostAclManager.getProtected(query.getType());
			response.addValues(hostAclManager.getProtected(type));
		}
		
		return response;
	}

	/**
	 * ADD stores the value and any other action removes it. Persistence follows only when the
	 * manager reports a change, so adding an existing value or removing a missing one still
	 * succeeds.
	 */
	private ProtectedCommand.Response protectedCommand(ProtectedCommand command) {
		ProtectedCommand.Response response = new ProtectedCommand.Response(command);
		
		Protected.Type type = command.getType();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_PROTECTED, Permission.ADMIN);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		Protected name = new Protected(type, command.getValue());
		if (command.getAction() == ProtectedCommand.Action.ADD) {
			if (hostAclManager.setProtected(name))
				protectedPersist(type);
		}
		else {
			if (hostAclManager.deleteProtected(name))
				protectedPersist(type);
		}
		
		return response;
	}
	
	/**
	 * Saves the type's whole protected list, or removes its record when the list is empty.
	 */
	private void protectedPersist(Protected.Type type) {
		ProtectedList values = new ProtectedList(type, hostAclManager.getProtected(type));
		if (values.isEmpty())
			persistManager.remove(values, threadConnection.get(), threadChangeGroup.get());
		else
			persistManager.save(values, threadConnection.get(), threadChangeGroup.get());
	}

	/**
	 * Lists every managed queue whose name matches the filter, each wrapped in a Queue message.
	 */
	private QueueQuery.Response queueQuery(QueueQuery query) {
		QueueQuery.Response response = new QueueQuery.Response();

		Filter filter = query.getFilter();
		
		for (IQueue queue : QueueManager.getInstance(hazelcast).getQueues()) {
			if (filter.matches(queue.getName()))
				response.addQueue(new Queue(queue));
		}
		
		return response;
	}

	/**
	 * Both ADMIN and WRITE on the queues directory are required. DELETE destroys the distributed
	 * queue and FLUSH empties it.
	 */
	private QueueCommand.Response queueCommand(QueueCommand command) {
		QueueCommand.Response response = new QueueCommand.Response(command);

		Result result = checkAccess(BlissUtils.ACL_DIR_QUEUES, Permission.ADMIN, Permission.WRITE);
		if (!result.wasSuccess())
			return response.setResult(result);

		IQueue queue = QueueManager.getInstance(hazelcast).getQueue(command.getName());
		if (queue == null)
			return response.setResult(
				new Result(false, Localise.format("Queue %s does not exist", command.getName())));
		
		switch (command.getAction()) {
		case DELETE:
			queue.destroy();
			break;
		case FLUSH:
			queue.clear();
			break;
		default:
			break;
		}

		return response;
	}
	
	/**
	 * READ on the roles directory is required to list the roles matching the filter.
	 */
	private RoleQuery.Response roleQuery(RoleQuery query) {
		RoleQuery.Response response = new RoleQuery.Response();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_ROLES, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		Filter filter = query.getFilter();
		for (Role role : userManager.getRoles(filter))
			response.addRole(role);
		
		// When no role matches an EXACT filter and users are included, an existing user with that
		// name is returned as a role carrying the user's name.
		if (response.isEmpty() && query.includeUsers() && 
			filter.getType() == Filter.Type.EXACT && userManager.isUser(query.getFilter().getPattern()))
			response.addRole(new Role(filter.getPattern()));
		
		return response;
	}

	/**
	 * Roles can be changed only locally. With a user service configured, every action fails with a
	 * message built from the action, so DELETE reads "Remote roles cannot be deleted".
	 */
	private RoleCommand.Response roleCommand(RoleCommand command) {
		RoleCommand.Response response = new RoleCommand.Response(command);

		Result result = checkAccess(BlissUtils.ACL_DIR_ROLES, Permission.ADMIN);
		if (!result.wasSuccess())
			return response.setResult(result);

		if (userManager.hasUserService()) {
			result.setSuccess(false,
				Localise.format("Remote roles cannot be %1$sd", command.getAction().toString().toLowerCase()));
			return response.setResult(result);
		}
			
		switch (command.getAction()) {
		case CREATE:
			response.setResult(roleAdd(command.getRole()));
			break;
		case UPDATE:
			response.setResult(roleUpdate(command.getRole()));
			break;
		case DELETE:
			response.setResult(roleDelete(command.getName()));
			break;
		default:
			break;
		}

		return response;
	}
	
	/**
	 * Roles are persisted under the roles directory with the role name appended; errors from the
	 * manager or the store become failures.
	 */
	private Result roleAdd(Role role) {
		String name = role.getName();
		
		Result result = new Result();
		if (userManager.isRole(name)) {
			result.setSuccess(false, Localise.format("Role %s already exists", name));
			return result;
		}

		try {
			userManager.setRole(role);
			persistManager.save(Name.parse(BlissUtils.ACL_DIR_ROLES, name), role, threadConnection.get(), threadChangeGroup.get());
		}
		catch (UserManager.SecurityManagerException | IllegalStateException e) {
			Localise.logWarn(logger, "Error creating role %1$s - %2$s", name, e.getMessage());
			result.setSuccess(false, e.getMessage());
		}
		
		return result;
	}

	/**
	 * Only an existing role can be deleted. The record is removed only when the manager returns
	 * the deleted role.
	 */
	private Result roleDelete(String name) {
		Result result = new Result();
		if (!userManager.isRole(name)) {
			result.setSuccess(false, Localise.format("Role %s does not exist", name));
			return result;
		}
		
		Role role;
		try {
			role = userManager.deleteRole(name);
		}
		catch (UserManager.SecurityManagerException e) {
			Localise.logWarn(logger, "Error deleting role %1$s - {%2$s", name, e.getMessage());
			result.setSuccess(false, e.getMessage());
			return result;
		}
		
		if (role != null) {
			try {
				persistManager.remove(Name.parse(BlissUtils.ACL_DIR_ROLES, name), role, threadConnection.get(), threadChangeGroup.get());
			}
			catch (IllegalStateException e) {
				Localise.logWarn(logger, "Error persisting deletion of role %1$s - %2$s", name, e.getMessage());
				result.setSuccess(false, e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Only an existing role can be updated; it is replaced in the manager and saved again.
	 */
	private Result roleUpdate(Role role) {
		String name = role.getName();
		
		Result result = new Result();
		if (!userManager.isRole(name)) {
			result.setSuccess(false, Localise.format("Role %s does not exist", name));
			return result;
		}

		try {
			userManager.setRole(role);
			persistManager.save(Name.parse(BlissUtils.ACL_DIR_ROLES, name), role, threadConnection.get(), threadChangeGroup.get());
		}
		catch (UserManager.SecurityManagerException | IllegalStateException e) {
			Localise.logWarn(logger, "Error updating role %1$s - %2$s", name, e.getMessage());
			result.setSuccess(false, e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Lists every managed topic whose name matches the filter.
	 */
	private TopicQuery.Response topicQuery(TopicQuery query) {
		TopicQuery.Response response = new TopicQuery.Response();

		Filter filter = query.getFilter();
		
		for (ITopic topic : TopicManager.getInstance(hazelcast).getTopics()) {
			if (filter.matches(topic.getName()))
				response.addTopic(new Topic(topic));
		}
		
		return response;
	}

	private UserQuery.Response userQuery(UserQuery query) {
		UserQuery.Response response = new UserQuery.Response();

		Filter filter = query.getFilter();
		// A user may look up themself by exact name without READ on the users directory; any other
		// filter needs that permission.
		if (filter.getType() != Filter.Type.EXACT || !filter.matches(threadUser.get().getName())) {
			Result result = checkAccess(BlissUtils.ACL_DIR_USERS, Permission.READ);
			if (!result.wasSuccess())
				return response.setResult(result);
		}
		
		for (User user : userManager.getUsers(query.getFilter()))
			response.addUser(user);
		
		return response;
	}
	
	/**
	 * Reloads a user, one's own by default, and refreshes that user's licence data. Naming any
	 * user, even oneself, needs ADMIN on the users directory.
	 */
	private UserRefresh.Response userRefresh(UserRefresh command) {
		UserRefresh.Response response = new UserRefresh.Response();
		
		String name = command.getName();
		
		if (StringUtils.isNullOrEmpty(name))
			name = threadUser.get().getName();
		else {
			Result result = checkAccess(BlissUtils.ACL_DIR_USERS, Permission.ADMIN);
			if (!result.wasSuccess())
				return response.setResult(result);
		}
		
		User user = userManager.getUser(name, true);
		if (user == null)
			return response.setResult(new Result(false, Localise.format("User does not exist")));
		response.setUser(user);
		
		licenseManager.refreshUser(user);
		
		return response;
	}

	/**
	 * ADMIN on the users directory is required, and local users only can be changed; with a user
	 * service configured every action fails.
	 */
	private UserCommand.Response userCommand(UserCommand command) {
		UserCommand.Response response = new UserCommand.Response(command);

		Result result = checkAccess(BlissUtils.ACL_DIR_USERS, Permission.ADMIN);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		if (userManager.hasUserService()) {
			result.setSuccess(false, 
				Localise.format("Remote users cannot be %sd", command.getAction().toString().toLowerCase()));
			return response.setResult(result);
		}
			
		switch (command.getAction()) {
		case CREATE:
			response.setResult(userCreate(command.getUser()));
			break;
		case UPDATE:
			response.setResult(userUpdate(command.getUser(), command.isUpdatePassword()));
			break;
		case DELETE:
			response.setResult(userDelete(command.getName()));
			break;
		default:
			break;
		}

		return response;
	}
	
	/**
	 * Refuses an existing name; otherwise stores the user and persists it under the users
	 * directory.
	 */
	private Result userCreate(User user) {
		String name = user.getName();
		
		Result result = new Result();
		if (userManager.isUser(name)) {
			result.setSuccess(false, Localise.format("User %s already exists", name));
			return result;
		}

		try {
			userManager.setUser(user);
			persistManager.save(Name.parse(BlissUtils.ACL_DIR_USERS, name), user, threadConnection.get(), threadChangeGroup.get());
		}
		catch (UserManager.SecurityManagerException | IllegalStateException e) {
			Localise.logWarn(logger, "Error creating user %1$s - %2$s", name, e.getMessage());
			result.setSuccess(false, e.getMessage());
		}
		
		return result;
	}
	
	private Result userUpdate(User user, boolean updatePassword) {
		String name = user.getName();
		
		Result result = checkUserExists(name);
		if (!result.wasSuccess())
			return result;
		
		// When the password is not being updated, the stored user's password is copied onto the
		// incoming user before it is saved.
		if (!updatePassword)
			user.setPassword(userManager.getUser(name));
		
		try {
			userManager.setUser(user);
			persistManager.save(Name.parse(BlissUtils.ACL_DIR_USERS, name), user, threadConnection.get(), threadChangeGroup.get());
		}
		catch (UserManager.SecurityManagerException | IllegalStateException e) {
			Localise.logWarn(logger, "Error updating user %1$s - %2$s", name, e.getMessage());
			return result.setSuccess(false, e.getMessage());
		}
		
		return new Result();
	}

	/**
	 * Only an existing user can be deleted. The record is removed only when the manager returns
	 * the deleted user.
	 */
	private Result userDelete(String name) {
		Result result = checkUserExists(name);
		if (!result.wasSuccess())
			return result;
		
		User user;
		try {
			user = userManager.deleteUser(name);
		}
		catch (UserManager.SecurityManagerException e) {
			Localise.logWarn(logger, "Error deleting user %1$s - %2$s", name, e.getMessage());
			return result.setSuccess(false, e.getMessage());
		}
		
		if (user != null) {
			try {
				persistManager.remove(Name.parse(BlissUtils.ACL_DIR_USERS, name), user, threadConnection.get(), threadChangeGroup.get());
			}
			catch (IllegalStateException e) {
				Localise.logWarn(logger, "Error persisting deletion of user %1$s - %2$s", name, e.getMessage());
				return result.setSuccess(false, e.getMessage());
			}
		}
		
		return new Result();
	}

	/**
	 * Sets a local user's password. Changing another user's password needs ADMIN on the users
	 * directory; remote users and empty passwords are refused.
	 */
	private UserPassword.Response userPassword(UserPassword command) {
		UserPassword.Response response = new UserPassword.Response(command);

		String name = command.getName();
		
		User user = threadUser.get();
		if (!user.getName().equals(name)) { 
			Result result = checkAccess(BlissUtils.ACL_DIR_USERS, Permission.ADMIN);
			if (!result.wasSuccess())
				return response.setResult(result);
		}
		
		if (userManager.hasUserService()) {
			response.getResult().setSuccess(false, Localise.format("Cannot change password of remote users"));
			return response;
		}
		
		user = userManager.getUser(name);
		if (user == null) {
			response.getResult().setSuccess(false, Localise.format("User %s does not exist", name));
			return response;
		}
		
		String password = command.getPassword();
		if (!StringUtils.isNullOrEmpty(password)) {
			user.setPassword(command.getPassword());
			try {
				userManager.setUser(user);
				persistManager.save(Name.parse(BlissUtils.ACL_DIR_USERS, name), user, threadConnection.get(), threadChangeGroup.get());
			}
			catch (UserManager.SecurityManagerException | IllegalStateException e) {
				Localise.logWarn(logger, "Error updating user %1$s - %2$s", name, e.getMessage());
				response.getResult().setSuccess(false, e.getMessage());
			}
			
			return response;
		}
		else
			response.getResult().setSuccess(false, Localise.format("Empty password", name));
		
		return response;
	}
	
	/**
	 * Returns host ACLs. A user or role name gives that entry's ACLs, looked up as a user when one
	 * by that name exists and as a role otherwise. Change ids give saved versions of the whole
	 * list. Otherwise every host ACL is returned.
	 */
	private HostACLQuery.Response hostACLQuery(HostACLQuery query) {
		HostACLQuery.Response response = new HostACLQuery.Response();
		
		Result result = checkAccess(BlissUtils.ACL_DIR_HOST_ACLS, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		List<String> changeIds = query.getChangeIds();
		
		String userRole = query.getUserRole();
		if (!StringUtils.isNullOrEmpty(userRole)) {
			User user = userManager.getUser(userRole);
			if (user != null)
				response.addValues(hostAclManager.getACLs(user));
			else
				response.addValues(hostAclManager.getACLs(userRole));
		}
		else if (!changeIds.isEmpty()) {
			// All host ACLs share one persisted record, so its name is taken from an empty list.
			Name name = new HostACLList(null).getPersistName();
			List<Change> changes = null;
			for (String changeId : changeIds) {
				Matcher m = relativeChangeIdPattern.matcher(changeId);
				if (m.matches()) {
					if (changes == null) {
						try {
							changes = getChanges(name, "acls");
						}
						catch (PersistException e) {
							response.getResult().setSuccess(false, 
								Localise.format("Unexpected error getting host acl change ids - %1$s", 
								e.getMessage()));
							return response;
						}
					}
					
					int i = Math.abs(Integer.parseInt(m.group(1)));
					if (i >= changes.size()) {
						response.getResult().setSuccess(false, 
							Localise.format("Host acl change %1$s does not exist", 
							changeId));
						return response;
					}
					
					changeId = changes.get(i).getId();
				}
				
				try {
					HostACLList values = (HostACLList)persistManager.getMessage(name, "acls", changeId);
					response.addValues(values != null ? values.getValues() : new ArrayList<HostACL>());
					response.addChangeId(changeId);
				}
				catch (PersistUnknownCommitException e) {
					response.getResult().setSuccess(false, Localise.format("Unknown change - %s", changeId));
					return response;
				}
				catch (PersistException e) {
					response.getResult().setSuccess(false, 
						Localise.format("Unexpected error getting host acl (%1$s) - %2$s", 
						changeId, e.getMessage()));
					return response;
				}
			}
		}
		else
			response.addValues(hostAclManager.getACLs());
		
		return response;
	}
	
	/**
	 * ADMIN on the host ACLs directory is required for both SET and DELETE.
	 */
	private HostACLCommand.Response hostACLCommand(HostACLCommand command) {
		HostACLCommand.Response response = new HostACLCommand.Response(command);
		
		Result result = checkAccess(BlissUtils.ACL_DIR_HOST_ACLS, Permission.ADMIN);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		switch (command.getAction()) {
		case SET:
			response.setResult(hostAclSet(command.getACL()));
			break;
		case DELETE:
			response.setResult(hostAclDelete(command.getACL(), command.getUserRole()));
			break;
		default:
			break;
		}
	
		return response;
	}

	/**
	 * A null ACL fails; the list is persisted only when setACL reports a change.
	 */
	private Result hostAclSet(HostACL acl) {	
		if (acl == null)
			return new Result(false, Localise.format("Host ACL cannot be null"));
		
		if (hostAclManager.setACL(acl))
			hostAclPersist();
		
		return new Result();
	}
	
	/**
	 * With an ACL, only that one is deleted; otherwise every host ACL of the named user or role
	 * is. The whole list is persisted after each successful deletion.
	 */
	private Result hostAclDelete(HostACL acl, String userRole) {
		List<HostACL> acls = new ArrayList<HostACL>();
		
		if (acl != null)
			acls.add(acl);
		else {
			if (StringUtils.isNullOrEmpty(userRole))
				return new Result(false, Localise.format("Neither ACL or user/role defined"));
			
			acls.addAll(hostAclManager.getACLs(userRole));
			if (acls.isEmpty())
				return new Result(false, 
					Localise.format("User/role %s has no host ACLs", userRole));
		}
		
		for (HostACL a : acls) {
			if (hostAclManager.deleteACL(a))
				hostAclPersist();
		}
		
		return new Result();
	}
	
	/**
	 * Saves the whole host ACL list as one record, or removes the record when the list is empty.
	 */
	private void hostAclPersist() {
		HostACLList values = new HostACLList(hostAclManager.getACLs());
		if (values.isEmpty())
			persistManager.remove(values, threadConnection.get(), threadChangeGroup.get());
		else
			persistManager.save(values, threadConnection.get(), threadChangeGroup.get());
	}
	
	/**
	 * Describes the configured config, status or user service. A type with no service returns an
	 * empty response that still succeeds, and a connection message is added only when the service
	 * is not connected.
	 */
	private ServiceQuery.Response serviceQuery(ServiceQuery query) {
		ServiceQuery.Response response = new ServiceQuery.Response(query);
		
		Result result = checkAccess(BlissUtils.ACL_DIR_SERVICES, Permission.READ);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		Service service = null;
		switch (query.getType()) {
		case CONFIG:
			service = Configs.getService();
			break;
		case STATUS:
			service = jobStatusManager.getStatusService();
			break;
		case USER:
			service = userManager.getUserService();
			break;
		default:
			break;
		}
		
		if (service != null) {
			response.setName(service.getServiceName());
			response.setDescription(service.getServiceDescription());
			response.setConnected(service.getConnected());
			if (!service.isConnected())
				response.setMessage(service.getConnectionMessage());
		}
		
		return response;
	}

	/**
	 * STATUS supports RELOAD only. USER supports REFRESH, which needs a configured user service,
	 * and RELOAD. After a reload, a service that is not connected and reports a connection message
	 * turns that message into a failure.
	 */
	private ServiceCommand.Response serviceCommand(ServiceCommand command) {
		ServiceCommand.Response response = new ServiceCommand.Response(command);
		
		Result result = checkAccess(BlissUtils.ACL_DIR_SERVICES, Permission.ADMIN);
		if (!result.wasSuccess())
			return response.setResult(result);
		
		switch (command.getType()) {
		case STATUS:
			if (command.getAction() == ServiceCommand.Action.RELOAD) {
				try {
					jobStatusManager.reloadService();
				}
				catch (ServiceException e) {
					// result is the successful Result returned by checkAccess, reused here to
					// carry the failure.
					result.setSuccess(false, e.getMessage());
					return response.setResult(result);
				}
				
				StatusService statusService = jobStatusManager.getStatusService();
				if (statusService != null && !statusService.isConnected()) {
					String s = statusService.getConnectionMessage(); 
					if (!StringUtils.isNullOrEmpty(s)) {
						result.setSuccess(false, s);
						return response.setResult(result);
					}
				}
			}
			else {
				result.setSuccess(false, Localise.format("Unsupported action - %1$s", command.getAction().getLabel().toLowerCase()));
				return response.setResult(result);
			}
			break;
		case USER:
			try {
				if (command.getAction() == ServiceCommand.Action.REFRESH) {
					if (!userManager.hasUserService()) {
						result.setSuccess(false, Localise.format("No user service configured"));
						return response.setResult(result);
					}
					
					userManager.refreshService();
				}
				else if (command.getAction() == ServiceCommand.Action.RELOAD) {
					userManager.reloadService();
					
					UserService userService = userManager.getUserService();
					if (userService != null && !userService.isConnected()) {
						String s = userService.getConnectionMessage(); 
						if (!StringUtils.isNullOrEmpty(s)) {
							result.setSuccess(false, s);
							return response.setResult(result);
						}
					}
				}
				else {
					result.setSuccess(false, Localise.format("Unsupported action - %1$s", command.getAction().getLabel().toLowerCase()));
					return response.setResult(result);
				}
			}
			catch (ServiceException e) {
				result.setSuccess(false, e.getMessage());
				return response.setResult(result);
			}
			break;
		default:
			break;
		}
		
		return response;
	}
	
	/**
	 * Same check with licence validation switched on.
	 */
	private Result checkAccess(Name name, Permission... permissions) {
		return checkAccess(name, true, permissions);
	}
	
	/**
	 * The licence is validated first. An expired licence blocks ADMIN and WRITE, and blocks
	 * EXECUTE only when it is the user licence that expired; READ, and EXECUTE under an expired
	 * server licence, go on to the ACL checks. Any other licence problem fails every request. Then
	 * every permission must be granted on the name.
	 */
	private Result checkAccess(Name name, boolean validateLicense, Permission... permissions) {
		User user = threadUser.get();
		
		if (validateLicense) {
			try {
				licenseManager.validateLicense(user);
			}
			catch (LicenseManager.LicenseException e) {
				if (e.isExpired()) {
					for (Permission permission : permissions) {
						if (permission == Permission.ADMIN || permission == Permission.WRITE)
							return new Result(false, 
								Localise.format("%s license expired on %s, configuration changes are not permitted", 
								StringUtils.capitalise(e.getType()), e.getExpiry()));
						else if (permission == Permission.EXECUTE && e.getType() == LicenseManager.AbstractException.Type.USER) {
							return new Result(false, 
								Localise.format("%s license expired on %s, execution/refresh is not permitted", 
								StringUtils.capitalise(e.getType()), e.getExpiry()));
						}
					}
				}
				else
					return new Result(false, 
						Localise.format("Invalid %s license", e.getType().toString().toLowerCase()));
			}
		}

		// All listed permissions are required and the first missing one is reported; queueCommand,
		// for example, passes ADMIN and WRITE.
		for (Permission permission : permissions) {
			if (!aclManager.hasPermission(user, permission, name))
				return new Result(false, 
					Localise.format("User %s does not have %s access to %s", 
					user.getName(), permission.toString().toLowerCase(), name));
		}
		
		return new Result();
	}
	
	/**
	 * Checks host ACLs for running a job as userName on hostName, with either one possibly empty.
	 * Both set checks the pair, only a user checks user permission, only a host checks host
	 * permission, and neither passes. Failures carry a link to the host ACL manual page.
	 */
	private Result checkAccess(String userName, String hostName) {
		Result result = null;
		if (!StringUtils.isNullOrEmpty(userName)) {
			if (!StringUtils.isNullOrEmpty(hostName)) {
				if (!hostAclManager.hasPermission(threadUser.get(), userName, hostName))
					result = new Result(false, Localise.format("Insufficient permission to execute jobs as %1$s on %2$s", userName, hostName));
			}
			else if (!hostAclManager.hasUserPermission(threadUser.get(), userName))
				result = new Result(false, Localise.format("Insufficient permission to execute jobs as %s", userName));
		}
		else if (!StringUtils.isNullOrEmpty(hostName) && !hostAclManager.hasHostPermission(threadUser.get(), hostName))
			result = new Result(false, Localise.format("Insufficient permission to execute jobs on %s", hostName));
		
		if (result != null)
			result.addReference(new Link(Link.Type.MANPAGE, "/docs/commands/host/acl.html", "host acl overview"));
			
		return result != null ? result : new Result();
	}
	
	/**
	 * Fails with a message naming the user when no such user exists.
	 */
	private Result checkUserExists(String name) {
		if (!userManager.isUser(name))
			return new Result(false,
				Localise.format("User %s does not exist", name));
		
		return new Result();
	}
	
	/**
	 * Returns the history for the name and tag without removal entries, in the order getHistory
	 * gives. Relative change ids index into this list.
	 */
	private List<Change> getChanges(Name name, String tag) throws PersistException {
		List<Change> changes = new ArrayList<Change>();
		for (Change change : persistManager.getHistory(name, tag)) {
			if (change.getAction() != Change.Action.REMOVED)
				changes.add(change);
		}
		return changes;
	}
	
	/**
	 * Task sent to every cluster member by serverInfoQuery. Hazelcast injects the member's own
	 * instance through HazelcastInstanceAware before call runs, and the field is transient because
	 * the instance is not serialised with the task.
	 */
	static class ServerInfo implements Callable<String>, HazelcastInstanceAware, Serializable {
		private transient HazelcastInstance hazelcast; 
		public String call() {
			// Fully qualified because the simple name would resolve to this nested class.
			return new com.melrelix.server.ServerInfo(hazelcast).toJSON().toString();
		}
		
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}
	}
}
