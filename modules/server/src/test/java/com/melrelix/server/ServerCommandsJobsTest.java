/*
 * Checks the job, group, property, change and ACL commands against a JobsTestServer of its own in
 * a temporary directory. Trigger jobs are built from JSON by job and put into the server with
 * server.load, because creating or updating them by command is refused as unlicensed. Commands are
 * then sent with send, which checks each reply's success flag against the expected one. Tests
 * share one server and one admin connection, so each keeps to its own group path, and awaitStatus
 * is used wherever a run must reach a state before the next step.
 */
package com.melrelix.server;

import static com.melrelix.server.JobsTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Filter;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.security.ACL;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.Group;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobStatusQuery;
import com.melrelix.messaging.message.PersistCommand;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.UserCommand;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The job, group, property and change commands of a running server, sent as the web app sends
 * them. Trigger jobs are licensed, so they are loaded as a restart loads them.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ServerCommandsJobsTest {
	@TempDir
	static Path dir;
	static JobsTestServer server;
	static CommandConnection admin;

	@BeforeAll
	static void start() throws Exception {
		server = new JobsTestServer(dir);
		admin = server.admin();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Builds a trigger job from the JSON text. The name is put in last, so it replaces any name
	 * the text holds.
	 */
	static TriggerJob job(String name, String json) {
		return new TriggerJob().fromJSON(new JSONObject(json).put("name", name));
	}

	/**
	 * Job names as strings, in the order the response lists them.
	 */
	static List<String> names(List<Job> jobs) {
		return jobs.stream().map(j -> j.getName().toString()).collect(Collectors.toList());
	}

	@Test
	void jobQueryFindsJobsByNameAndFilterAndTheirStoredVersions() throws Exception {
		server.load(job("/q/a", "{description:'first'}"), job("/q/b", "{description:'second'}"));

		JobQuery.Response byName = send(admin, new JobQuery(Name.parse("/q/a")), true);
		JobQuery.Response byFilter = send(admin, new JobQuery().setFilter(new Filter("second", Filter.Type.CONTAINS)), true);
		// Version 0 gives the stored copy of /q/b. A version query for an unknown job is refused.
		JobQuery.Response stored = send(admin, new JobQuery(Name.parse("/q/b"), List.of("0")), true);
		JobQuery.Response unknown = send(admin, new JobQuery(Name.parse("/q/none"), List.of("0")), false);

		assertEquals(List.of("/q/a"), names(byName.getJobs()));
		assertEquals(List.of("/q/b"), names(byFilter.getJobs()));
		assertEquals("second", stored.getJobs().get(0).getDescription());
		assertEquals("Unknown job /q/none", unknown.getResult().getMessage());
	}

	@Test
	void jobCommandRefusesLicensedTypesAndDeletesOnlyDisabledJobs() throws Exception {
		// One enabled and one disabled job: only the disabled one may be deleted.
		server.load(job("/c/on", "{}"), job("/c/off", "{mode:'DISABLED'}"));

		// CREATE and UPDATE are both refused as unlicensed, even for a disabled job, which is why
		// jobs are loaded instead.
		JobCommand.Response create = send(admin, new JobCommand(job("/c/new", "{mode:'DISABLED'}"), JobCommand.Action.CREATE), false);
		JobCommand.Response update = send(admin, new JobCommand(job("/c/off", "{mode:'DISABLED'}"), JobCommand.Action.UPDATE), false);
		JobCommand.Response enabled = send(admin, new JobCommand(Name.parse("/c/on"), JobCommand.Action.DELETE), false);
		JobCommand.Response unknown = send(admin, new JobCommand(Name.parse("/c/none"), JobCommand.Action.DELETE), false);
		send(admin, new JobCommand(Name.parse("/c/off"), JobCommand.Action.DELETE), true);

		assertEquals("Trigger jobs not licensed", create.getResult().getMessage());
		assertEquals("Trigger jobs not licensed", update.getResult().getMessage());
		assertEquals("Cannot delete enabled/bypassed job /c/on", enabled.getResult().getMessage());
		assertEquals("Job /c/none does not exist", unknown.getResult().getMessage());
		// Of the /c/ jobs only /c/on is left: /c/new was never created and /c/off was deleted.
		assertEquals(List.of("/c/on"), names(((JobQuery.Response) send(admin,
			new JobQuery().setFilter(new Filter("/c/", Filter.Type.STARTS_WITH)), true)).getJobs()));
	}

	@Test
	void jobControlStartsAndKillsARunAndSetsModes() throws Exception {
		Name run = Name.parse("/ctl/run"), off = Name.parse("/ctl/off");
		// The 20-second delay keeps /ctl/run running long enough for the second START to find it
		// active and for KILL to stop it.
		server.load(job("/ctl/run", "{delay:'20 seconds'}"), job("/ctl/off", "{mode:'DISABLED'}"));

		send(admin, new JobControl(run, Job.Action.START), true);
		// Waits for RUNNING so that the repeated START meets an active run.
		server.awaitStatus(run, s -> s.getState() == Status.State.RUNNING);
		JobControl.Response again = send(admin, new JobControl(run, Job.Action.START), false);
		send(admin, new JobControl(run, Job.Action.KILL), true);
		server.awaitStatus(run, s -> s.getResult() == Status.Result.KILLED);
		JobControl.Response disabled = send(admin, new JobControl(off, Job.Action.START), false);
		// The extra true argument lets START run the disabled job that plain START refused; the
		// run must end in SUCCESS.
		send(admin, new JobControl(off, Job.Action.START, true), true);
		server.awaitStatus(off, s -> s.getResult() == Status.Result.SUCCESS);
		// Setting a mode the job already has is refused. The new mode is read back both from
		// JobManager and from the job's status.
		send(admin, new JobControl(off, Job.Mode.BYPASS), true);
		JobControl.Response same = send(admin, new JobControl(off, Job.Mode.BYPASS), false);
		JobControl.Response unknown = send(admin, new JobControl(Name.parse("/ctl/none"), Job.Mode.ENABLED), false);

		assertEquals("Job /ctl/run is already active", again.getResult().getMessage());
		assertEquals("Job /ctl/off is disabled", disabled.getResult().getMessage());
		assertEquals("Job /ctl/off mode already bypass", same.getResult().getMessage());
		assertEquals("Unknown job /ctl/none", unknown.getResult().getMessage());
		assertEquals(Job.Mode.BYPASS, JobManager.getInstance(server.hazelcast()).getJobMode(off));
		// With an always-true predicate, awaitStatus takes whatever status the job has.
		assertEquals(Status.State.BYPASS, server.awaitStatus(off, s -> true).getState());
	}

	@Test
	void jobStatusQueryFiltersByNameAndStatus() throws Exception {
		server.load(job("/st/on", "{}"), job("/st/off", "{mode:'DISABLED'}"));

		// The STARTS_WITH filter keeps this test's two jobs; the status filter then narrows them
		// to the disabled one.
		JobStatusQuery.Response all = send(admin, new JobStatusQuery().setFilter(new Filter("/st/", Filter.Type.STARTS_WITH)), true);
		JobStatusQuery.Response disabled = send(admin, new JobStatusQuery().setFilter(new Filter("/st/", Filter.Type.STARTS_WITH))
			.setStatusFilter(new Status.Filter().add("disabled")), true);

		assertEquals(2, all.getStatuses().size());
		assertEquals(List.of(Name.parse("/st/off")), disabled.getStatuses().stream().map(Status::getName).collect(Collectors.toList()));
	}

	@Test
	void groupQueryListsTheReadableEntriesOfAGroup() throws Exception {
		server.load(job("/grp/j", "{}"), job("/grp/sub/k", "{}"));

		// Entries come with their type and their name relative to the group, the job before the
		// subgroup.
		GroupQuery.Response group = send(admin, new GroupQuery(Name.parse("/grp")), true);
		GroupQuery.Response unknown = send(admin, new GroupQuery(Name.parse("/grp/none")), false);

		List<String> entries = new ArrayList<>();
		for (Group.Entry entry : group.getEntries())
			entries.add(entry.getType() + " " + entry.getName());
		assertEquals(List.of("JOB j", "GROUP sub"), entries);
		assertEquals("Group does not exist", unknown.getResult().getMessage());
	}

	@Test
	void propertyCommandSetsReplacesAndDeletesAndPropertyQueryReadsParentsAndVersions() throws Exception {
		Name group = Name.parse("/props/g");
		// A property on the parent group /props, which shows up below as an inherited value.
		send(admin, new PropertyCommand(Name.parse("/props"), new Property("top", "1").setGroup(Name.parse("/props")), PropertyCommand.Action.SET), true);
		send(admin, new PropertyCommand(group, List.of(new Property("a", "1").setGroup(group), new Property("b", "2").setGroup(group)),
			PropertyCommand.Action.SET), true);
		// REPLACE swaps the whole set: afterwards only a: 3 is left and b is gone.
		send(admin, new PropertyCommand(group, new Property("a", "3").setGroup(group), PropertyCommand.Action.REPLACE), true);
		// A property whose own group differs from the command's group is refused.
		PropertyCommand.Response other = send(admin, new PropertyCommand(group, new Property("c", "1").setGroup(Name.parse("/props")),
			PropertyCommand.Action.SET), false);

		PropertyQuery.Response own = send(admin, new PropertyQuery(group), true);
		// Passing false brings in parent properties as well, so top: 1 appears next to a: 3; the
		// two are sorted because their order is not checked.
		PropertyQuery.Response withParents = send(admin, new PropertyQuery(group, false), true);
		// Versions 0 and -1 give the current set and then the set before REPLACE.
		PropertyQuery.Response versions = send(admin, new PropertyQuery(group, List.of("0", "-1")), true);
		send(admin, new PropertyCommand(group, PropertyCommand.Action.DELETE), true);
		// Deleting the group's properties a second time is refused.
		PropertyCommand.Response none = send(admin, new PropertyCommand(group, PropertyCommand.Action.DELETE), false);

		assertEquals("[[a: 3]]", own.getProperties().toString());
		assertEquals(List.of("a: 3", "top: 1"), withParents.getProperties().get(0).stream().map(Property::toString).sorted()
			.collect(Collectors.toList()));
		assertEquals("[[a: 3], [a: 1, b: 2]]", versions.getProperties().toString());
		assertEquals("Property (c) group (/props) is not equal to /props/g", other.getResult().getMessage());
		assertEquals("Properties /props/g does not exist", none.getResult().getMessage());
	}

	@Test
	void jobModePropertyDisablesAndBypassesTheJobsOfItsGroup() throws Exception {
		Name group = Name.parse("/mode"), job = Name.parse("/mode/sub/j");
		server.load(job("/mode/sub/j", "{}"));
		// The :job-mode property on an ancestor group controls the job in its subgroup: disabled
		// blocks START, and bypass shows as the BYPASS state.
		Property mode = new Property(":job-mode", "disabled").setGroup(group);

		send(admin, new PropertyCommand(group, mode, PropertyCommand.Action.SET), true);
		JobControl.Response start = send(admin, new JobControl(job, Job.Action.START), false);
		Status disabled = ((JobStatusQuery.Response) send(admin, new JobStatusQuery().setFilter(new Filter(job)), true)).getStatuses().get(0);
		send(admin, new PropertyCommand(group, new Property(":job-mode", "bypass").setGroup(group), PropertyCommand.Action.SET), true);
		send(admin, new PropertyCommand(group, new Property(":job-confirm", "enabled").setGroup(group), PropertyCommand.Action.SET), true);
		Status bypassed = ((JobStatusQuery.Response) send(admin, new JobStatusQuery().setFilter(new Filter(job)), true)).getStatuses().get(0);
		// Once the :job-mode property is deleted, START runs the job again and it reaches SUCCESS.
		send(admin, new PropertyCommand(group, mode, PropertyCommand.Action.DELETE), true);
		send(admin, new JobControl(job, Job.Action.START), true);

		assertEquals("Job /mode/sub/j is disabled", start.getResult().getMessage());
		assertEquals(Status.State.DISABLED, disabled.getState());
		assertEquals(Status.State.BYPASS, bypassed.getState());
		assertEquals(Status.Result.SUCCESS, server.awaitStatus(job, s -> s.getResult() == Status.Result.SUCCESS).getResult());
	}

	@Test
	void changeQueryReadsHistoriesAndCommitsAndPersistCommandCommitsAGroupOnce() throws Exception {
		Name a = Name.parse("/chg/a"), b = Name.parse("/chg/b");
		send(admin, new PropertyCommand(a, new Property("x", "1").setGroup(a), PropertyCommand.Action.SET), true);
		send(admin, new PropertyCommand(a, new Property("x", "2").setGroup(a), PropertyCommand.Action.SET), true);
		// Changes sent with the same change group wait together until PersistCommand commits them
		// as one.
		int changeGroup = Change.createGroup();
		send(admin, new PropertyCommand(a, new Property("y", "1").setGroup(a), PropertyCommand.Action.SET).setChangeGroup(changeGroup), true);
		send(admin, new PropertyCommand(b, new Property("y", "1").setGroup(b), PropertyCommand.Action.SET).setChangeGroup(changeGroup), true);
		// Before the commit the grouped change to /chg/a is not yet in its history, so only the
		// two ungrouped SETs count; afterwards there are three.
		ChangeQuery.Response before = send(admin, new ChangeQuery(a, ChangeQuery.Type.PROPERTIES), true);
		send(admin, new PersistCommand(changeGroup, "ticket-6"), true);

		ChangeQuery.Response history = send(admin, new ChangeQuery(a, ChangeQuery.Type.PROPERTIES), true);
		// Query "0" gives the latest change, which is the commit. It holds the reference and
		// entries for both groups, and its id equals the newest id in /chg/a's history.
		ChangeQuery.Response last = send(admin, new ChangeQuery("0"), true);
		// Looking up the second history entry by its id returns a change for /chg/a; an unknown id
		// is refused.
		ChangeQuery.Response byId = send(admin, new ChangeQuery(history.getChanges().get(1).getId()), true);
		send(admin, new ChangeQuery("feedbeef"), false);

		assertEquals(2, before.getChanges().size());
		assertEquals(3, history.getChanges().size());
		Change commit = last.getChanges().get(0);
		assertEquals("ticket-6", commit.getReference());
		assertEquals(List.of(a, b), commit.getEntries().stream().map(Change.Entry::getName).collect(Collectors.toList()));
		assertEquals(history.getChanges().get(0).getId(), commit.getId());
		assertEquals(a, byId.getChanges().get(0).getName());
	}

	@Test
	void usersSeeAndChangeOnlyWhatTheirACLsAllow() throws Exception {
		server.load(job("/acl/j", "{}"));
		send(admin, new UserCommand(new User("srv6user", "", "secret-6"), UserCommand.Action.CREATE), true);
		// A new user with no ACL: JobQuery succeeds but shows nothing, and START is refused for
		// lack of execute access.
		CommandConnection bob = server.connect("srv6user", "secret-6");
		Name job = Name.parse("/acl/j");

		JobQuery.Response hidden = send(bob, new JobQuery(job), true);
		JobControl.Response start = send(bob, new JobControl(job, Job.Action.START), false);
		// READ and EXECUTE on /acl make the job visible and startable, but a property write there
		// is still refused for lack of write access.
		send(admin, new ACLCommand(new ACL(Name.parse("/acl"), "srv6user", ACL.Permission.READ, ACL.Permission.EXECUTE),
			ACLCommand.Action.CREATE), true);
		JobQuery.Response visible = send(bob, new JobQuery(job), true);
		send(bob, new JobControl(job, Job.Action.START), true);
		PropertyCommand.Response write = send(bob, new PropertyCommand(Name.parse("/acl"), new Property("p", "1")
			.setGroup(Name.parse("/acl")), PropertyCommand.Action.SET), false);

		assertTrue(hidden.getJobs().isEmpty());
		assertEquals("User srv6user does not have execute access to /acl/j", start.getResult().getMessage());
		assertEquals(List.of("/acl/j"), names(visible.getJobs()));
		assertEquals("User srv6user does not have write access to /acl", write.getResult().getMessage());
		bob.close();
	}
}
