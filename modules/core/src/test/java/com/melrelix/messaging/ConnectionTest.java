/*
 * Runs connections against a real embedded Hazelcast cluster whose name is made unique with a
 * random UUID. configure stores the cluster name and passwords in Configs once for the class. Each
 * test starts a ServerConnection through startServer and points agent or web clients at its
 * member's address. answerRegistration plays the server side for exactly one register request, and
 * listen turns listener callbacks into a queue the tests can wait on. shutDown stops all clients
 * and the server after every test.
 */
package com.melrelix.messaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.core.HazelcastInstance;
import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.message.ConnectionRegister;

import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Members and clients of an embedded cluster on 127.0.0.1, of a cluster name of their own.
 */
@Timeout(value = 30, unit = TimeUnit.SECONDS)
class ConnectionTest
{
	private static final String CLUSTER = "msgtests-" + UUID.randomUUID();

	private static final String PASSWORD = "cluster-secret";

	private ServerConnection server;

	@BeforeAll
	static void configure()
	{
		Configs.set(Connection.CONFIG_CLUSTER_NAME, CLUSTER);
		Configs.set(Connection.CONFIG_CLUSTER_PASSWORD, PASSWORD);
		// Read once when the agent and web connection classes load.
		Configs.set(AgentConnection.CONFIG_USER_PASSWORD, "agent-secret");
		Configs.set(WebConnection.CONFIG_USER_PASSWORD, "web-secret");
	}

	@AfterAll
	static void unconfigure()
	{
		Configs.unset(Connection.CONFIG_CLUSTER_NAME);
		Configs.unset(Connection.CONFIG_CLUSTER_PASSWORD);
	}

	@AfterEach
	void shutDown()
	{
		// shutdownAll also stops the bare client made in the status queue test, which no
		// connection owns.
		HazelcastClient.shutdownAll();
		if (server != null)
			server.close();
	}

	@Test
	void serverAndClientExchangeAStatusThroughTheJobStatusQueue() throws Exception
	{
		startServer();
		HazelcastInstance client = HazelcastClient.newHazelcastClient(Hazelcast.getClientConfig(CLUSTER, PASSWORD, serverAddress()));
		Status sent = new Status(new Name("/group/job"), Status.State.STOPPED, Status.Result.FAILED, 3, "exit 3");

		Hazelcast.getJobStatusQueue(client).add(sent);
		// Polls the member's side of the same distributed queue, waiting up to ten seconds, and
		// null means the status never arrived.
		Status received = Hazelcast.getJobStatusQueue(server.getHazelcast()).poll(10, TimeUnit.SECONDS);

		assertNotNull(received);
		// Comparing proto bytes checks every serialized field of the status at once.
		assertArrayEquals(sent.toProto().build().toByteArray(), received.toProto().build().toByteArray());
	}

	@Test
	void clientWhoseRegistrationIsNotAnsweredTimesOutAndLeavesTheCluster() throws Exception
	{
		startServer();
		// REGISTER_TIMEOUT is a static shared by all connections, so it is lowered for this test
		// only and restored in finally even if an assertion fails. No answering thread runs, so
		// the register request goes unanswered.
		int timeout = Connection.REGISTER_TIMEOUT;
		Connection.REGISTER_TIMEOUT = 1;
		try
		{
			ConnectionException e = assertThrows(ConnectionException.class, () -> new WebConnection(serverAddress()));
			assertEquals(ConnectionException.Reason.TIMEOUT_ERROR, e.getReason());
			// After the timeout, the connection must have shut its Hazelcast client down, leaving
			// none registered.
			assertTrue(HazelcastClient.getAllHazelcastClients().isEmpty());
		}
		finally
		{
			Connection.REGISTER_TIMEOUT = timeout;
		}
	}

