package com.melrelix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.URLJob;

import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Echo jobs, on an echo host (example.com) or to an echo address, simulate a run: they take the
 * configured time and fail at the configured rate. A failure is looked for in up to three runs,
 * which a rate of 0% never needs.
 */
class EchoJobTest {

    @BeforeAll
    static void cluster() throws Exception {
        Cluster.hz();
    }

    static Status last(List<Status> run) {
        return run.get(run.size() - 1);
    }

    /** The final status of the first of up to three runs that ends with the result. */
    static Status runUntil(Job job, Status.Result result) throws Exception {
        Status status = null;
        for (int i = 0; i < 3 && (status == null || status.getResult() != result); i++) {
            status = last(Cluster.run(job));
        }
        return status;
    }

    @Test
    void echoCommandShowsWhatWouldRunForTheConfiguredTime() throws Exception {
        // the echo command is melrelix-echo, which .ci/run installs in /usr/local/bin
        CommandJob job = new CommandJob(Name.parse("/agent/echo/command"));
        job.setHostName("example.com").setUserName("mlxjob").setCommand(new Command("/bin/bash").setInput("date"));
        job.setOutput(new URL("file:/tmp/report.log"));
        job.setProperty(new Property("echo.run", "2 seconds"));
        List<Status> run = Cluster.run(job);
        assertEquals(Status.Result.SUCCESS, last(run).getResult(), run::toString);
        assertEquals(List.of("Command: /bin/bash", "Output: /tmp/report.log", "Input: date"), last(run).getOutput().getLines());
        assertTrue(last(run).getRunTime() >= 2000, run::toString);

        job.setProperty(new Property("echo.success", "0%")).setProperty(new Property("echo.run", "0 seconds"));
        Status status = runUntil(job, Status.Result.ERROR);
        assertEquals("Random failure", status.getMessage(), status::toString);
    }

    @Test
    void echoMailShowsTheMailForTheConfiguredTime() throws Exception {
        MailJob job = new MailJob(Name.parse("/agent/echo/mail"), "ops@example.com", "Report", "It ran");
        job.setProperty(new Property("echo_run_min", "1")).setProperty(new Property("echo_run_max", "1"));
        List<Status> run = Cluster.run(job);
        assertEquals(Status.Result.SUCCESS, last(run).getResult(), run::toString);
        assertTrue(last(run).getOutput().getLines().contains("     To: ops@example.com"), run::toString);
        assertTrue(last(run).getRunTime() >= 1000, run::toString);

        job.setProperty(new Property("echo_success", "0")).setProperty(new Property("echo_run_max", "0"));
        Status status = runUntil(job, Status.Result.ERROR);
        assertEquals("Could not send mail - random failure", status.getMessage(), status::toString);
    }

    /** The echo server fails a run with 404. */
    @Test
    void echoUrlGoesToTheEchoServer() throws Exception {
        URLJob job = new URLJob(Name.parse("/agent/echo/url"), new URL("http://www.example.com/report"), URLJob.Method.GET);
        job.setProperty(new Property("echo_success", "100", Property.Type.PARAMETER, false));
        List<Status> run = Cluster.run(job);
        assertEquals(Status.Result.SUCCESS, last(run).getResult(), run::toString);
        assertEquals(List.of("GET http://www.example.com/report "), last(run).getOutput().getLines());

        job.setProperty(new Property("echo_success", "0", Property.Type.PARAMETER, false));
        run = Cluster.run(job);
        assertEquals(Status.Result.ERROR, last(run).getResult(), run::toString);
        assertEquals(404, last(run).getExitValue());

        // the parameters still make the echo query when the job's URL has a query of its own
        run = Cluster.run(job.setURL(new URL("http://www.example.com/report?day=monday")));
        assertEquals(404, last(run).getExitValue(), run::toString);
    }
}
