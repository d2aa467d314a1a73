/*
 * Checks the AWS status service, which keeps job statuses in DynamoDB tables and their output in
 * an S3 bucket, against a local moto server. The setup writes a credentials file for an ops
 * profile into a temporary home directory and sets startup system properties that point at an
 * endpoint where nothing listens. The runtime configs then point at moto, so a connected service
 * proves those configs take precedence. The tests save and query statuses, clear history for one
 * job or for all, store output under a profile name, and show how a service whose host is down
 * reports itself. Tests that change a config restore it in a finally block so the others see the
 * shared setup.
 */
package com.melrelix.service.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3Client;
import com.melrelix.core.Configs;
import com.melrelix.core.Name;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.service.Hosts;
import com.hazelcast.core.HazelcastInstance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job statuses in DynamoDB with their output in S3 (melrelix.status.service=AWS), against
 * moto_server.
 */
class AWSStatusServiceTest {
    @TempDir
    static Path dir;
    static Hosts.Moto moto;
    static HazelcastInstance hazelcast;
    /**
     * One random bucket shared by every test; the tests read objects from it directly to check
     * what the service stored.
     */
    static String bucket = "melrelix-" + UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        moto = new Hosts.Moto(dir);
        hazelcast = Hosts.hazelcast();
        // the credentials file of the profile test
        Files.createDirectories(dir.resolve(".aws"));
        // The AWS SDK looks for its credentials file under user.home, so the home directory is
        // moved to the temporary directory next.
        Files.writeString(dir.resolve(".aws/credentials"), "[ops]\naws_access_key_id = ops\naws_secret_access_key = ops\n");
        System.setProperty("user.home", dir.toString());
        // a host that is down fails at once
        System.setProperty("com.amazonaws.sdk.maxAttempts", "1");
        // complete startup variables, naming an endpoint where nothing listens: the runtime configs go first
        System.setProperty("AWS_REGION", "us-east-1");
        System.setProperty("AWS_ACCESS_KEY_ID", "startup");
        System.setProperty("AWS_SECRET_ACCESS_KEY", "startup");
        System.setProperty("AWS_ENDPOINT_URL", "http://127.0.0.1:" + Hosts.freePort());
        // Random table names keep each run's rows apart from those of any other run against the
        // same moto server.
        System.setProperty("aws.table.current", "current-" + UUID.randomUUID());
        System.setProperty("aws.table.history", "history-" + UUID.randomUUID());
        System.setProperty("aws.s3.bucket", bucket);

