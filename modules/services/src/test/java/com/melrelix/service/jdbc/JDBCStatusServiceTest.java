/*
 * Checks the JDBC status service, which keeps job statuses and their output in a PostgreSQL table,
 * against a PostgreSQL server started for the test. The setup sets a short reconnect interval,
 * joins a cluster from Hosts and points the status configs at the database;
 * StatusService.getService then loads the service for that cluster. One test saves statuses and
 * queries them by name, by name patterns and by time, then clears history. The other stops the
 * database, loads the service, restarts the database and waits for the service to connect on its
 * own.
 */
package com.melrelix.service.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Configs;
import com.melrelix.core.Name;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.service.Hosts;
import com.hazelcast.core.HazelcastInstance;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job statuses in PostgreSQL (melrelix.status.service=JDBC), against a PostgreSQL started here.
 */
class JDBCStatusServiceTest {
    @TempDir
    static Path dir;
    static Hosts.Postgres postgres;
    static HazelcastInstance hazelcast;

    @BeforeAll
    static void start() throws Exception {
        postgres = new Hosts.Postgres(dir);
        // A one-second reconnect interval lets the service reconnect well within the ten seconds
        // the reconnect test waits.
        System.setProperty("melrelix.status.service.connect.retry", "1 second");
        hazelcast = Hosts.hazelcast();
        Configs.set("melrelix.status.service", "JDBC");
        Configs.set("jdbc.url", postgres.url());
        Configs.set("jdbc.user", Hosts.Postgres.USER);
        Configs.set("jdbc.password", Hosts.Postgres.PASSWORD);
        Configs.set("jdbc.table.status", "melrelix_status");
    }

    @AfterAll
    static void stop() throws Exception {
        hazelcast.shutdown();
        postgres.close();
    }

    /**
     * Builds a stopped status for a job name at the given timestamp, with the given result and an
     * exit value of 0.
     */
    static Status status(String name, long timestamp, Status.Result result) {
        return new Status(Name.parse(name), Status.State.STOPPED, result, 0, null).setTimestamp(timestamp, true);
    }

    static List<Long> timestamps(List<Status> statuses) {
        return statuses.stream().map(Status::getTimestamp).collect(Collectors.toList());
    }

    @Test
    void statusesAreSavedQueriedAndCleared() throws Exception {
        StatusService service = StatusService.getService(hazelcast);
        assertInstanceOf(JDBCStatusService.class, service);
        assertTrue(service.isConnected(), service.getConnectionMessage());

        service.saveStatus(status("/jobs/a", 1000, Status.Result.SUCCESS));
        service.saveStatus(status("/jobs/a", 2000, Status.Result.ERROR)
            .setOutput(new Output(List.of("line 1", "line 2"), List.of(), false)));
        service.saveStatus(status("/jobs/a", 3000, Status.Result.SUCCESS));
        service.saveStatus(status("/jobs/b", 2500, Status.Result.SUCCESS));
        // A job two levels down, which a single * does not match but ** does.
        service.saveStatus(status("/jobs/deeper/c", 2600, Status.Result.SUCCESS));
        // saved again with its message: the stored row is updated
        service.saveStatus(status("/jobs/a", 3000, Status.Result.SUCCESS).setMessage("again"));

        // JobHistoryQuery: by name and time range, and by group
        assertEquals(List.of(2000L, 3000L), timestamps(service.getStatuses(Name.parse("/jobs/a"), 1500, 3500)));
        assertEquals(List.of(2000L, 2500L), timestamps(service.getStatuses(Name.parse("/jobs/*"), 1500, 2550)));
        assertEquals(List.of(2500L, 2600L), timestamps(service.getStatuses(Name.parse("/jobs/**"), 2100, 2900)));
        assertEquals("again", service.getStatus(Name.parse("/jobs/a"), 3000, false).getMessage());

        // JobOutputQuery: the status with its output
        Status withOutput = service.getStatus(Name.parse("/jobs/a"), 2000, true);
        assertEquals(Status.Result.ERROR, withOutput.getResult());
        assertEquals(List.of("line 1", "line 2"), withOutput.getOutput().getHead());
        // Even without loading the output, the status still reports that it has output.
        assertTrue(service.getStatus(Name.parse("/jobs/a"), 2000, false).hasOutput());
        // getStatus needs the exact timestamp; one millisecond off finds nothing.
        assertNull(service.getStatus(Name.parse("/jobs/a"), 2001, true));

        // JobHistoryClear: of one job, then of all, those older than the time given
        assertEquals(1, service.removeStatuses(Name.parse("/jobs/a"), 2000));
        // Before 2600 remain a at 2000 and b at 2500, so two go, leaving deeper/c at 2600 and a at
        // 3000.
        assertEquals(2, service.removeStatuses(2600));
        assertEquals(List.of(2600L, 3000L), timestamps(service.getStatuses(Name.parse("/jobs/**"), 0, 5000)));
    }

    @Test
    void serviceConnectsWhenItsHostComesUp() throws Exception {
        // The database is down when the service is loaded, so its first connection attempt fails.
        postgres.stop();
        StatusService service;
        try {
            service = StatusService.getService(hazelcast);
            // what ServiceQuery reports
            assertFalse(service.isConnected());
            assertEquals(0, service.getConnected());
            assertTrue(service.getConnectionMessage().contains("Connection to 127.0.0.1:" + postgres.port + " refused"),
                service.getConnectionMessage());
        } finally {
            // Restarted in finally so the database is up for the reconnect below and for the
            // teardown, even if an assertion above fails.
            postgres.start();
        }
        // Polls every 100 ms for up to ten seconds while the service retries on its one-second
        // interval.
        long end = System.currentTimeMillis() + 10_000;
        while (!service.isConnected() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertTrue(service.isConnected(), service.getConnectionMessage());
        assertTrue(service.getConnected() > 0);
        // Once connected, the message is empty rather than still holding the refused-connection
        // text.
        assertEquals("", service.getConnectionMessage());
        service.disconnect();
    }
}
