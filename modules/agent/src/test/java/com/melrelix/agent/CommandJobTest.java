/*
 * Runs COMMAND jobs end to end through the shared test cluster and checks the statuses each run
 * reports, the lines it captures and the log file it writes. Every job comes from job(), which
 * runs a bash script as mlxjob with GREETING in its environment and writes to a log under the
 * shared out directory. The ssh test does not use Cluster.run: it puts the job in the active map
 * and on the agent ssh queue itself. The kill and double-start tests start a job, wait for its
 * first status, then send another action that carries the same start timestamp.
 */
package com.melrelix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.JobExecute;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * COMMAND jobs run through bash as their job user "mlxjob", which the agent's account may sudo to
 * (.ci/run sets that up, and the ssh login of that account to this machine).
 */
class CommandJobTest {

    /**
     * Set once before all tests, and every job writes <name>.log here, so two jobs in this class
     * with the same name would overwrite each other's log.
     */
    static Path out;

    @BeforeAll
    static void outputs() throws Exception {
        // Called only for its effect, with its result dropped; the ssh test below passes the same
        // call to the Hazelcast lookups.
        Cluster.hz();
        // the job user writes the output files
        out = Files.createDirectories(Cluster.dir.resolve("command"));
        // Open to all, because mlxjob is another account and must create the log files in a
        // directory made by the test's own account.
        Files.setPosixFilePermissions(out, PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    static CommandJob job(String name, String host, String... script) throws Exception {
        // Each job gets its own name under /agent/command, for example "ok" gives
        // /agent/command/ok.
        CommandJob job = new CommandJob(Name.parse("/agent/command/" + name));
        // The script lines are the bash command's input, so bash reads the script from its input
        // instead of from a file.
        job.setHostName(host).setUserName("mlxjob").setCommand(new Command("/bin/bash").setInput(script));
        // ENVIRONMENT type is what lets the script read it as $GREETING.
        job.setProperty(new Property("GREETING", "hello world", Property.Type.ENVIRONMENT, false));
        // For the name "ok" this gives file:<out>/ok.log, which the first test reads back.
        job.setOutput(new URL("file:" + out.resolve(name + ".log")));
        return job;
    }

    /**
     * The final status of a run, which carries its result, exit value and output.
     */
    static Status last(List<Status> run) {
        return run.get(run.size() - 1);
    }

    @Test
    void runsThroughBashAsTheJobUserWithItsInputAndEnvironment() throws Exception {
        // $(id -un) prints the effective user, so the expected line proves the script ran as
        // mlxjob and saw GREETING.
        List<Status> run = Cluster.run(job("ok", "localhost", "echo \"$GREETING from $(id -un)\""));
        assertEquals(Status.State.RUNNING, run.get(0).getState(), run::toString);
        assertEquals(Status.Result.SUCCESS, last(run).getResult(), run::toString);
        assertEquals(0, last(run).getExitValue());
        assertEquals(List.of("hello world from mlxjob"), last(run).getOutput().getLines());
        assertEquals(List.of("hello world from mlxjob"), Files.readAllLines(out.resolve("ok.log")));

        // "exit 3" gives an ERROR result with exit value 3, and the last output line, "failing",
        // is expected as the status message.
        run = Cluster.run(job("error", "localhost", "echo failing", "exit 3"));
        assertEquals(Status.State.RUNNING, run.get(0).getState(), run::toString);
        assertEquals(Status.Result.ERROR, last(run).getResult(), run::toString);
        assertEquals(3, last(run).getExitValue());
        assertEquals("failing", last(run).getMessage());
        assertEquals(List.of("failing"), Files.readAllLines(out.resolve("error.log")));
    }

    @Test
    void runsOnAnotherHostOverSsh() throws Exception {
        // 0.0.0.0, this host, is neither loopback nor an interface address, so the agent that takes
        // the job from the shared ssh queue logs in to it with ssh
        CommandJob job = job("ssh", "0.0.0.0", "echo \"$GREETING from $(id -un)\"", "ps -eo args | grep '^ssh -o BatchMode=yes 0.0.0.0 '");
        // The active map and the JobExecute message get the same timestamp; InProcessJobTest shows
        // that a START carrying another run's timestamp is dropped.
        long startTimestamp = System.currentTimeMillis();
        Hazelcast.getJobActiveMap(Cluster.hz()).put(job.getName(), startTimestamp);
        Hazelcast.getAgentSshCommandQueue(Cluster.hz()).add(new JobExecute(job, Job.Action.START, startTimestamp, null));
        // Waits up to 60 seconds.
        List<Status> run = Cluster.await(job.getName(), 60);
        assertEquals(Status.Result.SUCCESS, last(run).getResult(), run::toString);
        List<String> lines = last(run).getOutput().getLines();
        assertEquals("hello world from mlxjob", lines.get(0));
        // The script's ps line catches the agent's own ssh call, showing the job went through ssh
        // in BatchMode with an env -i environment.
        assertTrue(lines.get(1).startsWith("ssh -o BatchMode=yes 0.0.0.0 env -i"), lines::toString);
    }

    /** Waits until the agent has reported the job's first status. */
    private static void awaitFirstStatus(CommandJob job) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, and returns quietly on timeout,
        // leaving the await that follows to fail.
        for (int i = 0; i < 100 && Cluster.statuses.getOrDefault(job.getName(), List.of()).isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void killEndsTheJobAndItsChildren() throws Exception {
        // One sleep runs in the background and one in the foreground, so the final check shows
        // that the KILL ends more than the bash process itself.
        CommandJob job = job("kill", "localhost", "sleep 4711 &", "sleep 4712");
        long startTimestamp = Cluster.start(job);
        awaitFirstStatus(job);
        Thread.sleep(1000);
        Cluster.send(job, Job.Action.KILL, startTimestamp);
        List<Status> run = Cluster.await(job.getName(), 30);
        assertEquals(Status.Result.KILLED, last(run).getResult(), run::toString);
        // 137 is 128 + 9, the value a shell reports for a process ended by SIGKILL.
        assertEquals(137, last(run).getExitValue());
        // The pattern matches exactly "sleep 4711" or "sleep 4712", so no child of the killed job
        // may be left.
        assertFalse(ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").matches("sleep 471[12]")));
    }

    @Test
    void aSecondStartOfARunningJobIsRefusedAndLeavesItToTheKill() throws Exception {
        CommandJob job = job("twice", "localhost", "sleep 4713");
        long startTimestamp = Cluster.start(job);
        awaitFirstStatus(job);
        // A second START with the current timestamp while sleep 4713 is still running.
        Cluster.send(job, Job.Action.START, startTimestamp);
        List<Status> run = Cluster.await(job.getName(), 30);
        assertEquals("Already running", last(run).getMessage(), run::toString);
        // the server has ended the run, so only the job user's process tells that the KILL found it
        Cluster.send(job, Job.Action.KILL, startTimestamp);
        // With -x and -f, pgrep exits 0 while some process has exactly this full command line and
        // 1 when none does.
        ProcessBuilder pgrep = new ProcessBuilder("pgrep", "-x", "-f", "sleep 4713");
        // Waits about 10 seconds at most for the process to go before the final check.
        for (int i = 0; i < 100 && pgrep.start().waitFor() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, pgrep.start().waitFor(), "sleep 4713 still runs");
    }
}
