/*
 * Tests the agent program against the server and agent that Cluster.java starts once in
 * @BeforeAll. Each test that needs one launches an extra agent process with its own host name and
 * log. listed asks the server, over the admin connection, whether an agent of that host is
 * connected as the agent user with the given type. The tests stop their agents with SIGTERM or
 * wait for a refusal, then check the exit code and, on failure, show the process log. Each finally
 * block force-kills its process, which has no effect once it has exited.
 */
package com.melrelix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Name;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.Connection;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent program: it connects as the agent user, is listed, comes back after its server
 * restarts, stops on SIGTERM, and refuses a wrong agent password and root.
 */
class AppTest {

    @BeforeAll
    static void cluster() throws Exception {
        Cluster.hz();
    }

    static boolean listed(String host, Connection.Type type) {
        AgentQuery.Response response = (AgentQuery.Response) Cluster.connection.sendReceive(new AgentQuery());
        assertTrue(response.getResult().wasSuccess(), response.getResult().getMessage());
        return response.getAgents().stream().anyMatch(a -> a.getClientHostName().equals(host) && a.isConnected()
            && a.getClientUserName().equals("melrelix-agent") && a.getClientType() == type);
    }

    @Test
    void connectsIsListedAndReconnectsAfterServerRestart() throws Exception {
        // The shared agent, started without -l, is expected as AGENT_SSH; agents made local in the
        // other tests are listed as AGENT.
        assertTrue(listed(Cluster.HOST, Connection.Type.AGENT_SSH));
        Process away = Cluster.startAgent("away", "-l", "-h", "agent-away");
        try {
            Cluster.awaitAgent("agent-away");
            // registered is not yet started: wait for its process manager before the server goes away
            for (int i = 0; i < 60 && !Cluster.log("away").contains(" started "); i++) {
                Thread.sleep(500);
            }

            // startServer later opens a new admin connection and adds a new status listener on it.
            Cluster.connection.close();
            Cluster.server.destroy();
            assertTrue(Cluster.server.waitFor(30, TimeUnit.SECONDS));
            // an agent whose server is away still stops on SIGTERM
            Thread.sleep(1000);
            away.destroy();
            assertTrue(away.waitFor(30, TimeUnit.SECONDS), () -> Cluster.log("away"));
            assertEquals(0, away.exitValue(), () -> Cluster.log("away"));
        } finally {
            away.destroyForcibly();
        }
        // Nothing here restarts the shared agent, so it must reconnect on its own; running a job
        // then shows that commands reach it again.
        Cluster.startServer();
        Cluster.awaitAgent(Cluster.HOST);
        assertTrue(listed(Cluster.HOST, Connection.Type.AGENT_SSH));
        List<Status> run = Cluster.run(new MailJob(Name.parse("/agent/app/reconnected"), "ops@example.com", "s", "m"));
        // run returns only once the newest status is inactive, so the last entry is the final one.
        assertEquals(Status.Result.SUCCESS, run.get(run.size() - 1).getResult(), run::toString);
    }

    @Test
    void localAgentStopsWithCodeZeroOnSigterm() throws Exception {
        // local by its setting, as -l makes it
        Process agent = Cluster.startAgent("sigterm", "-DMELRELIX_AGENT_LOCAL=true", "-h", "agent-sigterm");
        try {
            Cluster.awaitAgent("agent-sigterm");
            assertTrue(listed("agent-sigterm", Connection.Type.AGENT));
            agent.destroy();
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, agent.exitValue(), () -> Cluster.log("sigterm"));
        } finally {
            agent.destroyForcibly();
        }
    }

    @Test
    void refusesAWrongAgentPassword() throws Exception {
        // Agent -D values go after the defaults that java() sets, so this agent gets the wrong
        // password and its own password directory.
        Process agent = Cluster.startAgent("wrong", "-DMELRELIX_AGENT_USER_PASSWORD=wrong",
            "-Dmelrelix.user.password.directory=" + Cluster.dir.resolve("wrong"), "-l", "-h", "agent-wrong");
        try {
            assertTrue(agent.waitFor(60, TimeUnit.SECONDS), () -> Cluster.log("wrong"));
            assertEquals(1, agent.exitValue(), () -> Cluster.log("wrong"));
            assertTrue(Cluster.log("wrong").contains("User name or password incorrect"), () -> Cluster.log("wrong"));
        } finally {
            agent.destroyForcibly();
        }
    }

    @Test
    void refusesRoot() throws Exception {
        // root in a user namespace of its own
        Process agent = new ProcessBuilder("unshare", "--map-root-user",
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
            "com.melrelix.agent.App", Cluster.SERVER).redirectErrorStream(true).redirectOutput(Cluster.dir.resolve("root.log").toFile()).start();
        try {
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS), () -> Cluster.log("root"));
            assertEquals(1, agent.exitValue(), () -> Cluster.log("root"));
            assertTrue(Cluster.log("root").contains("run as a non-root user"), () -> Cluster.log("root"));
        } finally {
            agent.destroyForcibly();
        }
    }
}
