package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Result;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.UserACLValidator;
import com.melrelix.core.user.User;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConnectionAuthenticate;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.UserRefresh;
import com.hazelcast.core.IQueue;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 *
 * <p>
 *		A command connection is used by Melrelix commands to communicate with the server cluster.
 * </p>
 *
 */
public class CommandConnection extends Connection
{
	private final static Logger logger = LogUtils.getLogger(CommandConnection.class);

	/**
	 * How long a connection may be inactive before it is closed; 0 never closes it.
	 */
	@PeriodConfig.Annotation(defaultValue = "1 hour", minValue = 0)
	public static final String CONFIG_CLOSE = "melrelix.connection.close";

	/**
	 * How long a connection may be inactive before it is locked until the user authenticates
	 * again; 0 never locks it.
	 */
	@PeriodConfig.Annotation(defaultValue = "15 minutes", minValue = 0)
	public static final String CONFIG_LOCK = "melrelix.connection.lock";

	private long lockPeriod = 0L;

	private long closePeriod = 0L;

	private long lockDelay = 0L;

	private long closeDelay = 0L;
	
	static int POLL_TIMEOUT = 10;
	
	static TimeUnit POLL_TIMEOUT_UNIT = TimeUnit.SECONDS;

	private String clientId;

	private IQueue<CommandMessage> sendQueue;

	private IQueue<ResultMessage> receiveQueue;

	private UserACLValidator aclValidator;

	private boolean locked = false;

	private static Timer idleTimer = new Timer();

	private TimerTask idleTimerTask = null;

	/**
	 * Creates a new {@link CommandConnection}.
	 * @param userName The user name for the connection.
	 * @param userPassword The password to authenticate the user.
	 * @param type The connection type.
	 * @param servers The Melrelix cluster servers to connect.
	 * @throws com.melrelix.messaging.ConnectionException Thrown if a connection to a cluster could not be made.
	 * @see com.melrelix.messaging.Connection#Connection(String, String, Connection.Type, java.util.Collection)
	 */
	public CommandConnection(String userName, String userPassword, Connection.Type type,
							 Collection<InetSocketAddress> servers) throws ConnectionException
	{
		this(userName, userPassword, type, servers, null);
	}

	/**
	 * Creates and initialises a new {@link CommandConnection}.
	 * @param userName The user name for the connection.
	 * @param userPassword The password to authenticate the user.
	 * @param type The connection type.
	 * @param servers The Melrelix cluster servers to connect.
	 * @param clientAddress The address of the client.
	 * @throws ConnectionException Thrown if the connection was invalid.
	 */
	@SuppressWarnings("unchecked")
	public CommandConnection(String userName, String userPassword, Connection.Type type,
							 Collection<InetSocketAddress> servers, InetSocketAddress clientAddress)
																					throws ConnectionException
	{
		super(userName, userPassword, type, servers, clientAddress);
		this.clientId = hazelcast.getLocalEndpoint().getUuid();
		this.sendQueue = Hazelcast.getCommandSendQueue(hazelcast);
		this.receiveQueue = Hazelcast.getCommandReceiveQueue(hazelcast);
		// getUser() runs while aclValidator is still null, so it queries the cluster through
		// sendReceive. Both delays are still zero here, so no idle timer starts.
		this.aclValidator =  UserACLValidator.getInstance(hazelcast, getUser());
		// Each setter resets the timer. After both calls the timer reflects both periods.
		setInactiveClosePeriod(((Period)Configs.get("melrelix.connection.close")).getMilliseconds());
		setInactiveLockPeriod(((Period)Configs.get("melrelix.connection.lock")).getMilliseconds());
		Localise.logInfo(logger, "Connected to %1$s cluster", getClusterName());
	}

	/**
	 * Closes connection and releases resource.
	 */
	@Override
	public void close()
	{
		// Set first so that sendReceive rejects new requests while the connection is closing.
		locked = true;
		cancelIdleTimer();
		if (connectionListener != null)
			connectionListener.closed(null);
		// The receive queue is destroyed only while connected. It is then nulled so a second close
		// skips this step.
		if (isConnected() && receiveQueue != null)
		{
			receiveQueue.destroy();
			receiveQueue = null;
		}
		super.close();
	}

	/**
	 * Get the inactivity lock period in milliseconds.
	 * @return The inactive lock period in milliseconds.
	 */
	public long getInactiveLockPeriod()
	{
		return lockPeriod;
	}

	/**
	 * Set the inactive lock period in milliseconds.
	 * @param milliseconds The inactive lock period in milliseconds.
	 */
	public void setInactiveLockPeriod(long milliseconds)
	{
		lockPeriod = milliseconds;
		setInactiveDelays();
		resetIdleTimer();
	}

	/**
	 * Get the inactivity close period in milliseconds.
	 * @return The inactive close period in milliseconds.
	 */
	public long getInactiveClosePeriod()
	{
		return closePeriod;
	}

