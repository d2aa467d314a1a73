package com.melrelix.messaging;

import com.melrelix.core.Name;

/**
 * The contract between the persistent store of a server and the parts it feeds: the store calls
 * each {@link Listener} with every message it loads, and reports failures as a
 * {@link PersistException}.
 */
public final class Persist
{
	private Persist()
	{
	}

	/**
	 * Receives the messages loaded from the store, e.g. jobs, users and roles when a server starts.
	 */
	public interface Listener
	{
		/**
		 * A message has been loaded from the store.
		 * @param name The name under which the message was persisted.
		 * @param message The loaded message.
		 */
		public void messageLoaded(Name name, Message<?> message);
	}

	/**
	 * A message could not be read from or written to the store.
	 */
	public static class PersistException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public PersistException(String message)
		{
			super(message);
		}

		public PersistException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * A change id does not name a commit of the store.
	 */
	public static class PersistUnknownCommitException extends PersistException
	{
		private static final long serialVersionUID = 1L;

		public PersistUnknownCommitException(String message)
		{
			super(message);
		}
	}
}
