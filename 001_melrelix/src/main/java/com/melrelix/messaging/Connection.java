package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.message.ConnectionRegister;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.impl.clientside.HazelcastClientProxy;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.LifecycleEvent;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 *
 * <p>
 *		A connection to a Melrelix cluster. A {@link Type#SERVER server} connection is a member of
 *		the cluster, a lite member until the server promotes it. Every other connection is a client
 *		of the cluster, which registers with the servers before its constructor returns.
 * </p>
 * <p>
 *		The cluster is named by the config {@value #CONFIG_CLUSTER_NAME}. Members and clients only
 *		join a cluster of that name and password ({@value #CONFIG_CLUSTER_PASSWORD}).
 * </p>
 *
 */
public abstract class Connection
{
	private final static Logger logger = LogUtils.getLogger(Connection.class);

	/**
	 * The name of the cluster to join.
	 */
	@StringConfig.Annotation(defaultValue = "melrelix", startup = true)
	public static final String CONFIG_CLUSTER_NAME = "MELRELIX_CLUSTER_NAME";

	/**
	 * The password of the cluster. It is also sent, followed by the cluster name, with every
	 * registration.
	 */
	@StringConfig.Annotation(secret = true, startup = true)
	public static final String CONFIG_CLUSTER_PASSWORD = "MELRELIX_CLUSTER_PASSWORD";

	static
	{
		Configs.addConfigs(Connection.class);
	}

	/**
	 * How long a registration waits for the reply of the servers.
	 */
	static int REGISTER_TIMEOUT = 10;

	static TimeUnit REGISTER_TIMEOUT_UNIT = TimeUnit.SECONDS;

	/**
	 * The kind of program that connects.
	 */
	public enum Type
	{
		AGENT,
		AGENT_SSH,
		COMMAND,
		SERVER,
		WEB
	}

	/**
	 * Told about changes of the state of a connection.
	 */
	public interface ConnectionListener
	{
		/**
		 * The connection to the cluster is back after it was lost, and is registered again.
		 * @param reason What happened.
		 */
		public void connected(String reason);

		/**
		 * The connection to the cluster is lost. A client keeps trying to reconnect.
		 * @param reason What happened.
		 */
		public void disconnected(String reason);

		/**
		 * The connection is closed and cannot be used again.
		 * @param reason What happened, or {@code null} when the connection was closed on purpose.
		 */
		public void closed(String reason);

		/**
		 * The connection is locked until the user authenticates again.
		 * @param reason What happened.
		 */
		public void locked(String reason);
	}

	/**
	 * The member or client instance of this connection.
	 */
	protected HazelcastInstance hazelcast;

	/**
	 * Told about changes of the state of this connection, may be {@code null}.
	 */
	protected ConnectionListener connectionListener = null;

	private final String userName;

	/**
	 * Kept to register again after a client reconnects.
	 */
	private final String password;

	private final com.melrelix.messaging.message.Connection connection;

	private volatile boolean connected = false;

	private volatile boolean closing = false;

	/**
	 * Connect to a cluster.
	 * @param userName The user name for the connection.
	 * @param password The password to authenticate the user, or {@code null} for the internal
	 *            users of servers and the web server, which the cluster password vouches for.
	 * @param type The connection type.
	 * @param servers The servers of the cluster, or {@code null} for the default server.
	 * @throws ConnectionException Thrown if a connection to a cluster could not be made.
	 */
	protected Connection(String userName, String password, Type type,
						 Collection<InetSocketAddress> servers) throws ConnectionException
	{
		this(userName, password, type, servers, null);
	}

	/**
	 * Connect to a cluster.
	 * @param userName The user name for the connection.
	 * @param password The password to authenticate the user, or {@code null} for the internal
	 *            users of servers and the web server, which the cluster password vouches for.
	 * @param type The connection type.
	 * @param servers The servers of the cluster, or {@code null} for the default server.
	 * @param clientAddress The address of the user's client, e.g. a web browser, or {@code null}
	 *            for the local address of this connection.
	 * @throws ConnectionException Thrown if a connection to a cluster could not be made.
	 */
	protected Connection(String userName, String password, Type type,
						 Collection<InetSocketAddress> servers, InetSocketAddress clientAddress)
																				throws ConnectionException
	{
		this.userName = userName;
		this.password = password;
		String clusterName = Configs.get(CONFIG_CLUSTER_NAME);
		String clusterPassword = getClusterPassword();

		try
		{
			if (type == Type.SERVER)
				hazelcast = com.hazelcast.core.Hazelcast.newHazelcastInstance(
						Hazelcast.getConfig(clusterName, clusterPassword, servers));
			else
			{
				ClientConfig config = Hazelcast.getClientConfig(clusterName, clusterPassword, servers);
				// Agents wait for their servers for ever: a lost agent connection reconnects when
				// a server is back.
				if (type == Type.AGENT || type == Type.AGENT_SSH)
					config.getNetworkConfig().setConnectionAttemptLimit(0);
				hazelcast = HazelcastClient.newHazelcastClient(config);
			}
		}
		catch (RuntimeException e)
		{
			// Hazelcast checks only the cluster name. The servers check the cluster password when
			// the connection registers.
			throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR,
				Localise.format("Could not connect to cluster %1$s - %2$s", clusterName, e.getMessage()), e);
		}
		connected = true;

		connection = new com.melrelix.messaging.message.Connection(hazelcast.getLocalEndpoint().getUuid(),
				com.melrelix.messaging.message.Connection.Type.valueOf(type.name()), userName);
		connection.setSocketAddress(clientAddress != null ? clientAddress
				: new InetSocketAddress(hazelcast.getLocalEndpoint().getSocketAddress()));
		hazelcast.getLifecycleService().addLifecycleListener(this::stateChanged);

		// A server registers itself once its connection manager has started.
		if (type != Type.SERVER)
		{
			try
			{
				register(password);
			}
			catch (ConnectionException | RuntimeException e)
			{
				closing = true;
				connected = false;
				hazelcast.shutdown();
				throw e;
			}
		}
	}

	/**
	 * The cluster password as ConnectionRegister reads it, so both agree.
	 */
	private static String getClusterPassword()
	{
		try
		{
			return Configs.getPassword(CONFIG_CLUSTER_PASSWORD);
		}
		catch (IOException e)
		{
			Localise.logFatal(logger, "Could not get cluster password %1$s using default - %2$s", CONFIG_CLUSTER_PASSWORD, e.getMessage());
			return (String)Configs.getDefault(CONFIG_CLUSTER_PASSWORD);
		}
	}

	/**
	 * Register this connection with the servers of the cluster. The servers answer on the receive
	 * queue of the connection id.
	 * @param password The password that authenticates the user, or {@code null} to register
	 *            without a user password.
	 * @throws ConnectionException Thrown if the servers refused the registration or the password,
	 *             or did not answer in time.
	 */
	public synchronized void register(String password) throws ConnectionException
	{
		@SuppressWarnings("unchecked")
		IQueue<Object> receiveQueue = Hazelcast.getCommandReceiveQueue(hazelcast, connection.getId());
		Hazelcast.getConnectionRegisterQueue(hazelcast).add(password != null
				? new ConnectionRegister(connection, password)
				: new ConnectionRegister(connection, false));

		// Other replies still on the queue, e.g. to a command sent before a reconnection, are
		// dropped.
		long deadline = System.nanoTime() + REGISTER_TIMEOUT_UNIT.toNanos(REGISTER_TIMEOUT);
		Object reply;
		try
		{
			do
				reply = receiveQueue.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
			while (reply != null && !(reply instanceof ConnectionRegister.Response));
		}
		catch (InterruptedException e)
		{
			throw new ConnectionException(ConnectionException.Reason.UNKNOWN, Localise.format("Unexpectedly interrupted"), e);
		}

		if (reply == null)
			throw new ConnectionException(ConnectionException.Reason.TIMEOUT_ERROR,
				Localise.format("Timed out registering with cluster %s", getClusterName()));

		ConnectionRegister.Response response = (ConnectionRegister.Response)reply;
		if (!response.getResult().wasSuccess())
			throw new ConnectionException(ConnectionException.Reason.AUTHENTICATION_ERROR, response.getResult().getMessage());
		if (password != null && !response.isAuthenticated())
			throw new ConnectionException(ConnectionException.Reason.AUTHENTICATION_ERROR,
				Localise.format("User name or password incorrect"));
		connection.setAuthenticated(response.isAuthenticated());
	}

	/**
	 * A client that reconnects registers again, on a thread of its own because the registration
	 * waits for the servers; a failed registration shuts the client down. A shutdown that was not
	 * asked for by {@link #close()} closes the connection.
	 */
	private void stateChanged(LifecycleEvent event)
	{
		switch (event.getState())
		{
		case CLIENT_CONNECTED:
			// The client delivers its events later, on a thread of its own: the first connection,
			// which the constructor registered, may be told here too.
			if (connected)
				break;
			connected = true;
			new Thread(() -> {
				try
				{
					register(password);
				}
				catch (ConnectionException e)
				{
					Localise.logError(logger, "Could not register again with cluster - %s", e.getMessage());
					hazelcast.shutdown();
					return;
				}
				ConnectionListener listener = connectionListener;
				if (listener != null)
					listener.connected(Localise.format("Reconnected to %s cluster", getClusterName()));
			}, "connection-register").start();
			break;
		case CLIENT_DISCONNECTED:
			connected = false;
			if (!closing)
			{
				Localise.logWarn(logger, "Disconnected from %s cluster", getClusterName());
				ConnectionListener listener = connectionListener;
				if (listener != null)
					listener.disconnected(Localise.format("Disconnected from cluster"));
			}
			break;
		case SHUTTING_DOWN:
			connected = false;
			if (!closing)
			{
				closing = true;
				ConnectionListener listener = connectionListener;
				if (listener != null)
					listener.closed(Localise.format("Connection to cluster shut down"));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Get the member or client instance of this connection.
	 * @return The Hazelcast instance.
	 */
	public HazelcastInstance getHazelcast()
	{
		return hazelcast;
	}

	/**
	 * Get the name of the connected cluster.
	 * @return The cluster name.
	 */
	public String getClusterName()
	{
		return getClusterName(hazelcast);
	}

	/**
	 * Get the name of the cluster of a member or client instance.
	 * @param hazelcast The Hazelcast instance.
	 * @return The cluster name.
	 */
	public static String getClusterName(HazelcastInstance hazelcast)
	{
		// A client cannot read the member configuration.
		if (hazelcast instanceof HazelcastClientProxy)
			return ((HazelcastClientProxy)hazelcast).getClientConfig().getGroupConfig().getName();
		return hazelcast.getConfig().getGroupConfig().getName();
	}

	/**
	 * Get the user name of this connection.
	 * @return The user name.
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Get the host name that identifies this connection's host, the config
	 * {@code MELRELIX_HOST_NAME} in lower case. An agent takes its commands from the queue of
	 * this name.
	 * @return The host name.
	 */
	public String getClientHostName()
	{
		return connection.getClientHostName();
	}

	/**
	 * Get the record of this connection that the servers keep.
	 * @return The connection record.
	 */
	public com.melrelix.messaging.message.Connection getConnection()
	{
		return connection;
	}

	/**
	 * Is the connection to the cluster up.
	 * @return {@code true} if connected.
	 */
	public boolean isConnected()
	{
		return connected && hazelcast.getLifecycleService().isRunning();
	}

	/**
	 * Is the connection closing or closed, so that a lost connection will not come back.
	 * @return {@code true} if closing.
	 */
	public boolean isClosing()
	{
		return closing;
	}

	/**
	 * Close the connection and leave the cluster.
	 */
	public void close()
	{
		if (closing)
			return;
		closing = true;
		connected = false;
		hazelcast.shutdown();
		ConnectionListener listener = connectionListener;
		if (listener != null)
			listener.closed(null);
	}

	/**
	 * Set the listener told about changes of the state of this connection.
	 * @param listener The listener, or {@code null} for none.
	 */
	public void setConnectionListener(ConnectionListener listener)
	{
		connectionListener = listener;
	}
}