	/**
	 * Set the inactive close period in milliseconds.
	 * @param milliseconds The inactive close period in milliseconds.
	 */
	public void setInactiveClosePeriod(long milliseconds)
	{
		closePeriod = milliseconds;
		setInactiveDelays();
		resetIdleTimer();
	}

	/**
	 * Derives the timer delays from the two periods. The close delay counts from the moment of
	 * locking, so closing still happens closePeriod after the last activity. Example: lock 5 min
	 * and close 15 min give lockDelay 5 min and closeDelay 10 min. A period of zero or less
	 * disables that step.
	 */
	private void setInactiveDelays()
	{
		// If both periods are set
		if (lockPeriod > 0 && closePeriod > 0)
		{
			// If the lock period is less than the close period
			if (lockPeriod < closePeriod)
			{
				lockDelay = lockPeriod;
				closeDelay = closePeriod - lockPeriod;
			}
			else
			{
				// When locking would come at or after closing, no lock step is scheduled and only
				// the close runs.
				lockDelay = 0;
				closeDelay = closePeriod;
			}
		}
		else
		{
			lockDelay = lockPeriod > 0 ? lockPeriod : 0;
			closeDelay = closePeriod > 0 ? closePeriod : 0;
		}
	}

	/**
	 * Is the connection locked.
	 * @return {@code true} if the connection is locked.
	 */
	public boolean isLocked()
	{
		return locked;
	}

	/**
	 * Authenticate a connection.
	 * @param password The password that authenticates the user.
	 * @return {@code true} if authentication was successful.
	 */
	public synchronized boolean authenticate(String password)
	{
		// Drops stale replies so the next polled message answers this request. This call bypasses
		// the lock check, which is what lets a locked connection be unlocked. A closed connection
		// has no receive queue and stays closed.
		if (receiveQueue == null)
			return false;
		receiveQueue.clear();
		ResultMessage result = send(new ConnectionAuthenticate(password)).receive();
		if (!result.getResult().wasSuccess())
			return false;
		locked = false;
		resetIdleTimer();
		return true;
	}

	/**
	 * Reset the inactivity timer.
	 * @return {@code true} if the lock timer was reset. Returns {@code false} if the connection is already locked.
	 */
	public boolean heartbeat()
	{
		// A locked connection stays locked. Only authenticate clears the lock.
		if (!locked)
			resetIdleTimer();
		return !locked;
	}

	/**
	 * Refresh the user details stored in the cluster.
	 * @return The refreshed user or {@code null} if it could not be refreshed.
	 */
	public User refreshUser()
	{
		ResultMessage response = sendReceive(new UserRefresh());
		if (!response.getResult().wasSuccess())
		{
			logger.error(response.getResult().getMessage());
			return null;
		}
		User user = ((UserRefresh.Response)response).getUser();
		if (aclValidator != null)
			aclValidator.refreshUser(user);
		return user;
	}

	/**
	 * Get the connected user from the cluster.
	 * @return The user or {@code null} if the user could not be obtained from the cluster.
	 */
	public User getUser()
	{
		if (aclValidator != null)
			return aclValidator.getUser();
		ResultMessage response = sendReceive(new UserQuery(getUserName()));
		if (!response.getResult().wasSuccess())
		{
			logger.error(response.getResult().getMessage());
			return null;
		}
		return ((UserQuery.Response)response).getUser();
	}

	private CommandConnection send(CommandMessage message)
	{
		message.setClientId(clientId);
		sendQueue.add(message);
		return this;
	}

	private ResultMessage receive()
	{
		ResultMessage response;
		try
		{
			// Waits at most POLL_TIMEOUT POLL_TIMEOUT_UNIT (10 seconds). A null result means the
			// wait timed out.
			response = receiveQueue.poll(POLL_TIMEOUT, POLL_TIMEOUT_UNIT);
		}
		catch (InterruptedException e)
		{
			String msg = Localise.format("Unexpectedly interrupted");
			logger.warn(msg);
			response = new Result(false, msg);
		}
		catch (Exception e)
		{
			response = new Result(e);
		}

		if (response == null)
			response = new Result(false, Localise.format("Timed out waiting for message"));

		return response;
	}

	/**
	 * Send a {@link CommandMessage} and wait for a response.
	 * @param message The message to send to the server.
	 * @return The message response from the server or a {@link Result#wasSuccess() failure} message if an error occurred.
	 */
	public ResultMessage sendReceive(CommandMessage message)
	{
		return sendReceive(message, false);
	}