        Configs.set("melrelix.status.service", "AWS");
        Configs.set("aws.region", "us-east-1");
        Configs.set("aws.access.key.id", "test");
        Configs.set("aws.secret.access.key", "test");
        // Each test loads its service after this point, so these runtime values, not the startup
        // properties above, decide where it connects.
        Configs.set("aws.endpoint.url", moto.endpoint());
    }

    @AfterAll
    static void stop() throws Exception {
        hazelcast.shutdown();
        moto.close();
    }

    /**
     * Builds a stopped status for a job name at the given timestamp, with the given result and an
     * exit value of 0.
     */
    static Status status(String name, long timestamp, Status.Result result) {
        return new Status(Name.parse(name), Status.State.STOPPED, result, 0, null).setTimestamp(timestamp, true);
    }

    /**
     * Reduces statuses to their timestamps, which is enough to compare results in the order the
     * service returns them.
     */
    static List<Long> timestamps(List<Status> statuses) {
        return statuses.stream().map(Status::getTimestamp).collect(Collectors.toList());
    }

    @Test
    void statusesAreSavedWithOutputAndQueried() throws Exception {
        StatusService service = StatusService.getService(hazelcast);
        assertInstanceOf(AWSStatusService.class, service);
        assertTrue(service.isConnected(), service.getConnectionMessage());

        service.saveStatus(status("/jobs/a", 1000, Status.Result.SUCCESS));
        service.saveStatus(status("/jobs/a", 2000, Status.Result.ERROR).setMessage("failed")
            .setOutput(new Output(List.of("line 1", "line 2"), List.of(), false)));
        service.saveStatus(status("/jobs/a", 3000, Status.Result.SUCCESS));
        service.saveStatus(status("/jobs/b", 2500, Status.Result.SUCCESS));

        // JobHistoryQuery by name and time range
        assertEquals(List.of(2000L, 3000L), timestamps(service.getStatuses(Name.parse("/jobs/a"), 1500, 3500)));
        // JobOutputQuery: the status with its output from S3
        Status withOutput = service.getStatus(Name.parse("/jobs/a"), 2000, true);
        assertEquals("failed", withOutput.getMessage());
        assertEquals(List.of("line 1", "line 2"), withOutput.getOutput().getHead());
        // the current status of each job
        assertEquals(List.of(2500L, 3000L), timestamps(service.getStatuses()).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void historyIsClearedBeforeATimeForOneNameOrForAll() throws Exception {
        // a history table of its own, so that the clear of all names meets only these statuses
        String history = (String) Configs.get("aws.table.history");
        // The service below is loaded after this change, so it writes to the new table.
        Configs.set("aws.table.history", "history-" + UUID.randomUUID());
        try {
            StatusService service = StatusService.getService(hazelcast);
            assertTrue(service.isConnected(), service.getConnectionMessage());
            for (long timestamp : List.of(1000L, 2000L, 3000L)) {
                service.saveStatus(status("/jobs/c", timestamp, Status.Result.SUCCESS)
                    .setOutput(new Output(List.of("line"), List.of(), false)));
                service.saveStatus(status("/jobs/d", timestamp, Status.Result.SUCCESS));
            }
            // A separate client, built from the same configs, checks the objects in S3 directly.
            AmazonS3Client s3 = new AWSClient(false).getS3Client();

            // JobHistoryClear of one job: only its earlier statuses and their output go
            assertEquals(1, service.removeStatuses(Name.parse("/jobs/c"), 1500));
            assertEquals(List.of(2000L, 3000L), timestamps(service.getStatuses(Name.parse("/jobs/c"), 0, 5000)));
            assertEquals(List.of(1000L, 2000L, 3000L), timestamps(service.getStatuses(Name.parse("/jobs/d"), 0, 5000)));
            assertFalse(s3.doesObjectExist(bucket, "melrelix/status/output/jobs/c.1000"));
            assertTrue(s3.doesObjectExist(bucket, "melrelix/status/output/jobs/c.2000"));

            // JobHistoryClear of all jobs
            assertEquals(3, service.removeStatuses(2500));
            assertEquals(List.of(3000L), timestamps(service.getStatuses(Name.parse("/jobs/c"), 0, 5000)));
            assertEquals(List.of(3000L), timestamps(service.getStatuses(Name.parse("/jobs/d"), 0, 5000)));
            assertFalse(s3.doesObjectExist(bucket, "melrelix/status/output/jobs/c.2000"));
            assertTrue(s3.doesObjectExist(bucket, "melrelix/status/output/jobs/c.3000"));
            // the current statuses stay
            assertEquals(3000L, service.getStatuses().stream()
                .filter(s -> s.getName().toString().equals("/jobs/d")).findFirst().get().getTimestamp());
        } finally {
            // The original table name is restored so tests running later use the table the setup
            // created.
            Configs.set("aws.table.history", history);
        }
    }

    @Test
    void outputOfAProfileGoesUnderTheProfileName() throws Exception {
        Configs.set("aws.profile", "ops");
        try {
            StatusService service = StatusService.getService(hazelcast);
            assertTrue(service.isConnected(), service.getConnectionMessage());
            service.saveStatus(status("/jobs/p", 1000, Status.Result.SUCCESS)
                .setOutput(new Output(List.of("line"), List.of(), false)));

            // With a profile set, its name goes between the prefix and status in the key:
            // melrelix/ops/status/output/jobs/p.1000.
            assertTrue(new AWSClient(false).getS3Client().doesObjectExist(bucket, "melrelix/ops/status/output/jobs/p.1000"));
        } finally {
            // Unset so later tests store output under the key without a profile.
            Configs.unset("aws.profile");
        }
    }

    @Test
    void serviceWhoseHostIsDownIsNotConnected() throws Exception {
        // A free port from Hosts, on which nothing is expected to listen, stands for a host that
        // is down.
        int port = Hosts.freePort();
        Configs.set("aws.endpoint.url", "http://127.0.0.1:" + port);
        try {
            StatusService service = StatusService.getService(hazelcast);
            // what ServiceQuery reports
            assertFalse(service.isConnected());
            // The message names the host and port that failed; it also serves as the assertion's
            // failure text.
            assertTrue(service.getConnectionMessage().contains("127.0.0.1:" + port), service.getConnectionMessage());
            // The service is disconnected before the endpoint is restored, so it makes no further
            // calls to the unreachable port.
            service.disconnect();
        } finally {
            Configs.set("aws.endpoint.url", moto.endpoint());
        }
    }
}