	@Test
	void clientThatReachesNoServerFailsWithAConnectionError() throws Exception
	{
		// freePort returns a port whose socket has just closed, so the connection attempt finds no
		// server.
		ConnectionException e = assertThrows(ConnectionException.class,
			() -> new WebConnection(List.of(new InetSocketAddress("127.0.0.1", freePort()))));
		assertEquals(ConnectionException.Reason.CONNECTION_ERROR, e.getReason());
	}

	@Test
	void closingTwiceIsHarmlessAndReportedOnceAsClosedOnPurpose() throws Exception
	{
		startServer();
		// Each connection sends one registration, so one answering thread is started before each
		// constructor; without it the constructor times out, as in the test above.
		answerRegistration();
		AgentConnection agent = new AgentConnection(serverAddress(), false);
		BlockingQueue<String> heard = listen(agent);

		agent.close();
		agent.close();
		server.close();
		server.close();

		assertTrue(agent.isClosing());
		assertFalse(agent.isConnected());
		assertFalse(server.isConnected());
		assertFalse(server.getHazelcast().getLifecycleService().isRunning());
		// Although close ran twice, only one event arrives, and it is closed rather than
		// disconnected.
		assertEquals(List.of("closed"), List.copyOf(heard));
	}

	@Test
	void lostServerClosesAWebClientWhileAnAgentKeepsWaiting() throws Exception
	{
		startServer();
		answerRegistration();
		AgentConnection agent = new AgentConnection(serverAddress(), false);
		answerRegistration();
		WebConnection web = new WebConnection(serverAddress());
		BlockingQueue<String> agentHeard = listen(agent);
		BlockingQueue<String> webHeard = listen(web);

		server.close();

		// Closing the server drops both clients, and each first reports disconnected.
		assertEquals("disconnected", agentHeard.poll(10, TimeUnit.SECONDS));
		assertEquals("disconnected", webHeard.poll(10, TimeUnit.SECONDS));
		// The web client gives up after its connection attempts; the agent retries for ever.
		assertEquals("closed", webHeard.poll(20, TimeUnit.SECONDS));
		assertTrue(web.isClosing());
		assertFalse(agent.isClosing());
		// The agent, still retrying, has reported nothing after disconnected.
		assertEquals(List.of(), List.copyOf(agentHeard));
		agent.close();
	}

	private void startServer() throws Exception
	{
		// Nothing listens on the port joined, so the member starts the cluster; the server
		// promotes its first member so that it holds the queues.
		server = new ServerConnection(List.of(new InetSocketAddress("127.0.0.1", freePort())));
		server.getHazelcast().getCluster().promoteLocalLiteMember();
	}

	private List<InetSocketAddress> serverAddress()
	{
		// Clients are pointed at the address the member actually bound, read from its local
		// member.
		return List.of(new InetSocketAddress(server.getHazelcast().getCluster().getLocalMember().getSocketAddress()));
	}

	/**
	 * Accepts the next registration as the servers' connection manager does.
	 */
	private void answerRegistration()
	{
		HazelcastInstance hazelcast = server.getHazelcast();
		new Thread(() -> {
			try
			{
				// The response goes to the command queue keyed by the id of the connection that
				// registered.
				ConnectionRegister register = Hazelcast.getConnectionRegisterQueue(hazelcast).poll(10, TimeUnit.SECONDS);
				Hazelcast.getCommandReceiveQueue(hazelcast, register.getConnection().getId()).add(new ConnectionRegister.Response(new Result(), true));
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so the thread ends in an interrupted state.
				Thread.currentThread().interrupt();
			}
		}).start();
	}

	private static BlockingQueue<String> listen(Connection connection)
	{
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		connection.setConnectionListener(new Connection.ConnectionListener()
		{
			public void connected(String reason) { heard.add("connected"); }
			public void disconnected(String reason) { heard.add("disconnected"); }
			public void closed(String reason) { heard.add("closed"); }
			public void locked(String reason) { heard.add("locked"); }
		});
		return heard;
	}

	private static int freePort() throws Exception
	{
		// Port 0 lets the operating system choose a free port, and closing the socket releases it
		// for the test to use.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