	/**
	 * Send a {@link CommandMessage} and wait for a response.
	 * @param message The message to send to the server.
	 * @param ignoreLock If {@code true} the message is sent even if the connection is locked.
	 * @return The message response from the server or a {@link Result#wasSuccess() failure} message if an error occurred.
	 */
	public synchronized ResultMessage sendReceive(CommandMessage message, boolean ignoreLock)
	{
		if (logger.isDebugEnabled())
			Localise.logDebug(logger, "Sending %s", message.getClass().getName());

		ResultMessage result;
		if (receiveQueue != null)
			receiveQueue.clear();

		if (ignoreLock)
			result = send(message).receive();
		else
		{
			if (locked)
			{
				if (isConnected())
					return new Result(false, Localise.format("Connection locked due to inactivity"));
				else
					return new Result(false, Localise.format("Connection closed due to inactivity"));
			}
			// The timer is stopped while waiting for the reply, so a slow response cannot lock or
			// close the connection mid-request. The timer restarts once the reply arrives.
			// Requests sent with ignoreLock leave the timer untouched.
			cancelIdleTimer();
			result = send(message).receive();
			startIdleTimer();
		}

		if (logger.isDebugEnabled())
			Localise.logDebug(logger, "Received %1$s", result.getClass().getName());

		return result;
	}

	/**
	 * Does the user have any ACLs on the specified named Melrelix object.
	 * @param name The name of a Melrelix object.
	 * @return {@code true} if the user has any permissions on the name.
	 */
	public boolean hasACL(Name name)
	{
		return aclValidator.hasACLs(name);
	}

	/**
	 * Is a user permitted to use the specified permission on the specified named Melrelix object.
	 * @param name The name of a Melrelix object.
	 * @param permission The permission that is to be or has been executed.
	 * @return {@code true} if permission is allowed; otherwise {@code false}.
	 */
	public boolean hasPermission(Name name, ACL.Permission permission)
	{
		return aclValidator.hasPermission(name, permission);
	}

	/**
	 * Is a user permitted to use all of the specified permissions on the specified named Melrelix object.
	 * @param name The name of a Melrelix object.
	 * @param permissions The permission that is to be or has been executed.
	 * @return {@code true} if permission is allowed; otherwise {@code false}.
	 */
	public boolean hasPermission(Name name, ACL.Permission... permissions)
	{
		return aclValidator.hasPermission(name, permissions);
	}

	/**
	 * Does the user have administrator permissions for everything.
	 * @return {@code true} if the user has permissions for everything.
	 */
	public boolean isAdmin()
	{
		return aclValidator.isAdmin();
	}

	/**
	 * Is this connection using a personal user account or one of the administration users.
	 * @return {@code true} if this connection is using one of the administration permissions.
	 */
	public boolean isAdminUser()
	{
		return aclValidator.isAdminUser();
	}

	/**
	 * Get the ACL validator.
	 * @return An ACLValidator is used to check permissions on Melrelix named objects.
	 */
	public UserACLValidator getACLValidator()
	{
		return aclValidator;
	}

	private void startIdleTimer()
	{
		// The lock task comes first if enabled. It then schedules the close task itself.
		if (lockDelay > 0)
			startIdleTimer(new LockTask(), lockDelay);
		else if (closeDelay > 0)
			startIdleTimer(new CloseTask(), closeDelay);
	}

	/**
	 * Any previously scheduled task is replaced. idleTimerTask is recorded only after scheduling
	 * succeeds.
	 */
	private void startIdleTimer(TimerTask task, long delay)
	{
		cancelIdleTimer();

		try
		{
			idleTimer.schedule(task, delay);
		}
		catch (IllegalStateException ex)
		{
			Localise.logWarn(logger, "Timer canceled, recreating");
			idleTimer = new Timer();
			idleTimer.schedule(task, delay);
		}

		idleTimerTask = task;
	}

	private void cancelIdleTimer()
	{
		if (idleTimerTask != null)
		{
			idleTimerTask.cancel();
			idleTimerTask = null;
		}
	}

	private void resetIdleTimer()
	{
		cancelIdleTimer();
		startIdleTimer();
	}

	private class LockTask extends TimerTask
	{
		@Override
		public void run()
		{
			locked = true;
			if (connectionListener != null)
				connectionListener.locked(Localise.format("Locked due to inactivity."));
			// Schedules the close for the remaining closeDelay, not the full close period.
			if (closeDelay > 0)
				startIdleTimer(new CloseTask(), closeDelay);
		}
	}

	private class CloseTask extends TimerTask
	{
		@Override
		public void run()
		{
			// The listener is cleared before close(), so close() does not report closed(null). The
			// listener then hears the inactivity reason exactly once.
			ConnectionListener listener = connectionListener;
			connectionListener = null;
			close();
			if (listener != null)
				listener.closed(Localise.format("Closed due to inactivity."));
		}
	}

	/**
	 * Shutdown all the close timers.
	 */
	public static void shutdown()
	{
		// Cancels pending lock and close tasks for every connection. A later schedule creates a
		// new timer.
		idleTimer.cancel();
	}
}
