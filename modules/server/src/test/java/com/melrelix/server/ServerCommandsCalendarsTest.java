/*
 * Checks the calendar and iCalendar commands against a JobsTestServer of its own in a temporary
 * directory, together with the built-in melrelix: calendars. One .ics text is both written to a
 * file and served over a local HttpServer. start runs first and writes the file, starts the http
 * server and only then opens the server and its admin connection; stop closes them. Tests share
 * the server, so each uses its own calendar names. send checks every reply's success flag against
 * the expected one, and the messages are asserted afterwards.
 */
package com.melrelix.server;

import static com.melrelix.server.JobsTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Filter;
import com.melrelix.core.Name;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.ICalendarCommand;
import com.melrelix.messaging.message.ICalendarQuery;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calendar and iCalendar commands of a running server, on an .ics file and an .ics served over
 * http on this machine, and the built-in melrelix: calendars.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ServerCommandsCalendarsTest {
	/**
	 * One all-day event in a calendar named Holidays. The file and web iCalendars both carry it,
	 * and the Holidays name is what the later ICalendarQuery filter finds.
	 */
	static final String ICS = "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//srv6//test//EN\nX-WR-CALNAME:Holidays\n"
		+ "BEGIN:VEVENT\nUID:h1@srv6\nDTSTAMP:20260101T000000Z\nDTSTART;VALUE=DATE:20261225\nDTEND;VALUE=DATE:20261226\n"
		+ "SUMMARY:Christmas\nEND:VEVENT\nEND:VCALENDAR\n";
	/**
	 * A built-in calendar: the server refuses to delete it, and it is the inclusive part of the
	 * work calendars below.
	 */
	static final URI WEEKDAY = URI.create("melrelix:/calendar/Weekday");

	@TempDir
	static Path dir;
	static JobsTestServer server;
	static CommandConnection admin;
	static HttpServer http;
	static URI file, web;

	@BeforeAll
	static void start() throws Exception {
		// Files.writeString returns the path it wrote, so the URI points at the file just made.
		file = URI.create("file:" + Files.writeString(dir.resolve("holidays.ics"), ICS));
		// Port 0 lets the system choose a free port, which is read back to build the web URI.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request to /web.ics gets the same ICS bytes with status 200 and their exact length.
		http.createContext("/web.ics", exchange -> {
			byte[] body = ICS.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		web = URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/web.ics");
		server = new JobsTestServer(dir);
		admin = server.admin();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		http.stop(0);
	}

	/**
	 * The URIs of the listed iCalendars, as a set so order does not matter.
	 */
	static Set<URI> uris(ICalendarQuery.Response response) {
		return response.getICalendars().stream().map(ICalendar::getURI).collect(Collectors.toSet());
	}

	@Test
	void icalendarCommandCreatesRefreshesAndDeletesFileAndHttpCalendars() throws Exception {
		URI missing = URI.create("file:" + dir.resolve("missing.ics"));
		send(admin, new ICalendarCommand(file, ICalendarCommand.Action.CREATE), true);
		send(admin, new ICalendarCommand(web, ICalendarCommand.Action.CREATE), true);
		// A second CREATE of the same URI is refused, and so is a file URI whose file does not
		// exist.
		ICalendarCommand.Response twice = send(admin, new ICalendarCommand(web, ICalendarCommand.Action.CREATE), false);
		send(admin, new ICalendarCommand(missing, ICalendarCommand.Action.CREATE), false);
		send(admin, new ICalendarCommand(web, ICalendarCommand.Action.REFRESH), true);
		// ALL_CALENDARS refreshes every iCalendar in one command.
		send(admin, new ICalendarCommand(ICalendar.ALL_CALENDARS, ICalendarCommand.Action.REFRESH), true);
		ICalendarCommand.Response builtIn = send(admin, new ICalendarCommand(WEEKDAY, ICalendarCommand.Action.DELETE), false);
		send(admin, new ICalendarCommand(web, ICalendarCommand.Action.DELETE), true);
		ICalendarCommand.Response gone = send(admin, new ICalendarCommand(web, ICalendarCommand.Action.REFRESH), false);

		assertEquals("icalendar " + web + " already exists", twice.getResult().getMessage());
		assertEquals("Melrelix icalendars cannot be deleted", builtIn.getResult().getMessage());
		assertEquals("icalendar " + web + " does not exist", gone.getResult().getMessage());
		// After the web iCalendar is deleted, only the file one is left matching Holidays.
		assertEquals(Set.of(file), uris(send(admin, new ICalendarQuery(new Filter("Holidays")), true)));
	}

	@Test
	void icalendarQueryListsTheBuiltInCalendarsAndCountsTheirCalendars() throws Exception {
		URI march = URI.create("melrelix:/calendar/March");
		// This calendar includes the built-in March calendar, which gives March the one listener
		// counted by the query for it below.
		send(admin, new CalendarCommand(new Calendar(Name.parse("/icq/march")).addInclusiveCalendar(march),
			CalendarCommand.Action.CREATE), true);

		ICalendarQuery.Response all = send(admin, new ICalendarQuery(), true);
		ICalendarQuery.Response used = send(admin, new ICalendarQuery(march), true);
		// An unknown melrelix: URI is not refused; the query just returns no iCalendars.
		ICalendarQuery.Response unknown = send(admin, new ICalendarQuery(URI.create("melrelix:/calendar/Never")), true);

		assertTrue(uris(all).containsAll(Set.of(URI.create("melrelix:/calendar/Daily"), WEEKDAY,
			URI.create("melrelix:/calendar/Weekend"), URI.create("melrelix:/calendar/December"))));
		assertEquals(1, used.getICalendar().getListenerCount());
		assertTrue(unknown.getICalendars().isEmpty());
	}

	@Test
	void calendarCommandCreatesUpdatesRefreshesAndDeletesCalendars() throws Exception {
		Name name = Name.parse("/cal/work");
		Calendar work = new Calendar(name, "weekdays").addInclusiveCalendar(WEEKDAY).addExclusiveCalendar(file);
		send(admin, new CalendarCommand(work, CalendarCommand.Action.CREATE), true);
		CalendarCommand.Response twice = send(admin, new CalendarCommand(work, CalendarCommand.Action.CREATE), false);
		// A calendar that includes a missing .ics file is refused, with a message that names no
		// calendar.
		CalendarCommand.Response unreadable = send(admin, new CalendarCommand(new Calendar(Name.parse("/cal/bad"))
			.addInclusiveCalendar(URI.create("file:" + dir.resolve("none.ics"))), CalendarCommand.Action.CREATE), false);
		send(admin, new CalendarCommand(work.setDescription("weekdays but Christmas"), CalendarCommand.Action.UPDATE), true);
		CalendarCommand.Response unknown = send(admin, new CalendarCommand(new Calendar(Name.parse("/cal/none")),
			CalendarCommand.Action.UPDATE), false);
		send(admin, new CalendarCommand(name, CalendarCommand.Action.REFRESH), true);
		send(admin, new CalendarCommand(Calendar.ALL_CALENDARS, CalendarCommand.Action.REFRESH), true);
		// The file iCalendar cannot be deleted while /cal/work excludes it. Once /cal/work is
		// deleted, a query for it returns nothing.
		ICalendarCommand.Response referenced = send(admin, new ICalendarCommand(file, ICalendarCommand.Action.DELETE), false);
		send(admin, new CalendarCommand(name, CalendarCommand.Action.DELETE), true);

		assertEquals("Calendar /cal/work already exists", twice.getResult().getMessage());
		assertEquals("Calendar does not exist", unreadable.getResult().getMessage());
		assertEquals("Calendar /cal/none does not exist", unknown.getResult().getMessage());
		assertEquals("icalendar " + file + " has one or more references", referenced.getResult().getMessage());
		assertTrue(((CalendarQuery.Response) send(admin, new CalendarQuery(name), true)).getCalendars().isEmpty());
	}

	@Test
	void calendarQueryAndCalendarJobsQueryShowCalendarsTheirVersionsAndJobs() throws Exception {
		Name name = Name.parse("/cq/days");
		Calendar days = new Calendar(name, "days").addInclusiveCalendar(URI.create("melrelix:/calendar/Daily"));
		send(admin, new CalendarCommand(days, CalendarCommand.Action.CREATE), true);
		send(admin, new CalendarCommand(days.setDescription("every day"), CalendarCommand.Action.UPDATE), true);
		// The job is loaded straight into the server rather than sent as a command. Its reference
		// to /cq/days is counted by the filter query and blocks the DELETE below.
		server.load(new TriggerJob().fromJSON(new JSONObject("{name:'/cq/job', calendar:'/cq/days'}")));

		CalendarQuery.Response byFilter = send(admin, new CalendarQuery().setFilter(new Filter("every day")), true);
		// Versions 0 and -1 give the current description first and then the one before the update.
		CalendarQuery.Response versions = send(admin, new CalendarQuery(name, List.of("0", "-1")), true);
		CalendarJobsQuery.Response jobs = send(admin, new CalendarJobsQuery(name), true);
		CalendarJobsQuery.Response unknown = send(admin, new CalendarJobsQuery(Name.parse("/cq/none")), false);
		CalendarCommand.Response delete = send(admin, new CalendarCommand(name, CalendarCommand.Action.DELETE), false);

		assertEquals(1, byFilter.getCalendar().getJobReferenceCount());
		assertEquals(List.of("every day", "days"), versions.getCalendars().stream().map(Calendar::getDescription)
			.collect(Collectors.toList()));
		assertEquals(Set.of(Name.parse("/cq/job")), jobs.getJobs());
		assertEquals("Calendar /cq/none does not exist", unknown.getResult().getMessage());
		assertEquals("Calendar /cq/days has one or more references", delete.getResult().getMessage());
	}

	@Test
	void aCalendarIncludesItsInclusiveAndLeavesOutItsExclusiveDaysInTheJobsTimeZone() throws Exception {
		// The work calendar includes weekdays and leaves out the event day of the .ics file.
		send(admin, new CalendarCommand(new Calendar(Name.parse("/inc/work")).addInclusiveCalendar(WEEKDAY)
			.addExclusiveCalendar(file), CalendarCommand.Action.CREATE), true);
		// Calendar instances come straight from the server's CalendarManager, one per job, so the
		// same calendar is checked in each job's time zone.
		CalendarManager calendars = CalendarManager.getInstance(server.hazelcast());
		CalendarInstance sydney = calendars.getCalendarInstance(new TriggerJob()
			.fromJSON(new JSONObject("{name:'/inc/j', calendar:'/inc/work', timeZone:'Australia/Sydney'}")));
		CalendarInstance utc = calendars.getCalendarInstance(new TriggerJob()
			.fromJSON(new JSONObject("{name:'/inc/k', calendar:'/inc/work', timeZone:'UTC'}")));
		ZoneId zone = ZoneId.of("Australia/Sydney");
		// Monday 28 December, 00:30 in Sydney, is still Sunday in UTC.
		long mondayInSydney = millis(2026, 12, 28, 0, zone) + 30 * 60000;

		// Noon in Sydney on three days: the day before the event is included, the event day is
		// left out by the exclusive calendar, and the day after is left out as well.
		assertTrue(sydney.isTimeIncluded(millis(2026, 12, 24, 12, zone)));
		assertFalse(sydney.isTimeIncluded(millis(2026, 12, 25, 12, zone)));
		assertFalse(sydney.isTimeIncluded(millis(2026, 12, 26, 12, zone)));
		assertTrue(sydney.isTimeIncluded(mondayInSydney));
		// The same instant is included in Sydney but not in UTC, so the job's time zone decides
		// which day is tested.
		assertFalse(utc.isTimeIncluded(mondayInSydney));
	}

	/**
	 * Epoch milliseconds at the start of the given hour on that day in the zone; callers add
	 * minutes as needed.
	 */
	static long millis(int year, int month, int day, int hour, ZoneId zone) {
		return ZonedDateTime.of(year, month, day, hour, 0, 0, 0, zone).toInstant().toEpochMilli();
	}
}
