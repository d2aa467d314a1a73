package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionAuthenticate;
import com.melrelix.messaging.message.ConnectionRegister;
import com.melrelix.messaging.message.ConnectionUpdate;
import com.hazelcast.core.Client;
import com.hazelcast.core.ClientListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MembershipAdapter;
import com.hazelcast.core.MembershipEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Registers the connections of servers, agents and clients, and keeps them in cluster-wide maps
 * so that every member resolves a client id to its connection. One manager per Hazelcast instance
 * name.
 * <p>
 * A connection registers on the registration queue and gets its
 * {@link ConnectionRegister.Response} on the receive queue of its id. A connection whose client
 * or member leaves the cluster is removed, marked offline and announced as closed.
 * </p>
 */
public class ConnectionManager {
	static final Logger logger = LogUtils.getLogger(ConnectionManager.class);

	// Client id to the registered connection
	private static final String CONNECTIONS = "connections";

	// Opened and closed connections are announced on this topic
	private static final String CONNECTION_UPDATES = "connection.updates";

	private static Map<String, ConnectionManager> managers = new HashMap<String, ConnectionManager>();

	/**
	 * One manager per Hazelcast instance name. Synchronized because the plain HashMap is guarded
	 * only here.
	 */
	public static synchronized ConnectionManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		ConnectionManager manager = managers.get(name);

		if (manager == null) {
			manager = new ConnectionManager(hazelcast);
			managers.put(name, manager);
		}

