/*
 * Checks the queue, topic and service commands of the shared server through an admin connection
 * that is opened before each test and closed after it. Queues are made straight on the
 * connection's Hazelcast instance and then listed through QueueQuery, so each check reads the
 * server's own view of them. The service tests expect neither a status nor a user service to be
 * configured.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static com.melrelix.server.RunningServer.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Filter;
import com.melrelix.core.Service;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.Queue;
import com.melrelix.messaging.message.QueueCommand;
import com.melrelix.messaging.message.QueueQuery;
import com.melrelix.messaging.message.ServiceCommand;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.Topic;
import com.melrelix.messaging.message.TopicQuery;
import com.hazelcast.core.IQueue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(RunningServer.class)
class QueueTopicServiceCommandsTest {

	private CommandConnection admin;

	@BeforeEach
	void login() throws Exception {
		admin = RunningServer.admin();
	}

	@AfterEach
	void logout() {
		admin.close();
	}

	/**
	 * Names of the queues matching ^test., sorted so they compare with a fixed list whatever the
	 * listing order.
	 */
	private List<String> queues() {
		return ((QueueQuery.Response) ok(admin, new QueueQuery(Filter.getFilter("^test.")))).getQueues().stream()
			.map(Queue::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void queueCommandsFlushAndDelete() {
		IQueue<String> flushed = admin.getHazelcast().getQueue("test.flushed");
		flushed.add("a");
		flushed.add("b");
		admin.getHazelcast().getQueue("test.deleted").add("c");
		// Both queues are listed while they hold items.
		assertEquals(List.of("test.deleted", "test.flushed"), queues());

		ok(admin, new QueueCommand("test.flushed", QueueCommand.Action.FLUSH));
		ok(admin, new QueueCommand("test.deleted", QueueCommand.Action.DELETE));
		// FLUSH empties a queue but keeps it listed; DELETE removes it, so a later FLUSH on that
		// name is refused.
		assertTrue(flushed.isEmpty());
		assertEquals(List.of("test.flushed"), queues());
		assertEquals("Queue test.deleted does not exist", refused(admin, new QueueCommand("test.deleted", QueueCommand.Action.FLUSH)));
	}

	@Test
	void deletingTheRegistrationQueueLeavesLoginsWorking() throws Exception {
		// Logins must keep working once this queue is deleted; opening and closing an admin
		// connection is the whole check.
		ok(admin, new QueueCommand("connection.registrations", QueueCommand.Action.DELETE));

		RunningServer.admin().close();
	}

	@Test
	void topicQueryListsTheTopics() {
		List<String> topics = ((TopicQuery.Response) ok(admin, new TopicQuery())).getTopics().stream()
			.map(Topic::getName).collect(Collectors.toList());
		// containsAll rather than equality, since the server may hold other topics; the list is
		// the failure message.
		assertTrue(topics.containsAll(List.of("announcements", "connection.updates")), topics.toString());
	}

	@Test
	void serviceCommandsWithNoServiceConfigured() {
		// With no service configured, each type reports an empty name and zero connections, and
		// RELOAD still succeeds.
		for (Service.Type type : List.of(Service.Type.STATUS, Service.Type.USER)) {
			ServiceQuery.Response response = ok(admin, new ServiceQuery(type));
			assertTrue(StringUtils.isNullOrEmpty(response.getName()));
			assertEquals(0, response.getConnected());
			ok(admin, new ServiceCommand(type, ServiceCommand.Action.RELOAD));
		}
		// REFRESH is refused differently per type: the user type reports the missing service, the
		// status type reports the action as unsupported.
		assertEquals("No user service configured",
			refused(admin, new ServiceCommand(Service.Type.USER, ServiceCommand.Action.REFRESH)));
		assertEquals("Unsupported action - refresh",
			refused(admin, new ServiceCommand(Service.Type.STATUS, ServiceCommand.Action.REFRESH)));
	}
}
