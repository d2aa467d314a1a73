package com.melrelix.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.user.LocalUser;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A server and an agent, each started as its own process on 127.0.0.1:5811 as their users start
 * them, shared by the agent's tests, and a client connection of the built-in administrator. Jobs
 * reach the agent as the server's scheduler sends them: the run is made active, then its
 * JobExecute goes on the agent's queue. The programs refuse root, so the tests run as another
 * account.
 */
final class Cluster {

    static final int PORT = 5811;
    static final String SERVER = "127.0.0.1:" + PORT;
    static final String HOST = "agent-test";
    static final String CLUSTER = "agent-test";

    static Path dir;
    static boolean started;
    static Process server;
    static Process agent;
    static CommandConnection connection;
    static final Map<Name, List<Status>> statuses = new ConcurrentHashMap<>();
    static HttpServer web;
    static final List<String> requests = new CopyOnWriteArrayList<>();

    private Cluster() {
    }

    /**
     * Starts the cluster once, before anything reads the configuration here; a failed start fails
     * every later call.
     */
    static synchronized HazelcastInstance hz() throws Exception {
        if (dir == null) {
            // the job user writes outputs below it
            dir = Files.createTempDirectory("agent-test");
            Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx--x--x"));
            System.setProperty("MELRELIX_CLUSTER_NAME", CLUSTER);
            System.setProperty("melrelix.user.password.directory", dir.resolve("passwords").toString());
            Files.createDirectories(dir.resolve("data"));
            Runtime.getRuntime().addShutdownHook(new Thread(Cluster::stop));
            startWeb();
            startServer();
            agent = startAgent("agent", "-h", HOST);
            awaitAgent(HOST);
            started = true;
        }
        assertTrue(started, "the cluster did not start");
        return connection.getHazelcast();
    }

    /**
     * An HTTP server on this machine for URL jobs, also standing in for the web app's echo servlet:
     * it answers "<method> <echo_url header or path> <body>", after "sleep" seconds, and 404 to a
     * query with "echo_success=0", as the servlet fails at random.
     */
    static void startWeb() throws Exception {
        web = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        web.setExecutor(Executors.newCachedThreadPool());
        web.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String echoUrl = exchange.getRequestHeaders().getFirst("echo_url");
            String request = exchange.getRequestMethod() + " " + (echoUrl != null ? echoUrl : exchange.getRequestURI())
                + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(request);
            Matcher sleep = Pattern.compile("sleep=(\\d+)").matcher(query);
            try {
                Thread.sleep(sleep.find() ? Integer.parseInt(sleep.group(1)) * 1000L : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = request.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(query.contains("echo_success=0") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
    }

    static void startServer() throws Exception {
        File running = dir.resolve("running").toFile();
        server = java("server", "-DMELRELIX_RUNNING_FILE=" + running, "com.melrelix.server.App", "-d", dir.resolve("data").toString(), SERVER);
        for (int i = 0; i < 120 && !running.exists() && server.isAlive(); i++) {
            Thread.sleep(500);
        }
        assertTrue(running.exists(), () -> "server did not start:\n" + log("server"));
        connection = new CommandConnection("admin", LocalUser.getPassword("admin"), Connection.Type.COMMAND,
            List.of(new InetSocketAddress("127.0.0.1", PORT)));
        Hazelcast.getJobStatusMap(connection.getHazelcast()).addEntryListener(new Listener(), true);
    }

    /**
     * The agent with these arguments, the "-D" ones for its JVM; its output goes to the log of
     * that name.
     */
    static Process startAgent(String log, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("-Dmelrelix.echo.url=http://127.0.0.1:" + web.getAddress().getPort() + "/echo"));
        List.of(args).stream().filter(a -> a.startsWith("-D")).forEach(command::add);
        command.add("com.melrelix.agent.App");
        List.of(args).stream().filter(a -> !a.startsWith("-D")).forEach(command::add);
        command.add(SERVER);
        return java(log, command.toArray(new String[0]));
    }

    static Process java(String log, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-DMELRELIX_CLUSTER_NAME=" + CLUSTER,
            "-Dmelrelix.user.password.directory=" + dir.resolve("passwords"), "-DMELRELIX_AGENT_USER_PASSWORD=agent"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(log + ".log").toFile()).start();
    }

    /** Waits until the agent of the host is registered with the server. */
    static void awaitAgent(String host) throws Exception {
        for (int i = 0; i < 120; i++) {
            com.melrelix.messaging.message.Connection registered = Hazelcast.getAgentMap(connection.getHazelcast()).get(host);
            if (registered != null && registered.isConnected()) {
                return;
            }
            Thread.sleep(500);
        }
        fail("agent " + host + " did not connect:\n" + log("agent"));
    }

    static String log(String name) {
        try {
            return Files.readString(dir.resolve(name + ".log"));
        } catch (Exception e) {
            return e.toString();
        }
    }

    static void stop() {
        web.stop(0);
        try {
            for (Process process : new Process[] { agent, server }) {
                if (process != null) {
                    process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
                }
            }
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        } catch (Exception e) {
            System.err.println("Could not stop the cluster - " + e);
        }
    }

    /** Starts a run of the job on the agent, as the scheduler does, and returns its start time. */
    static long start(Job job) throws Exception {
        long startTimestamp = System.currentTimeMillis();
        statuses.remove(job.getName());
        Hazelcast.getJobActiveMap(hz()).put(job.getName(), startTimestamp);
        send(job, Job.Action.START, startTimestamp);
        return startTimestamp;
    }

    static void send(Job job, Job.Action action, long startTimestamp) throws Exception {
        Hazelcast.getAgentCommandQueue(hz(), HOST).add(new JobExecute(job, action, startTimestamp, null));
    }

    /** Runs the job and gives the statuses the server stored for the run, the last one final. */
    static List<Status> run(Job job) throws Exception {
        start(job);
        return await(job.getName(), 60);
    }

    /** The statuses of the job's run, once the server has stored one that ends it. */
    static List<Status> await(Name name, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            List<Status> list = statuses.getOrDefault(name, List.of());
            if (!list.isEmpty() && list.get(list.size() - 1).isInactive()) {
                return list;
            }
            Thread.sleep(100);
        }
        return fail("no final status of " + name + ": " + statuses.get(name) + "\n" + log("agent"));
    }

    /** Records the statuses the server stores, in order, by job. */
    static class Listener implements EntryAddedListener<Name, Status>, EntryUpdatedListener<Name, Status> {
        @Override
        public void entryAdded(EntryEvent<Name, Status> event) {
            statuses.computeIfAbsent(event.getKey(), k -> new CopyOnWriteArrayList<>()).add(event.getValue());
        }

        @Override
        public void entryUpdated(EntryEvent<Name, Status> event) {
            entryAdded(event);
        }
    }
}
