/*
 * Runs one JobsTestServer for the whole class, with a JDBC status service on PostgreSQL set up
 * over the admin connection. The tests drive it only by loading trigger or command jobs and
 * sending control messages. Each test uses job names of its own, so what earlier tests left in the
 * shared status map and history does not interfere. Assertions read two sources:
 * server.awaitStatus polls the live status map, while history and awaitHistory query the stored
 * runs. The agent is played by hand, by taking JobExecute messages from its Hazelcast queue and
 * pushing statuses back.
 */
package com.melrelix.server;

import static com.melrelix.server.JobsTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.melrelix.core.Configs;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Service;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.AgentConnection;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobExecute;
import com.melrelix.messaging.message.JobHistoryClear;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.ServiceCommand;
import com.melrelix.messaging.message.calendar.Calendar;

import java.net.URI;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a running server does by itself: jobs loaded from its store fire through Quartz, pass the
 * checks of JobManager, run inside the server (trigger jobs) or are queued for their agent, and
 * their statuses reach the status map and, through a JDBC status service, the history.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class ServerSchedulingTest {
	@TempDir
	static Path dir;
	static JobsTestServer server;
	static CommandConnection admin;

	@BeforeAll
	static void start() throws Exception {
		// Read once, when the agent connection class loads.
		Configs.set(AgentConnection.CONFIG_USER_PASSWORD, "srv6-agent");
		server = new JobsTestServer(dir);
		admin = server.admin();
		// A JDBC status service, set up as an administrator sets it up.
		String url = server.startPostgres();
		// The connection and table settings go in before melrelix.status.service names JDBC, so
		// all five are in place when the status service is reloaded.
		for (String[] config : new String[][] { { "jdbc.url", url }, { "jdbc.user", System.getProperty("user.name") },
				{ "jdbc.password", "unused" }, { "jdbc.table.status", "bc_status" }, { "melrelix.status.service", "JDBC" } })
			send(admin, new ConfigCommand(config[0], config[1]), true);
		// Reloads the status service so the configs sent above take effect.
		send(admin, new ServiceCommand(Service.Type.STATUS, ServiceCommand.Action.RELOAD), true);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Builds a TriggerJob from relaxed JSON text (unquoted keys and single quotes, which org.json
	 * accepts), adding the name and a UTC time zone. For example, job("/x", "{}") gives a job with
	 * no schedules or conditions.
	 */
	static TriggerJob job(String name, String json) {
		return new TriggerJob().fromJSON(new JSONObject(json).put("name", name).put("timeZone", "UTC"));
	}

	/**
	 * Asks the history service, over the admin connection, for the recorded runs of one job.
	 */
	static List<Status> history(Name name) throws Exception {
		return ((JobHistoryQuery.Response) send(admin, new JobHistoryQuery(name, 0), true)).getStatuses();
	}

	/** The history of the job once it has a run, within ten seconds. */
	static List<Status> awaitHistory(Name name) throws Exception {
		// Polls every 100 ms for up to ten seconds. fail throws, so the loop never returns an
		// empty list.
		long end = System.currentTimeMillis() + 10000;
		List<Status> statuses;
		while ((statuses = history(name)).isEmpty()) {
			if (System.currentTimeMillis() > end)
				fail("no run of " + name + " in the history");
			Thread.sleep(100);
		}
		return statuses;
	}

	@Test
	void aLoadedJobFiresOnItsScheduleAndItsStatusesReachTheMapAndTheHistory() throws Exception {
		Name name = Name.parse("/sched/tick");
		// With a one-second repeat, the first fire comes about a second after loading.
		server.load(job("/sched/tick", "{schedules:[{type:'REPEAT', period:'1 second'}]}"));

		Status run = awaitHistory(name).get(0);
		// The map status is awaited only after the history shows a run, so it reflects a finished
		// run with the job scheduled again.
		Status status = server.awaitStatus(name, s -> s.getResult() == Status.Result.SUCCESS);

		assertEquals(Status.Result.SUCCESS, run.getResult());
		assertEquals(Trigger.Type.SCHEDULE, run.getTrigger().getType());
		assertEquals(Status.State.SCHEDULED, status.getState());
		// After a scheduled run, the next fire must come later than the recorded run.
		assertTrue(status.getNextExecution() > run.getTimestamp());
	}

	@Test
	void aTriggerJobRunsInsideTheServerEachTimeItIsStarted() throws Exception {
		Name name = Name.parse("/inside/now");
		server.load(job("/inside/now", "{}"));

		// Two hundred back-to-back starts check that every start yields its own completed run.
		for (int run = 0; run < 200; run++) {
			long start = System.currentTimeMillis();
			send(admin, new JobControl(name, Job.Action.START), true);
			// The start-timestamp filter skips the status left by the previous iteration.
			Status status = server.awaitStatus(name, s -> s.isInactive() && s.getStartTimestamp() >= start);
			assertEquals(Status.Result.SUCCESS, status.getResult(), "run " + run + ": " + status.getMessage());
		}
	}

	@Test
	void jobHistoryQueryAndJobHistoryClearReadAndClearTheRunsOfAJob() throws Exception {
		Name name = Name.parse("/hist/once");
		server.load(job("/hist/once", "{}"));
		send(admin, new JobControl(name, Job.Action.START), true);
		server.awaitStatus(name, s -> s.getResult() == Status.Result.SUCCESS);

		List<Status> runs = awaitHistory(name);
		// Clearing twice: the first call removes the single run, and the second finds nothing and
		// reports 0.
		JobHistoryClear.Response cleared = send(admin, new JobHistoryClear(name), true);
		JobHistoryClear.Response none = send(admin, new JobHistoryClear(name), true);

		assertEquals(1, runs.size());
		// One run, triggered by the user's START and not by a schedule.
		assertEquals(Trigger.Type.USER, runs.get(0).getTrigger().getType());
		assertEquals(1, cleared.getRemoved());
		assertEquals(0, none.getRemoved());
		assertTrue(history(name).isEmpty());
	}

	@Test
	void aJobWithAConditionStartsWhenItsConditionJobEnds() throws Exception {
		Name first = Name.parse("/flow/first"), next = Name.parse("/flow/next");
		server.load(job("/flow/first", "{}"), job("/flow/next", "{conditions:[{type:'ANY', job:'/flow/first'}]}"));
		// A job with a condition waits until its condition job ends; s -> true takes whatever
		// status the map has first.
		assertEquals(Status.State.WAITING, server.awaitStatus(next, s -> true).getState());

		send(admin, new JobControl(first, Job.Action.START), true);

		Status run = awaitHistory(next).get(0);
		assertEquals(Status.Result.SUCCESS, run.getResult());
		assertEquals(Trigger.Type.JOB, run.getTrigger().getType());
		// The run of next records a JOB trigger and the name of the job that ended.
		assertEquals(first, run.getTrigger().getJobName());
	}

	@Test
	void conditionWildcardsMatchTheJobsOfTheirGroupOrOfEveryGroupBelow() throws Exception {
		Name a = Name.parse("/w/a"), b = Name.parse("/w/sub/b"), group = Name.parse("/wl/group"), tree = Name.parse("/wl/tree");
		server.load(job("/w/a", "{}"), job("/w/sub/b", "{}"), job("/wl/group", "{conditions:[{type:'ANY', job:'/w/*'}]}"),
			job("/wl/tree", "{conditions:[{type:'ANY', job:'/w/**'}]}"));

		// Starting /w/sub/b should fire only the tree job. The group history is read once tree's
		// run appears, by which time group would have run too had it matched.
		send(admin, new JobControl(b, Job.Action.START), true);
		Status treeRun = awaitHistory(tree).get(0);
		List<Status> groupRuns = history(group);
		// /w/a sits directly in /w, so starting it fires the group job.
		send(admin, new JobControl(a, Job.Action.START), true);
		Status groupRun = awaitHistory(group).get(0);

		assertEquals(b, treeRun.getTrigger().getJobName());
		assertTrue(groupRuns.isEmpty());
		assertEquals(a, groupRun.getTrigger().getJobName());
	}

	@Test
	void aJobStartsAnotherOnlyIfWhoeverMayRunTheOneMayRunTheOther() throws Exception {
		Name source = Name.parse("/trig/src"), allowed = Name.parse("/trig/allowed"), refused = Name.parse("/trig/refused");
		String condition = "{conditions:[{type:'ANY', job:'/trig/src'}]}";
		server.load(job("/trig/src", "{}"), job("/trig/allowed", condition), job("/trig/refused", condition));
		// The operator user gets EXECUTE on the source and on allowed but not on refused, so only
		// allowed may be started when the source ends.
		for (Name name : List.of(source, allowed))
			send(admin, new ACLCommand(new ACL(name, "operator", ACL.Permission.EXECUTE), ACLCommand.Action.CREATE), true);

		send(admin, new JobControl(source, Job.Action.START), true);

		assertEquals(source, awaitHistory(allowed).get(0).getTrigger().getJobName());
		// refused stays WAITING with an UNKNOWN result, meaning the source's end started no run of
		// it.
		Status waiting = server.awaitStatus(refused, s -> true);
		assertEquals(Status.State.WAITING, waiting.getState());
		assertEquals(Status.Result.UNKNOWN, waiting.getResult());
	}

	@Test
	void anAgentJobIsQueuedForTheAgentOfItsHostWhichReportsItsStatusAndOutput() throws Exception {
		// A real agent connection supplies the host name the job is bound to and a Hazelcast
		// client for the queues.
		AgentConnection agent = new AgentConnection(server.servers(), false);
		try {
			String host = agent.getConnection().getClientHostName();
			Name name = Name.parse("/agent/echo");
			server.load(new CommandJob().fromJSON(new JSONObject().put("name", name.toString()).put("host", host)
				.put("user", System.getProperty("user.name")).put("command", "echo hi")));

			send(admin, new JobControl(name, Job.Action.START), true);
			// Waits up to ten seconds for the server to put a JobExecute on this host's command
			// queue; null means it never arrived.
			JobExecute execute = Hazelcast.getAgentCommandQueue(agent.getHazelcast(), host).poll(10, TimeUnit.SECONDS);
			assertNotNull(execute);
			// Reports RUNNING and then SUCCESS with output, as an agent would, through the shared
			// job status queue.
			Hazelcast.getJobStatusQueue(agent.getHazelcast()).add(new Status(name, Status.State.RUNNING));
			Hazelcast.getJobStatusQueue(agent.getHazelcast()).add(new Status(name, Status.Result.SUCCESS)
				.setOutput(new Output(List.of("hi"), List.of(), false)));
			Status status = server.awaitStatus(name, s -> s.getResult() == Status.Result.SUCCESS);
			JobOutputQuery.Response output = send(admin, new JobOutputQuery(name), true);

			assertEquals(name, execute.getJob().getName());
			assertEquals(Job.Action.START, execute.getAction());
			// The start timestamp in the execute message matches the one in the status, which ties
			// the agent's report to this start.
			assertEquals(status.getStartTimestamp(), execute.getStartTimestamp());
			assertEquals(Trigger.Type.USER, status.getTrigger().getType());
			assertEquals(List.of("hi"), output.getOutput().getHead());
		} finally {
			agent.close();
		}
	}

	@Test
	void aGroupModeOrACalendarThatLeavesOutTodayHoldsBackScheduledFires() throws Exception {
		// Saturday and Sunday count as the weekend in UTC. For example, on a Wednesday today is
		// 'Weekday' and notToday is 'Weekend'.
		boolean weekend = LocalDate.now(ZoneOffset.UTC).getDayOfWeek().compareTo(DayOfWeek.SATURDAY) >= 0;
		String today = weekend ? "Weekend" : "Weekday", notToday = weekend ? "Weekday" : "Weekend";
		// Two calendars under /hold, each including the melrelix:/calendar/ calendar of the same
		// name.
		for (String days : List.of(today, notToday))
			send(admin, new CalendarCommand(new Calendar(Name.parse("/hold/" + days))
				.addInclusiveCalendar(URI.create("melrelix:/calendar/" + days)), CalendarCommand.Action.CREATE), true);
		Name group = Name.parse("/hold/off");
		// Sets :job-mode to disabled on group /hold/off, whose tick job should then never fire.
		send(admin, new PropertyCommand(group, new Property(":job-mode", "disabled").setGroup(group), PropertyCommand.Action.SET), true);
		String every = "schedules:[{type:'REPEAT', period:'1 second'}]";
		server.load(job("/hold/off/tick", "{" + every + "}"), job("/hold/in", "{calendar:'/hold/" + today + "', " + every + "}"),
			job("/hold/out", "{calendar:'/hold/" + notToday + "', " + every + "}"));

		// A run of /hold/in shows that schedules fire here. The extra 1.5 seconds give the other
		// two jobs time to fire, had they not been held back.
		assertEquals(Status.Result.SUCCESS, awaitHistory(Name.parse("/hold/in")).get(0).getResult());
		Thread.sleep(1500);
		assertTrue(history(Name.parse("/hold/off/tick")).isEmpty());
		assertTrue(history(Name.parse("/hold/out")).isEmpty());
		// /hold/out has its next execution at the start of tomorrow in UTC or later, because its
		// calendar leaves out today.
		Status out = server.awaitStatus(Name.parse("/hold/out"), s -> true);
		assertTrue(out.getNextExecution() >= LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay(ZoneOffset.UTC)
			.toInstant().toEpochMilli());
	}
}
