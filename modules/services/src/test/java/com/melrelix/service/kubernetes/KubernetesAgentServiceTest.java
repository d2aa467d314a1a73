/*
 * Runs CONTAINER jobs through the Kubernetes agent service against a stub Kubernetes API server
 * launched as a separate Java process. The setup starts the stub, waits for its log line, writes a
 * kubeconfig pointing at it, starts a server cluster member, answers the agent's registration on a
 * side thread, connects the agent and loads the service by name on the agent's Hazelcast instance.
 * The service's listener puts each status on the agent's job status queue, and the tests read the
 * same queue through the server's instance, as the server does. The stub's output lines are
 * gathered in a queue, which tests consume in order to check what happened to each pod.
 */
package com.melrelix.service.kubernetes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.core.HazelcastInstance;
import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.ServiceException;
import com.melrelix.core.agent.AgentService;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.AgentConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.ServerConnection;
import com.melrelix.messaging.message.ConnectionRegister;
import com.melrelix.messaging.message.JobExecute;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * CONTAINER jobs through the agent service that the agent loads for {@code melrelix.agent.service=Kubernetes},
 * against the Kubernetes API stand-in (stubs/kubernetes). The service is driven as the agent's ProcessManager drives
 * it: loaded by name on the agent's cluster connection, given JobExecute commands, its statuses put on the job status queue that
 * the server reads.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class KubernetesAgentServiceTest
{
	/**
	 * Random per run; the service selects pods by a label with this value, as the watch log line
	 * checked in setup shows.
	 */
	private static final String CLUSTER = "k8stests-" + UUID.randomUUID();

	private static Process apiServer;
	/**
	 * Filled by the reader thread with each output line of the stub; awaitApiServerLog consumes it
	 * in order.
	 */
	private static final BlockingQueue<String> apiServerLog = new LinkedBlockingQueue<>();
	private static ServerConnection server;
	private static AgentService service;

	@BeforeAll
	static void start() throws Exception
	{
		int port = freePort();
		// Runs the stub's single source file with the current JVM's java launcher, passing the
		// chosen port as its argument.
		apiServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			Path.of(System.getProperty("user.dir"), "../../stubs/kubernetes/KubeApiStub.java").normalize().toString(),
			Integer.toString(port)).redirectErrorStream(true).start();
		// A daemon thread, so a stub that keeps running does not keep the test JVM alive.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(apiServer.getInputStream())).lines().forEach(apiServerLog::add));
		reader.setDaemon(true);
		reader.start();
		awaitApiServerLog("Kubernetes API stand-in listening");

		Path kubeconfig = Files.createTempFile("kubeconfig", ".yaml");
		kubeconfig.toFile().deleteOnExit();
		// Plain http to the stub with an empty user, so the client sends no credentials.
		Files.writeString(kubeconfig, String.join("\n", "apiVersion: v1", "kind: Config",
			"clusters: [{name: stand-in, cluster: {server: 'http://127.0.0.1:" + port + "'}}]",
			"users: [{name: stand-in, user: {}}]",
			"contexts: [{name: stand-in, context: {cluster: stand-in, user: stand-in}}]",
			"current-context: stand-in", ""));

		Configs.set(Connection.CONFIG_CLUSTER_NAME, CLUSTER);
		Configs.set(Connection.CONFIG_CLUSTER_PASSWORD, "cluster-secret");
		server = new ServerConnection(List.of(new InetSocketAddress("127.0.0.1", freePort())));
		server.getHazelcast().getCluster().promoteLocalLiteMember();
		Configs.set(AgentConnection.CONFIG_USER_PASSWORD, "agent-secret");
		// Started before the agent connects so it is already polling when the agent's registration
		// arrives.
		answerRegistration();
		HazelcastInstance agent = new AgentConnection(
			List.of(new InetSocketAddress(server.getHazelcast().getCluster().getLocalMember().getSocketAddress())), false).getHazelcast();

		Configs.set(AgentService.CONFIG_AGENT_SERVICE, "Kubernetes");
		Configs.set("kubernetes.config", kubeconfig.toString());
		// Loaded by name on the agent's cluster instance, as the agent does.
		service = AgentService.getService(agent);
		service.setListener(new AgentService.Listener()
		{
			public void agentException(ServiceException exception) {}
			// Statuses go on the queue the server reads; nextStatus takes them from there through
			// the server's instance.
			public void agentUpdate(Status status) { Hazelcast.getJobStatusQueue(agent).add(status); }
		});
		assertTrue(service.isConnected(), service.getConnectionMessage());
		// Waiting for the pod watch makes sure it is open before any test starts a pod whose
		// events it must see.
		awaitApiServerLog("watch of pods opened: labelSelector MelreLix=" + CLUSTER);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Each resource is checked for null because setup may have failed before creating it.
		if (service != null)
			service.close();
		// Closes every Hazelcast client in this JVM.
		HazelcastClient.shutdownAll();
		if (server != null)
			server.close();
		if (apiServer != null)
			apiServer.destroy();
		Configs.unset(Connection.CONFIG_CLUSTER_NAME);
		Configs.unset(Connection.CONFIG_CLUSTER_PASSWORD);
		Configs.unset(AgentConnection.CONFIG_USER_PASSWORD);
	}

	@Test
	void containerJobRunsAsAPodAndItsRunningAndFinalStatusWithExitValueAndLogReachTheServer() throws Exception
	{
		ContainerJob job = job("/k8s/run", "sh -c 'echo \"$GREETING from $HOSTNAME\"; exit 3'", "jobs");
		job.setProperty(new Property("GREETING", "hello", Property.Type.ENVIRONMENT, false));
		job.setProperty(new Property("cpus", "250m", Property.Type.RESOURCE, false));
		job.setProperty(new Property("mem", "64", Property.Type.RESOURCE, false));
		// The pod name is derived from the job name; the stub's log lines and the job's output
		// both contain it.
		String pod = KubernetesAgentService.getPodName(job.getName());

		service.execute(new JobExecute(job, Job.Action.START));

		// The single-quoted command is split into three arguments with the quotes dropped, and the
		// memory resource of 64 is sent as 64 × 1024 × 1024 = 67108864 bytes.
		assertEquals("pod jobs/" + pod + " started: image busybox, command [sh, -c, echo \"$GREETING from $HOSTNAME\"; exit 3],"
			+ " requests {\"cpu\":\"250m\",\"memory\":\"67108864\"}", awaitApiServerLog("pod jobs/" + pod + " started"));
		assertEquals(Status.State.RUNNING, nextStatus(job).getState());
		Status done = nextStatus(job);
		assertEquals(Status.Result.ERROR, done.getResult());
		assertEquals(3, done.getExitValue());
		// The stub runs the echo with GREETING from the job's environment and HOSTNAME set to the
		// pod name.
		assertEquals(List.of("hello from " + pod), done.getOutput().getLines());
		// The pod is deleted after its final status is reported.
		awaitApiServerLog("pod jobs/" + pod + " deleted");
	}

	@Test
	void killDeletesTheRunningPodAndReportsTheJobKilled() throws Exception
	{
		ContainerJob job = job("/k8s/kill", "sleep 30", "jobs");
		String pod = KubernetesAgentService.getPodName(job.getName());
		service.execute(new JobExecute(job, Job.Action.START));
		assertEquals(Status.State.RUNNING, nextStatus(job).getState());

		// KILL for a job whose pod is still running.
		service.execute(new JobExecute(job, Job.Action.KILL));

		assertEquals(Status.Result.KILLED, nextStatus(job).getResult());
		// Awaited before the terminated line, because each await consumes the stub's log lines up
		// to and including its match.
		awaitApiServerLog("pod jobs/" + pod + " deleted");
		assertTrue(awaitApiServerLog("pod jobs/" + pod + " terminated").contains("\"signal\":9"));
	}

	@Test
	void jobWithoutANamespaceIsRefused() throws Exception
	{
		// No namespace resource is set, so the service must refuse the job instead of creating a
		// pod.
		ContainerJob job = job("/k8s/nowhere", "true", null);

		service.execute(new JobExecute(job, Job.Action.START));

		Status status = nextStatus(job);
		assertEquals(Status.Result.ERROR, status.getResult());
		assertEquals("Missing namespace resource", status.getMessage());
	}

	/**
	 * Accepts the agent's registration as the servers' connection manager does.
	 */
	private static void answerRegistration()
	{
		// Answers on the server's side, where the agent's registration is queued.
		HazelcastInstance hazelcast = server.getHazelcast();
		new Thread(() -> {
			try
			{
				ConnectionRegister register = Hazelcast.getConnectionRegisterQueue(hazelcast).poll(20, TimeUnit.SECONDS);
				// The response goes on the command queue named by the registering connection's id;
				// the side thread ends after this single answer.
				Hazelcast.getCommandReceiveQueue(hazelcast, register.getConnection().getId()).add(new ConnectionRegister.Response(new Result(), true));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}).start();
	}

	/**
	 * Builds a busybox container job; the namespace is a RESOURCE property and is left out when
	 * null.
	 */
	private static ContainerJob job(String name, String command, String namespace)
	{
		ContainerJob job = new ContainerJob(Name.parse(name));
		job.setImageName("busybox");
		job.setCommand(new Command(command));
		if (namespace != null)
			job.setProperty(new Property("namespace", namespace, Property.Type.RESOURCE, false));
		return job;
	}

	/**
	 * The next status of the job that the server takes from the job status queue.
	 */
	private static Status nextStatus(Job job) throws InterruptedException
	{
		while (true)
		{
			// Statuses of other jobs, such as late ones from an earlier test, are skipped; a 20 s
			// wait with none fails the test.
			Status status = Hazelcast.getJobStatusQueue(server.getHazelcast()).poll(20, TimeUnit.SECONDS);
			assertNotNull(status, "no status of " + job.getName());
			if (status.getName().equals(job.getName()))
				return status;
		}
	}

	private static String awaitApiServerLog(String start) throws InterruptedException
	{
		while (true)
		{
			// Lines that do not start with the prefix are consumed and dropped, so a test waits
			// only for lines not yet read.
			String line = apiServerLog.poll(20, TimeUnit.SECONDS);
			assertNotNull(line, "API server did not log " + start);
			if (line.startsWith(start))
				return line;
		}
	}

	private static int freePort() throws Exception
	{
		// The OS assigns a free port, which is released when the socket closes so the caller can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
