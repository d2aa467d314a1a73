package com.melrelix.messaging;

/**
 * Thrown when a {@link Connection} to a cluster cannot be made or registered. The {@link Reason}
 * tells a client what to report, e.g. a bad password apart from an unreachable server.
 */
public class ConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Why the connection failed.
	 */
	public enum Reason
	{
		/** The cause is not known. */
		UNKNOWN,
		/** The cluster refused the credentials: the user name, the password or the cluster password. */
		AUTHENTICATION_ERROR,
		/** The cluster did not answer the registration in time. */
		TIMEOUT_ERROR,
		/** No server of the cluster could be reached. */
		CONNECTION_ERROR
	}

	private final Reason reason;

	/**
	 * @param reason Why the connection failed.
	 * @param message The message reported to the user.
	 */
	public ConnectionException(Reason reason, String message)
	{
		super(message);
		this.reason = reason;
	}

	/**
	 * @param reason Why the connection failed.
	 * @param message The message reported to the user.
	 * @param cause The exception that made the connection fail.
	 */
	public ConnectionException(Reason reason, String message, Throwable cause)
	{
		super(message, cause);
		this.reason = reason;
	}

	/**
	 * Get why the connection failed.
	 * @return The reason, never {@code null}.
	 */
	public Reason getReason()
	{
		return reason;
	}
}
