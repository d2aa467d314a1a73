/*
 * Tests the jobs the agent runs in its own process, URL and MAIL, against the cluster's test web
 * server and the local mail system, and how the agent dispatches START messages. A START with a
 * timestamp other than that of the current run is dropped, and a START that arrives while the job
 * is running ends in "Already running". URL jobs write their body to a directory that is new for
 * each test.
 */
package com.melrelix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.URLJob;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * URL and MAIL jobs, which the agent runs itself, and the rules of its dispatch.
 */
class InProcessJobTest {

    @BeforeAll
    static void cluster() throws Exception {
        Cluster.hz();
    }

    /**
     * A non-static TempDir, so each test method gets a fresh directory and file names only have to
     * differ within one test.
     */
    @TempDir
    Path out;

    URLJob urlJob(String name, String url) throws Exception {
        URLJob job = new URLJob(Name.parse("/agent/url/" + name), new URL(url), URLJob.Method.GET);
        // The body is written to <out>/<name>.html, for example ok.html.
        job.setOutput(new URL("file:" + out.resolve(name + ".html")));
        return job;
    }

    static Status last(List<Status> run) {
        return run.get(run.size() - 1);
    }

    String web(String path) throws Exception {
        // The port is the one the cluster's test web server bound, so the URL must be built after
        // Cluster.hz() has run.
        return "http://127.0.0.1:" + Cluster.web.getAddress().getPort() + path;
    }

    @Test
    void urlJobRecordsStatusAndBody() throws Exception {
        URLJob job = urlJob("ok", web("/ok"));
        // A PARAMETER property becomes a query parameter, which turns /ok into /ok?day=monday.
        job.setProperty(new Property("day", "monday", Property.Type.PARAMETER, false));
        List<Status> run = Cluster.run(job);
        assertEquals(Status.State.RUNNING, run.get(0).getState(), run::toString);
        assertEquals(Status.Result.SUCCESS, last(run).getResult(), run::toString);
        assertEquals(200, last(run).getExitValue());
        // The body the server returns echoes the request line with its query and a trailing space,
        // and the output file holds the same text.
        assertEquals(List.of("GET /ok?day=monday "), last(run).getOutput().getLines());
        assertEquals("GET /ok?day=monday ", Files.readString(out.resolve("ok.html")));
    }

    @Test
    void urlJobThatCannotBeBuiltCanStartAgain() throws Exception {
        // The ftp URL fails before any request is made. The second run under the same name
        // succeeding shows the failed run did not leave the job marked as running.
        List<Status> run = Cluster.run(urlJob("again", "ftp://127.0.0.1/again"));
        assertEquals("Unsupported protocol: ftp", last(run).getMessage(), run::toString);
        run = Cluster.run(urlJob("again", web("/again")));
        assertEquals(Status.Result.SUCCESS, last(run).getResult(), run::toString);
    }

    @Test
    void mailJobHandsItsMessageToTheMailCommand() throws Exception {
        // delivered locally to the mailbox of this account
        String user = System.getProperty("user.name");
        // nanoTime makes the subject unique, so an older mail already in the mailbox cannot
        // satisfy the check.
        String subject = "agent test " + System.nanoTime();
        List<Status> run = Cluster.run(new MailJob(Name.parse("/agent/mail/local"), user + "@localhost", subject, "Hello from the agent"));
        assertEquals(Status.Result.SUCCESS, last(run).getResult(), run::toString);
        Path mailbox = Path.of("/var/mail", user);
        // Delivery to the mailbox can lag behind the job's SUCCESS, so the test polls for up to
        // about 10 seconds.
        for (int i = 0; i < 100 && !(Files.exists(mailbox) && Files.readString(mailbox).contains("Subject: " + subject)); i++) {
            Thread.sleep(100);
        }
        String mail = Files.readString(mailbox);
        assertTrue(mail.contains("Subject: " + subject + "\n"), mail);
        // The body is looked for only after this mail's Subject header, so text from earlier mails
        // cannot match.
        assertTrue(mail.substring(mail.indexOf("Subject: " + subject)).contains("\nHello from the agent\n"), mail);
    }

    @Test
    void startOfAnotherRunIsDropped() throws Exception {
        URLJob job = urlJob("stale", web("/stale"));
        long startTimestamp = Cluster.start(job);
        // startTimestamp - 1 stands for the START of another run, which must be ignored.
        Cluster.send(job, Job.Action.START, startTimestamp - 1);
        List<Status> run = Cluster.await(job.getName(), 30);
        // The pause gives a wrongly accepted second START time to reach the server, so the count
        // of exactly one request means something.
        Thread.sleep(500);
        assertEquals(Status.Result.SUCCESS, last(run).getResult(), run::toString);
        assertEquals(1, Cluster.requests.stream().filter(r -> r.startsWith("GET /stale ")).count());
    }

    @Test
    void secondStartOfARunningJobIsAlreadyRunning() throws Exception {
        URLJob job = urlJob("busy", web("/busy?sleep=3"));
        long startTimestamp = Cluster.start(job);
        Cluster.send(job, Job.Action.START, startTimestamp);
        List<Status> run = Cluster.await(job.getName(), 30);
        assertEquals(Status.Result.ERROR, last(run).getResult(), run::toString);
        assertEquals("Already running", last(run).getMessage());
    }
}