		return manager;
	}

	/**
	 * The connection of this server itself, the author of the changes the server makes on its
	 * own. It is valid before the server has registered.
	 */
	public static Connection getConnection(HazelcastInstance hazelcast) {
		return getInstance(hazelcast).connection;
	}

	private HazelcastInstance hazelcast;
	private Connection connection;
	private IMap<String, Connection> connections;
	private IMap<String, Connection> agents;
	private IQueue<ConnectionRegister> registrations;
	private ITopic<ConnectionUpdate> updates;

	private ConnectionManager(HazelcastInstance hazelcast) {
		this.hazelcast = hazelcast;

		// Described as the ServerConnection of this member describes itself when it registers
		connection = new Connection(hazelcast.getLocalEndpoint().getUuid(), Connection.Type.SERVER,
				(String) Configs.get("MELRELIX_SERVER_USER_NAME"));
		connection.setSocketAddress(new InetSocketAddress(hazelcast.getLocalEndpoint().getSocketAddress()));
		connection.setAuthenticated(true);

		connections = hazelcast.getMap(CONNECTIONS);
		agents = Hazelcast.getAgentMap(hazelcast);
		registrations = Hazelcast.getConnectionRegisterQueue(hazelcast);
		updates = hazelcast.getTopic(CONNECTION_UPDATES);

		// A client id is the uuid of the client, and a server's is the uuid of its member.
		hazelcast.getClientService().addClientListener(new ClientListener() {
			@Override
			public void clientConnected(Client client) {
			}

			@Override
			public void clientDisconnected(Client client) {
				closed(client.getUuid());
			}
		});

		hazelcast.getCluster().addMembershipListener(new MembershipAdapter() {
			@Override
			public void memberRemoved(MembershipEvent event) {
				closed(event.getMember().getUuid());
			}
		});
	}

	/**
	 * Start serving the registrations of connections.
	 */
	public void start() {
		Thread thread = new Thread(this::run, "ConnectionManager");
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		try {
			while (true) {
				// One failed registration must not stop the others, nor a deleted queue.
				try {
					register(registrations.take());
				}
				catch (HazelcastInstanceNotActiveException e) {
					throw e;
				}
				catch (RuntimeException e) {
					Localise.logError(logger, e, "Unexpected exception registering connection - %1$s", e.getMessage());
				}
			}
		}
		catch (InterruptedException e) {
			Localise.logError(logger, "Unexpectedly interrupted - %1$s", e.getMessage());
		}
		catch (HazelcastInstanceNotActiveException e) {
			// The member has left the cluster.
			Localise.logDebug(logger, "Connection registration stopped - %1$s", e.getMessage());
		}
	}

	/**
	 * The cluster password followed by the cluster name must match the one sent. A user password
	 * is checked with the user manager. Without one, only the internal user of a server, agent or
	 * web connection is authenticated, vouched for by the cluster password.
	 */
	private void register(ConnectionRegister register) {
		Connection connection = register.getConnection();
		ConnectionRegister.Response response = new ConnectionRegister.Response();

		String clusterPassword;
		try {
			clusterPassword = Configs.getPassword(com.melrelix.messaging.Connection.CONFIG_CLUSTER_PASSWORD)
					+ Configs.get(com.melrelix.messaging.Connection.CONFIG_CLUSTER_NAME);
		}
		catch (IOException e) {
			Localise.logError(logger, "Could not get cluster password %1$s - %2$s",
					com.melrelix.messaging.Connection.CONFIG_CLUSTER_PASSWORD, e.getMessage());
			clusterPassword = null;
		}

		if (clusterPassword == null || !StringUtils.constantEquals(clusterPassword, register.getClusterPassword())) {
			Localise.logWarn(logger, "Refused connection of %1$s@%2$s - invalid cluster name or password",
					connection.getClientUserName(), connection.getClientAddress());
			response.setResult(new Result(false, 1, Localise.format("Invalid cluster name or password")));
		}
		else {
			boolean authenticated = register.isAuthenticate()
					? UserManager.getInstance(hazelcast).authenticateUser(connection.getClientUserName(), register.getPassword()) != null
					: isInternalUser(connection);

			connection.setAuthenticated(authenticated);
			connection.setConnected(true);
			connections.set(connection.getId(), connection);

			if (isAgent(connection))
				agents.set(connection.getClientHostName(), connection);

			updates.publish(new ConnectionUpdate(connection, ConnectionUpdate.Type.OPENED));
			response.setAuthenticated(authenticated);
			Localise.logDebug(logger, "Registered %1$s connection %2$s@%3$s", connection.getClientType().getLabel(),
					connection.getClientUserName(), connection.getClientAddress());
		}

		Hazelcast.getCommandReceiveQueue(hazelcast, connection.getId()).add(response);
	}

	private boolean isInternalUser(Connection connection) {
		String userName;
		switch (connection.getClientType()) {
		case SERVER:
			userName = (String) Configs.get("MELRELIX_SERVER_USER_NAME");
			break;
		case AGENT:
		case AGENT_SSH:
			userName = (String) Configs.get("MELRELIX_AGENT_USER_NAME");
			break;
		case WEB:
			userName = (String) Configs.get("MELRELIX_WEB_USER_NAME");
			break;
		default:
			return false;
		}
		return userName.equals(connection.getClientUserName());
	}

	private static boolean isAgent(Connection connection) {
		return connection.getClientType() == Connection.Type.AGENT || connection.getClientType() == Connection.Type.AGENT_SSH;
	}

	/**
	 * A client or member that left takes its connection with it. The agent of its host stays
	 * known, offline. Events of a member that is itself shutting down are ignored, since its
	 * clients only move to another member.
	 */
	private void closed(String id) {
		if (!hazelcast.getLifecycleService().isRunning())
			return;

		// Its replies go nowhere now, also those of a connection that never registered.
		Hazelcast.getCommandReceiveQueue(hazelcast, id).destroy();
		Connection connection = connections.remove(id);
		if (connection == null)
			return;

		connection.setConnected(false);

		if (isAgent(connection)) {
			Connection agent = agents.get(connection.getClientHostName());
			if (agent != null && agent.getId().equals(id))
				agents.set(connection.getClientHostName(), connection);
		}

		updates.publish(new ConnectionUpdate(connection, ConnectionUpdate.Type.CLOSED));
		Localise.logDebug(logger, "Closed %1$s connection %2$s@%3$s", connection.getClientType().getLabel(),
				connection.getClientUserName(), connection.getClientAddress());
	}

	/**
	 * Get a registered connection.
	 * @param clientId The client id, the uuid of the client's local endpoint.
	 * @return The connection, or {@code null} if it is not registered.
	 */
	public Connection get(String clientId) {
		return connections.get(clientId);
	}

	/**
	 * Authenticate the user of a connection again, e.g. to unlock a connection locked by
	 * inactivity.
	 * @param connection The registered connection.
	 * @param password The password of the connection's user.
	 * @return The reply to the client.
	 */
	public ConnectionAuthenticate.Response authenticate(Connection connection, String password) {
		if (UserManager.getInstance(hazelcast).authenticateUser(connection.getClientUserName(), password) == null)
			return new ConnectionAuthenticate.Response(new Result(false, 1, Localise.format("User name or password incorrect")));

		connection.setAuthenticated(true);
		connections.set(connection.getId(), connection);
		return new ConnectionAuthenticate.Response();
	}

	/**
	 * Get the connections of the servers, agents and clients in the cluster.
	 */
	public Collection<Connection> getActiveConnections() {
		return connections.values();
	}

	/**
	 * Get the agents, one for each host, offline if the agent has left.
	 */
	public Collection<Connection> getAgents() {
		return agents.values();
	}

	/**
	 * Get the connections of the servers in the cluster.
	 */
	public Collection<Connection> getServers() {
		List<Connection> servers = new ArrayList<Connection>();
		for (Connection connection : connections.values()) {
			if (connection.getClientType() == Connection.Type.SERVER)
				servers.add(connection);
		}
		return servers;
	}
}
