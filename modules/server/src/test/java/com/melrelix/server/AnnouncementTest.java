/*
 * Checks that an announcement sent by one client reaches another client through the cluster's
 * announcement topic. The listener subscribes before the command is sent, and its callback puts
 * each message on a queue. The test thread then waits on that queue up to ten seconds and checks
 * the text, level and sender name.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.AnnouncementCommand;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunningServer.class)
class AnnouncementTest {

	@Test
	void announcementCommandIsHeardByAnotherClient() throws Exception {
		CommandConnection admin = RunningServer.admin();
		CommandConnection listener = RunningServer.admin();
		try {
			BlockingQueue<Announcement> heard = new LinkedBlockingQueue<>();
			// Registered before the command is sent, so the announcement cannot be published
			// before anyone listens.
			Hazelcast.getAnnouncementTopic(listener.getHazelcast()).addMessageListener(m -> heard.add(m.getMessageObject()));

			ok(admin, new AnnouncementCommand("maintenance at noon", Announcement.Level.WARN));

			// poll returns null if nothing arrives within ten seconds, which assertNotNull turns
			// into a failure.
			Announcement announcement = heard.poll(10, TimeUnit.SECONDS);
			assertNotNull(announcement);
			assertEquals("maintenance at noon", announcement.getMessage());
			// The sender is recorded as the logged-in administrator, not taken from the command
			// itself.
			assertEquals("admin", announcement.getUserName());
			assertEquals(Announcement.Level.WARN, announcement.getLevel());
		}
		finally {
			admin.close();
			listener.close();
		}
	}
}
