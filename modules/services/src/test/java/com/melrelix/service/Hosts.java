/*
 * Test helpers that launch real outside hosts as child processes on free loopback ports and hand
 * their endpoints to service tests. Each host class starts its process in its constructor, blocks
 * until the process accepts connections, and stops it in close; Moto stops only a process it
 * started itself. freePort, start and waitForPort are shared. A port is picked by briefly binding
 * port 0, output goes to a log file in the given directory, and readiness is checked with TCP
 * connects. hazelcast builds a member on its own, with the message serializer registered.
 */
package com.melrelix.service;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * The outside hosts the services use, each started here on a free loopback port: PostgreSQL 15
 * (its binaries in PG_BIN), etcd (Debian's etcd-server, with the v2 API) and moto_server for
 * DynamoDB and S3 (the one named by MOTO_ENDPOINT, which .ci/run starts, or else moto_server from
 * the PATH). And a Hazelcast member standing for the server's cluster.
 */
public final class Hosts {
    /**
     * The PG_BIN environment variable, when set, replaces the default binary directory.
     */
    static final String PG_BIN = System.getenv().getOrDefault("PG_BIN", "/usr/lib/postgresql/15/bin");
    /**
     * How long, in milliseconds, waitForPort keeps trying before it gives up.
     */
    static final long WAIT = 30_000;

    private Hosts() {
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the OS choose a free port, whose number is read before the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process start(Path log, String... command) throws IOException {
        // stderr is merged into stdout, and both go to the log file, replacing any earlier
        // content.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    /**
     * Tries a TCP connect every 100 ms and returns on the first success. It throws as soon as the
     * process has exited, or once WAIT has passed.
     */
    static void waitForPort(int port, Process process) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("host did not start on port " + port);
                Thread.sleep(100);
            }
        }
    }

    /** etcd with the v2 keys API on a free port; its URL is endpoint(). */
    public static class Etcd implements AutoCloseable {
        public final int port;
        private final Process process;

        public Etcd(Path dir) throws Exception {
            port = freePort();
            // The client and peer URLs each get a free port of their own; the initial cluster
            // names only this one peer.
            String client = "http://127.0.0.1:" + port, peer = "http://127.0.0.1:" + freePort();
            process = start(dir.resolve("etcd.log"), "etcd", "--enable-v2=true", "--name", "test",
                "--data-dir", dir.resolve("etcd").toString(), "--listen-client-urls", client, "--advertise-client-urls", client,
                "--listen-peer-urls", peer, "--initial-advertise-peer-urls", peer, "--initial-cluster", "test=" + peer);
            waitForPort(port, process);
        }

        public String endpoint() {
            return "127.0.0.1:" + port;
        }

        /** Sets a key with a plain v2 PUT, as another client of etcd would. */
        public void put(String key, String value) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + endpoint() + "/v2/keys" + key).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(("value=" + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8"));
            // Any status outside 200–299 throws; for example, 201 divided by 100 gives 2 and
            // passes.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("PUT " + key + " - " + connection.getResponseCode());
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            // Blocks until the process has exited after destroy.
            process.waitFor();
        }
    }

    /** A PostgreSQL cluster in its own directory, user "melrelix" with a password, database "melrelix". */
    public static class Postgres implements AutoCloseable {
        public static final String USER = "melrelix";
        public static final String PASSWORD = "secret";
        public final int port;
        private final Path dir;

        public Postgres(Path dir) throws Exception {
            this.dir = dir;
            port = freePort();
            // initdb reads the superuser password from this file.
            Path password = Files.writeString(dir.resolve("password"), PASSWORD);
            // With scram-sha-256, every client must give the password, which run passes on through
            // PGPASSWORD.
            run(PG_BIN + "/initdb", "-D", dir.resolve("data").toString(), "-U", USER, "--pwfile=" + password,
                "--auth=scram-sha-256", "-E", "UTF8");
            // The server must be running before psql can create the melrelix database.
            start();
            run(PG_BIN + "/psql", "-h", "127.0.0.1", "-p", Integer.toString(port), "-U", USER, "-d", "postgres",
                "-c", "CREATE DATABASE melrelix");
        }

        public String url() {
            return "jdbc:postgresql://127.0.0.1:" + port + "/melrelix";
        }

        public void start() throws Exception {
            // -w waits until the server is up. The options set the port, put the Unix socket in
            // the cluster directory and listen only on 127.0.0.1.
            run(PG_BIN + "/pg_ctl", "-D", dir.resolve("data").toString(), "-l", dir.resolve("postgres.log").toString(), "-w",
                "-o", "-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");
        }

        public void stop() throws Exception {
            // Fast mode ends open sessions instead of waiting for clients to disconnect.
            run(PG_BIN + "/pg_ctl", "-D", dir.resolve("data").toString(), "-m", "fast", "-w", "stop");
        }

        private void run(String... command) throws Exception {
            // Every command appends to one commands.log, so the output of earlier steps stays
            // there for the failure message.
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("commands.log").toFile()));
            builder.environment().put("PGPASSWORD", PASSWORD);
            Process process = builder.start();
            // Waits for the command to finish; a nonzero exit throws, naming the command and the
            // log.
            if (process.waitFor() != 0)
                throw new IllegalStateException(String.join(" ", command) + " failed, see " + dir.resolve("commands.log"));
        }

        @Override
        public void close() throws Exception {
            stop();
        }
    }

    /** moto_server: the one MOTO_ENDPOINT names, or one started here from the PATH. */
    public static class Moto implements AutoCloseable {
        private final String endpoint;
        /**
         * Stays null when MOTO_ENDPOINT is given, so close leaves that server running.
         */
        private Process process = null;

        public Moto(Path dir) throws Exception {
            String given = System.getenv("MOTO_ENDPOINT");
            // An empty MOTO_ENDPOINT counts as unset.
            if (given != null && !given.isEmpty()) {
                endpoint = given;
            } else {
                int port = freePort();
                process = start(dir.resolve("moto.log"), "moto_server", "-H", "127.0.0.1", "-p", Integer.toString(port));
                waitForPort(port, process);
                endpoint = "http://127.0.0.1:" + port;
            }
        }

        public String endpoint() {
            return endpoint;
        }

        @Override
        public void close() throws Exception {
            if (process != null) {
                process.destroy();
                process.waitFor();
            }
        }
    }

    /** A Hazelcast member of a cluster of its own, configured as the servers' members are. */
    public static HazelcastInstance hazelcast() throws IOException {
        Config config = new Config();
        config.setProperty("hazelcast.logging.type", "log4j2");
        // A random group name keeps this member from joining any other test cluster.
        config.getGroupConfig().setName("test-" + UUID.randomUUID());
        int port = freePort();
        // With auto-increment off and a TCP join that lists only itself, the member is a cluster
        // of one on exactly this port.
        config.getNetworkConfig().setPort(port).setPortAutoIncrement(false);
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).setMembers(List.of("127.0.0.1:" + port));
        // Message objects are serialized through MessageSerializer.
        config.getSerializationConfig().addSerializerConfig(
            new SerializerConfig().setImplementation(new MessageSerializer()).setTypeClass(Message.class));
        return Hazelcast.newHazelcastInstance(config);
    }
}
