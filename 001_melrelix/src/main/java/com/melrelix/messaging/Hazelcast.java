package com.melrelix.messaging;

import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceStatus;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobMode;
import com.melrelix.core.job.Status;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionRegister;
import com.melrelix.messaging.message.JobExecute;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MapEvent;
import com.hazelcast.core.MultiMap;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * The registry of the named data structures that the members and clients of a Melrelix cluster
 * share. Every getter takes the {@link HazelcastInstance} of a {@link com.melrelix.messaging.Connection}
 * and returns the cluster-wide structure, so all parts agree on the names.
 * <p>
 * All messages travel as a {@link MessageSerializer} type id followed by their protobuf bytes:
 * {@link #getConfig} and {@link #getClientConfig} register the serializer for every
 * {@link Message}.
 * </p>
 */
public class Hazelcast
{
	/** The host of the cluster when no server is given. */
	public static final String DEFAULT_HOST = "localhost";

	/** The port of the cluster when no server or no port is given. */
	public static final int DEFAULT_PORT = 5701;

	// Maps
	private static final String AGENTS = "agents";
	private static final String CALENDARS = "calendars";
	private static final String CALENDAR_INSTANCES = "calendar.instances";
	private static final String ICALENDARS = "icalendars";
	private static final String JOBS = "jobs";
	private static final String JOB_ACTIVE = "job.active";
	private static final String JOB_AGENTS = "job.agents";
	private static final String JOB_MODES = "job.modes";
	private static final String JOB_STATUSES = "job.statuses";
	private static final String LICENSES = "licenses";
	private static final String LICENSE_LIMITS = "license.limits";
	private static final String LICENSE_OWNERS = "license.owners";
	private static final String ROLES = "roles";
	private static final String SERVICE_STATUSES = "service.statuses";
	private static final String USERS = "users";
	private static final String USER_HOMES = "user.homes";

	// Multi maps
	private static final String ACLS = "acls";
	private static final String ACL_GROUPS = "acl.groups";
	private static final String CALENDAR_GROUPS = "calendar.groups";
	private static final String CALENDAR_JOBS = "calendar.jobs";
	private static final String GROUPS = "groups";
	private static final String HOST_ACLS = "host.acls";
	private static final String JOB_GROUPS = "job.groups";
	private static final String JOB_LISTENERS = "job.listeners";
	private static final String PARTITION_JOBS = "partition.jobs";
	private static final String PROPERTIES = "properties";
	private static final String PROPERTY_GROUPS = "property.groups";
	private static final String PROTECTED_NAMES = "protected.names";

	// Queues: the agent and command result queues are one per agent host or client id.
	private static final String AGENT_COMMANDS = "agent.commands.";
	private static final String AGENT_SSH_COMMANDS = "agent.ssh.commands";
	private static final String COMMANDS = "commands";
	private static final String COMMAND_RESULTS = "command.results.";
	private static final String CONNECTION_REGISTRATIONS = "connection.registrations";
	private static final String JOB_STATUS_UPDATES = "job.status.updates";

	// Topics
	private static final String ANNOUNCEMENTS = "announcements";
	private static final String JOB_MODE_UPDATES = "job.mode.updates";

	// Counters
	private static final String SERVER_JOBS = "server.jobs";

	private Hazelcast()
	{
	}

	/**
	 * Build the configuration of a server member. A member starts as a lite member, holding no
	 * data until it is promoted, and joins the given servers over TCP/IP.
	 * @param clusterName The name of the cluster.
	 * @param clusterPassword The password of the cluster.
	 * @param servers The servers of the cluster, or {@code null} for {@link #DEFAULT_HOST}.
	 * @return The member configuration.
	 */
	static Config getConfig(String clusterName, String clusterPassword, Collection<? extends InetSocketAddress> servers)
	{
		Config config = new Config();
		config.setProperty("hazelcast.logging.type", "log4j2");
		config.setLiteMember(true);
		config.getGroupConfig().setName(clusterName).setPassword(clusterPassword);
		// The member listens on the port of the first server given, the next free one above it if taken.
		List<String> addresses = getAddresses(servers);
		String first = addresses.get(0);
		config.getNetworkConfig().setPort(Integer.parseInt(first.substring(first.lastIndexOf(':') + 1))).setPortAutoIncrement(true);
		JoinConfig join = config.getNetworkConfig().getJoin();
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(true).setMembers(addresses);
		config.getSerializationConfig().addSerializerConfig(getSerializerConfig());
		return config;
	}

	/**
	 * Build the configuration of a client.
	 * @param clusterName The name of the cluster.
	 * @param clusterPassword The password of the cluster. A member refuses a client with another
	 *            cluster name or password.
	 * @param servers The servers of the cluster, or {@code null} for {@link #DEFAULT_HOST}.
	 * @return The client configuration.
	 */
	static ClientConfig getClientConfig(String clusterName, String clusterPassword, Collection<? extends InetSocketAddress> servers)
	{
		ClientConfig config = new ClientConfig();
		config.setProperty("hazelcast.logging.type", "log4j2");
		config.getGroupConfig().setName(clusterName).setPassword(clusterPassword);
		config.getNetworkConfig().setAddresses(getAddresses(servers));
		config.getSerializationConfig().addSerializerConfig(getSerializerConfig());
		return config;
	}

	/**
	 * Every class implementing {@link Message} is written by the one {@link MessageSerializer}.
	 */
	private static SerializerConfig getSerializerConfig()
	{
		return new SerializerConfig().setImplementation(new MessageSerializer()).setTypeClass(Message.class);
	}

	/**
	 * A server without a port uses {@link #DEFAULT_PORT}, and no servers at all means
	 * {@link #DEFAULT_HOST}.
	 */
	private static List<String> getAddresses(Collection<? extends InetSocketAddress> servers)
	{
		List<String> addresses = new ArrayList<String>();
		if (servers != null)
			for (InetSocketAddress server : servers)
				addresses.add(server.getHostString() + ":" + (server.getPort() > 0 ? server.getPort() : DEFAULT_PORT));
		if (addresses.isEmpty())
			addresses.add(DEFAULT_HOST + ":" + DEFAULT_PORT);
		return addresses;
	}

	/**
	 * Values of a multi map whose key is the name or a name below it, e.g. the ACLs or the
	 * properties of a group and of all its sub groups.
	 * @param map The values keyed by name.
	 * @param name The name, {@link Name#ROOT} for all values.
	 * @return The values, empty if there are none.
	 */
	public static <V> List<V> getValues(MultiMap<Name, V> map, Name name)
	{
		List<V> values = new ArrayList<V>();
		for (Name key : map.keySet())
		{
			if (key.equals(name) || name.contains(key))
				values.addAll(map.get(key));
		}
		return values;
	}

	/**
	 * Values of a map found through the group tree: the value of the name itself, then the values
	 * that the type's group map lists under the name and under every group below it.
	 * @param groups The group tree, each group to its sub groups.
	 * @param typeGroups Each group to the names of its values, e.g. {@link #getJobGroupMap}.
	 * @param map The values by name, e.g. {@link #getJobMap}.
	 * @param name A name or group, {@link Name#ROOT} for all values.
	 * @return The values, empty if there are none.
	 */
	public static <V> List<V> getValues(MultiMap<Name, Name> groups, MultiMap<Name, Name> typeGroups, IMap<Name, V> map, Name name)
	{
		List<V> values = new ArrayList<V>();
		V value = map.get(name);
		if (value != null)
			values.add(value);
		addValues(groups, typeGroups, map, name, values);
		return values;
	}

	private static <V> void addValues(MultiMap<Name, Name> groups, MultiMap<Name, Name> typeGroups, IMap<Name, V> map, Name group, List<V> values)
	{
		for (Name name : typeGroups.get(group))
		{
			// A name may be removed between the two reads.
			V value = map.get(name);
			if (value != null)
				values.add(value);
		}
		for (Name child : groups.get(group))
			addValues(groups, typeGroups, map, child, values);
	}

	/**
	 * Agent host name (lower case) to the registered agent connection.
	 */
	public static IMap<String, Connection> getAgentMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(AGENTS);
	}

	/**
	 * Calendar name to calendar.
	 */
	public static IMap<Name, Calendar> getCalendarMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(CALENDARS);
	}

	/**
	 * Quartz calendar instance name to calendar instance.
	 */
	public static IMap<Name, CalendarInstance> getCalendarInstanceMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(CALENDAR_INSTANCES);
	}

	/**
	 * iCalendar URI to iCalendar data.
	 */
	public static IMap<URI, ICalendarData> getICalendarMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(ICALENDARS);
	}

	/**
	 * Job name to job.
	 */
	public static IMap<Name, Job> getJobMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(JOBS);
	}

	/**
	 * Job name to the start time of its active execution.
	 */
	public static IMap<Name, Long> getJobActiveMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(JOB_ACTIVE);
	}

	/**
	 * Job name to the host name of the agent running it.
	 */
	public static IMap<Name, String> getJobAgentMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(JOB_AGENTS);
	}

	/**
	 * Job name to its cached effective mode.
	 */
	public static IMap<Name, JobMode> getJobModeMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(JOB_MODES);
	}

	/**
	 * Job name to its current status.
	 */
	public static IMap<Name, Status> getJobStatusMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(JOB_STATUSES);
	}

	/**
	 * Licence key to licence.
	 */
	public static IMap<String, License> getLicences(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(LICENSES);
	}

	/**
	 * Licence key to the usage limit of the licence.
	 */
	public static IMap<String, Limit> getLicenseLimits(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(LICENSE_LIMITS);
	}

	/**
	 * Name to the user whose licence owns it.
	 */
	public static IMap<Name, String> getLicenseOwners(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(LICENSE_OWNERS);
	}

	/**
	 * Role name to role.
	 */
	public static IMap<String, Role> getRoleMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(ROLES);
	}

	/**
	 * Service type to the status of the service.
	 */
	public static IMap<Service.Type, ServiceStatus> getServiceStatusMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(SERVICE_STATUSES);
	}

	/**
	 * User name to user.
	 */
	public static IMap<String, User> getUserMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(USERS);
	}

	/**
	 * Home group to the name of its user.
	 */
	public static IMap<Name, String> getUserHomes(HazelcastInstance hazelcast)
	{
		return hazelcast.getMap(USER_HOMES);
	}

	/**
	 * Name to its ACLs, one for each user or role.
	 */
	public static MultiMap<Name, ACL> getACLMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(ACLS);
	}

	/**
	 * Group to the names in it that have ACLs.
	 */
	public static MultiMap<Name, Name> getACLGroupMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(ACL_GROUPS);
	}

	/**
	 * Group to the calendars in it.
	 */
	public static MultiMap<Name, Name> getCalendarGroupMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(CALENDAR_GROUPS);
	}

	/**
	 * Calendar name to the jobs that use the calendar.
	 */
	public static MultiMap<Name, Name> getCalendarJobMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(CALENDAR_JOBS);
	}

	/**
	 * The group tree: group to its sub groups, with the top groups under {@link Name#ROOT}.
	 */
	public static MultiMap<Name, Name> getGroupTreeMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(GROUPS);
	}

	/**
	 * Host name pattern to its host ACLs.
	 */
	public static MultiMap<String, HostACL> getACLHostMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(HOST_ACLS);
	}

	/**
	 * Group to the jobs in it.
	 */
	public static MultiMap<Name, Name> getJobGroupMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(JOB_GROUPS);
	}

	/**
	 * Triggering job or group to the jobs that listen for it.
	 */
	public static MultiMap<Name, Name> getJobListenerMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(JOB_LISTENERS);
	}

	/**
	 * Partition id to the jobs whose names the partition owns.
	 */
	public static MultiMap<Integer, Name> getPartitionJobMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(PARTITION_JOBS);
	}

	/**
	 * Group to its properties.
	 */
	public static MultiMap<Name, Property> getPropertyMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(PROPERTIES);
	}

	/**
	 * Group to the groups in it that have properties.
	 */
	public static MultiMap<Name, Name> getPropertyGroupMap(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(PROPERTY_GROUPS);
	}

	/**
	 * Protected type to the protected host or user names.
	 */
	public static MultiMap<Protected.Type, String> getProtectedNames(HazelcastInstance hazelcast)
	{
		return hazelcast.getMultiMap(PROTECTED_NAMES);
	}

	/**
	 * The jobs to execute on one agent.
	 * @param hazelcast The cluster.
	 * @param host The host name of the agent, as {@link com.melrelix.messaging.Connection#getClientHostName()}
	 *            gives it.
	 * @return The command queue of the agent.
	 */
	public static IQueue<JobExecute> getAgentCommandQueue(HazelcastInstance hazelcast, String host)
	{
		return hazelcast.getQueue(AGENT_COMMANDS + host);
	}

	/**
	 * The SSH command jobs, which any SSH agent may execute.
	 */
	public static IQueue<JobExecute> getAgentSshCommandQueue(HazelcastInstance hazelcast)
	{
		return hazelcast.getQueue(AGENT_SSH_COMMANDS);
	}

	/**
	 * The commands that clients send to the servers.
	 */
	public static IQueue<CommandMessage> getCommandSendQueue(HazelcastInstance hazelcast)
	{
		return hazelcast.getQueue(COMMANDS);
	}

	/**
	 * The replies to the local client, whose id is the uuid of its local endpoint.
	 * @see #getCommandReceiveQueue(HazelcastInstance, String)
	 */
	@SuppressWarnings("rawtypes")
	public static IQueue getCommandReceiveQueue(HazelcastInstance hazelcast)
	{
		return getCommandReceiveQueue(hazelcast, hazelcast.getLocalEndpoint().getUuid());
	}

	/**
	 * The replies to one client: a {@link com.melrelix.messaging.message.ResultMessage} for each
	 * command, and the {@link ConnectionRegister.Response} to its registration.
	 * @param hazelcast The cluster.
	 * @param clientId The client id, the uuid of the client's local endpoint.
	 * @return The reply queue of the client.
	 */
	@SuppressWarnings("rawtypes")
	public static IQueue getCommandReceiveQueue(HazelcastInstance hazelcast, String clientId)
	{
		return hazelcast.getQueue(COMMAND_RESULTS + clientId);
	}

	/**
	 * The registrations of new connections, answered on the
	 * {@link #getCommandReceiveQueue(HazelcastInstance, String) receive queue} of the connection id.
	 */
	public static IQueue<ConnectionRegister> getConnectionRegisterQueue(HazelcastInstance hazelcast)
	{
		return hazelcast.getQueue(CONNECTION_REGISTRATIONS);
	}

	/**
	 * The status updates of job executions, sent by agents and jobs to the servers.
	 */
	public static IQueue<Status> getJobStatusQueue(HazelcastInstance hazelcast)
	{
		return hazelcast.getQueue(JOB_STATUS_UPDATES);
	}

	/**
	 * Announcements to all clients.
	 */
	public static ITopic<Announcement> getAnnouncementTopic(HazelcastInstance hazelcast)
	{
		return hazelcast.getTopic(ANNOUNCEMENTS);
	}

	/**
	 * The names of the jobs or groups whose cached modes are out of date.
	 */
	public static ITopic<Name> getJobModeUpdateTopic(HazelcastInstance hazelcast)
	{
		return hazelcast.getTopic(JOB_MODE_UPDATES);
	}

	/**
	 * The number of jobs that the servers themselves hold, e.g. the calendar updater.
	 */
	public static IAtomicLong getServerJobs(HazelcastInstance hazelcast)
	{
		return hazelcast.getAtomicLong(SERVER_JOBS);
	}

	/**
	 * An entry listener that ignores every event, so a subclass overrides only the events it
	 * handles.
	 */
	public static abstract class AbstractEntryListener<K, V> implements EntryListener<K, V>
	{
		protected final Logger logger;

		/**
		 * @param logger The logger of the listening class.
		 */
		public AbstractEntryListener(Logger logger)
		{
			this.logger = logger;
		}

		@Override
		public void entryAdded(EntryEvent<K, V> event)
		{
			ignored(event);
		}

		@Override
		public void entryEvicted(EntryEvent<K, V> event)
		{
			ignored(event);
		}

		@Override
		public void entryRemoved(EntryEvent<K, V> event)
		{
			ignored(event);
		}

		@Override
		public void entryUpdated(EntryEvent<K, V> event)
		{
			ignored(event);
		}

		@Override
		public void mapCleared(MapEvent event)
		{
			Localise.logTrace(logger, "Ignored %1$s of %2$s", event.getEventType(), event.getName());
		}

		@Override
		public void mapEvicted(MapEvent event)
		{
			Localise.logTrace(logger, "Ignored %1$s of %2$s", event.getEventType(), event.getName());
		}

		private void ignored(EntryEvent<K, V> event)
		{
			Localise.logTrace(logger, "Ignored %1$s of %2$s in %3$s", event.getEventType(), event.getKey(), event.getName());
		}
	}
}
