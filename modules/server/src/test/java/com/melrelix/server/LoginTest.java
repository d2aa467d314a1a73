/*
 * Checks logging in to the shared server over command connections. A wrong password is refused and
 * the refused client's reply queue goes away. A closed connection refuses requests and
 * re-authentication. A connection locked by inactivity is unlocked only by the right password.
 * Each test opens its own admin connection and closes it in finally wherever it keeps using it.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Filter;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.QueueQuery;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunningServer.class)
class LoginTest {

	/**
	 * Counts the queues matching the ^command.results. filter, taken as the number of reply queues
	 * the server holds.
	 */
	private static long replyQueues(CommandConnection admin) {
		QueueQuery.Response queues = ok(admin, new QueueQuery(Filter.getFilter("^command.results.")));
		return queues.getQueues().size();
	}

	@Test
	void adminLogsInAndAWrongPasswordIsRefused() throws Exception {
		CommandConnection admin = RunningServer.admin();
		try {
			assertTrue(admin.isAdminUser());
			long queues = replyQueues(admin);

			ConnectionException e = assertThrows(ConnectionException.class, () -> RunningServer.connect("admin", "wrong"));
			assertEquals("User name or password incorrect", e.getMessage());
			// The refused client's reply queue goes with it
			long deadline = System.currentTimeMillis() + 10000;
			// Polls every 100 ms until the count is back to the one taken before the refused
			// login, failing once 10 seconds have passed.
			while (replyQueues(admin) != queues) {
				assertTrue(System.currentTimeMillis() < deadline, "reply queue left behind");
				Thread.sleep(100);
			}
		}
		finally {
			admin.close();
		}
	}

	@Test
	void aClosedConnectionRefusesRequestsAndUnlocking() throws Exception {
		CommandConnection admin = RunningServer.admin();
		admin.close();
		// After close, a request still returns a result carrying this message instead of throwing.
		assertEquals("Connection closed due to inactivity", admin.sendReceive(new DateQuery()).getResult().getMessage());
		// authenticate returns false on a closed connection even with the right password.
		assertFalse(admin.authenticate(RunningServer.getAdminPassword()));
	}

	@Test
	void connectionAuthenticateUnlocksALockedConnection() throws Exception {
		CommandConnection admin = RunningServer.admin();
		try {
			// With a 100 ms lock period, the 500 ms sleep after a successful request leaves the
			// connection locked, so the next request fails.
			admin.setInactiveLockPeriod(100);
			ok(admin, new DateQuery());
			Thread.sleep(500);
			assertTrue(admin.isLocked());
			assertFalse(admin.sendReceive(new DateQuery()).getResult().wasSuccess());

			// A wrong password leaves the lock in place; only the admin password clears it, after
			// which requests succeed again.
			assertFalse(admin.authenticate("wrong"));
			assertTrue(admin.isLocked());
			assertTrue(admin.authenticate(RunningServer.getAdminPassword()));
			ok(admin, new DateQuery());
		}
		finally {
			admin.close();
		}
	}
}
