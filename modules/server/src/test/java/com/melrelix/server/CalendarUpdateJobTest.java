/*
 * Checks that the calendar update job the server made at start is enabled and runs again on its
 * own. It reads the job's status start time once, then polls until a later run has started and
 * succeeded. The poll allows 30 seconds, which with a 2-second period covers many runs.
 */
package com.melrelix.server;

import static com.melrelix.server.RunningServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Filter;
import com.melrelix.core.job.CalendarUpdateJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobStatusQuery;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The server made the internal calendar update job at its start, repeating every
 * melrelix.calendar.update (set to 2 seconds for the tests).
 */
@ExtendWith(RunningServer.class)
class CalendarUpdateJobTest {

	private static Status getStatus(CommandConnection admin) {
		// Filters the status list by the job's name and takes the first entry, assumed to be that
		// job's status.
		JobStatusQuery.Response response = ok(admin, new JobStatusQuery().setFilter(new Filter(CalendarUpdateJob.NAME)));
		return response.getStatuses().get(0);
	}

	@Test
	void existsAndRunsOnItsSchedule() throws Exception {
		CommandConnection admin = RunningServer.admin();
		try {
			Job job = ((JobQuery.Response) ok(admin, new JobQuery(CalendarUpdateJob.NAME))).getJobs().get(0);
			assertEquals(Job.Mode.ENABLED, job.getMode());

			long deadline = System.currentTimeMillis() + 30000;
			Status status = getStatus(admin);
			long first = status.getStartTimestamp();
			// The loop goes on while the start time equals the first one seen or the run has not
			// yet succeeded. Both conditions mean no new successful run so far. Checked every 200
			// ms, that is at most about 150 polls before the deadline assertion fails with the
			// status JSON.
			while ((status = getStatus(admin)).getStartTimestamp() == first || status.getResult() != Status.Result.SUCCESS) {
				assertTrue(System.currentTimeMillis() < deadline, "no second successful run: " + status.toJSON());
				Thread.sleep(200);
			}
		}
		finally {
			admin.close();
		}
	}
}
