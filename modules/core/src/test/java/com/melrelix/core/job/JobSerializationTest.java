/*
 * Checks that each job type comes back unchanged from JSON, protobuf and MessageSerializer round
 * trips. It also checks that diff reports changes and hides secret values unless asked, that a
 * summary keeps only its outline, and that bad JSON is refused. The jobs source builds one job per
 * type with type-specific settings, and the common helper adds a description, a Berlin zone and
 * schedules of seven kinds. assertSameJob compares a copy against its source by exact class, by an
 * empty diff and by JSON similarity.
 */
package com.melrelix.core.job;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.City;
import com.melrelix.core.Day;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.Time;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.DateSchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.core.schedule.SolarSchedule;
import com.melrelix.messaging.MessageSerializer;

import java.net.URI;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class JobSerializationTest {

    /**
     * Sets a description built from the type label and the Europe/Berlin zone, adds the given
     * schedules in order, and returns the same job so the result can go straight into the stream.
     */
    private static Job common(Job job, Schedule... schedules) {
        job.setDescription("A " + job.getType().getLabel() + " job").setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        for (Schedule schedule : schedules) {
            job.addSchedule(schedule);
        }
        return job;
    }

    static Stream<Job> jobs() throws Exception {
        CommandJob command = new CommandJob(Name.parse("/jobs/command"));
        command.setUserName("ops").setHostName("db1");
        command.setCommand(new Command("pg_dump prod").setInput("line 1", "line 2"));
        // The fourth argument true is what diffHidesSecretValuesUnlessAsked relies on when it
        // changes this value and expects it hidden from diff(copy, false).
        command.setProperty(new Property("PGPASSWORD", "s3cret", Property.Type.ENVIRONMENT, true));
        command.setProperty(new Property("retries", "3", Property.Type.VARIABLE, false));
        command.addCondition(new Condition(Condition.Type.ALL, Name.parse("/jobs/url"), null, Status.Result.SUCCESS,
                                           new Period(2, Period.Unit.HOUR)));
        // summaryCarriesOnlyTheOutline expects the DISABLED mode set here to survive in the
        // summary, and the calendar and output URL must round-trip too.
        command.setMode(Job.Mode.DISABLED).setCalendar(Name.parse("/calendar/Weekday"))
               .setOutput(new URL("file:/var/log/command.log"));
        // The KILL action of the cron schedule is still reported by isAction in the summary, even
        // though the summary carries no schedules.
        common(command, new CronSchedule(null, Job.Action.KILL, "0 23 * * 1-5"),
               new DailySchedule(new Time(6, 0, 0), Day.SATURDAY));

        ContainerJob container = new ContainerJob(Name.parse("/jobs/container"));
        container.setImageName("alpine:3").setUserName("app");
        container.setCommand(new Command("echo hello"));
        common(container, new MonthlySchedule(new Time(1, 2, 3), Day.TUESDAY, 2));

        CustomJob custom = new CustomJob(Name.parse("/jobs/custom"));
        custom.setProperty(new Property("endpoint", "queue-a", Property.Type.PARAMETER, false));
        common(custom, new DateSchedule(LocalDateTime.of(2030, 1, 15, 9, 30)));

        // The subject holds an unexpanded "{{ time }}" placeholder and the body a newline, and
        // both must come back as written.
        MailJob mail = new MailJob(Name.parse("/jobs/mail"), "ops@example.com", "Report {{ time }}", "Done.\nBye");
        common(mail, new RepeatSchedule(new Period(90, Period.Unit.MINUTE), LocalDateTime.of(2024, 1, 1, 8, 0)));

        SQLJob sql = new SQLJob(Name.parse("/jobs/sql"));
        sql.setURL(new URI("jdbc:postgresql://127.0.0.1/prod")).setSQL(List.of("delete from t;", "vacuum;"));
        sql.setProperty(new Property("user", "dba", Property.Type.PARAMETER, false));
        common(sql, new CalendarSchedule(CalendarSchedule.Boundary.BOTH, CalendarSchedule.Direction.AFTER,
                                         new Period(15, Period.Unit.MINUTE)));

        TriggerJob trigger = new TriggerJob(Name.parse("/jobs/trigger"));
        trigger.setDelay(new Period(5, Period.Unit.MINUTE));
        trigger.addCondition(new Condition(Condition.Type.ANY, Name.parse("/jobs/sql"), Status.State.STOPPED,
                                           Status.Result.ERROR, null));
        common(trigger, new SolarSchedule(null, Job.Action.START, SolarSchedule.Zenith.NAUTICAL, SolarSchedule.Event.SUNSET,
                                          false, new Period(30, Period.Unit.MINUTE), City.getCityByName("Sydney")));

        URLJob url = new URLJob(Name.parse("/jobs/url"), new URL("http://127.0.0.1:8080/hook"), URLJob.Method.POST);
        url.setContent("a=1", "b=2");
        url.setProperty(new Property("Content-Type", "text/plain", Property.Type.HEADER, false));
        common(url, new MonthlySchedule(null, Job.Action.START, new Time(17, 0, 0), Day.WEEKDAY, 1, true));

        // CalendarUpdateJob is added through its no-argument constructor and without the common
        // helper, so a job with nothing set is round-tripped too.
        return Stream.of(command, container, custom, mail, sql, trigger, url, new CalendarUpdateJob());
    }

    private static void assertSameJob(Job expected, Job actual) {
        // A non-empty diff is rendered as the failure message. The diff must be empty for both the
        // diff and the JSON check to pass.
        assertSame(expected.getClass(), actual.getClass());
        assertEquals(0, expected.diff(actual, true).length(), () -> expected.diff(actual, true).toString());
        assertTrue(expected.toJSON(true).similar(actual.toJSON(true)), () -> actual.toJSON(true).toString());
    }

    @ParameterizedTest
    @MethodSource("jobs")
    void roundTripsThroughJson(Job job) throws Exception {
        // The JSON is turned into text and parsed again before fromJSON, so only what survives as
        // plain JSON text reaches the copy. The copy starts from the job class's no-argument
        // constructor.
        Job copy = job.getClass().getDeclaredConstructor().newInstance().fromJSON(new JSONObject(job.toJSON(true).toString()));
        assertSameJob(job, copy);
        assertEquals(job.getSchedules().size(), copy.getSchedules().size());
    }

    @ParameterizedTest
    @MethodSource("jobs")
    void roundTripsThroughProtobuf(Job job) throws Exception {
        // parseFromProto receives only bytes, so the concrete class must come from the message.
        // assertSameJob then checks that class, and a MessageSerializer duplicate must match as
        // well.
        Job copy = Job.parseFromProto(job.toProto().build().toByteArray());
        assertSameJob(job, copy);
        assertEquals(job.getSchedules().size(), copy.getSchedules().size());
        assertEquals(job.getMode(), copy.getMode());
        assertSameJob(job, (Job) new MessageSerializer().duplicate(job));
    }

    @Test
    void urlContentKeepsABlankFirstLine() throws Exception {
        URLJob job = new URLJob(Name.parse("/jobs/url"), new URL("http://127.0.0.1:8080/hook"), URLJob.Method.POST);
        // A blank first content line survives the protobuf round trip, while setContent with a
        // single empty string leaves an empty list.
        URLJob copy = (URLJob) Job.parseFromProto(job.setContent("", "a=1").toProto().build().toByteArray());
        assertEquals(List.of("", "a=1"), copy.getContent());
        assertEquals(List.of(), job.setContent("").getContent());
    }

    @Test
    void diffReportsEachChangedField() throws Exception {
        // Uses the URL job from the shared source. After the method, description and schedules are
        // changed, the diff keys are exactly those three. The method entry holds the old value
        // first and the new one second, and isDuplicate reports false.
        URLJob job = (URLJob) jobs().filter(j -> j instanceof URLJob).findFirst().get();
        URLJob copy = (URLJob) Job.parseFromProto(job.toProto().build().toByteArray());
        copy.setMethod(URLJob.Method.PUT).setDescription("changed");
        copy.addSchedule(new RepeatSchedule(new Period(1, Period.Unit.HOUR)));
        JSONObject diff = job.diff(copy, true);
        assertEquals(java.util.Set.of("method", "description", "schedules"), diff.keySet());
        assertEquals("POST", diff.getJSONArray("method").getString(0));
        assertEquals("PUT", diff.getJSONArray("method").getString(1));
        assertFalse(job.isDuplicate(copy));
    }

    @Test
    void diffHidesSecretValuesUnlessAsked() throws Exception {
        CommandJob job = (CommandJob) jobs().findFirst().get();
        // The copy constructor gives a separate job in which only the secret property is changed.
        // Its new value appears in the diff only when true is passed.
        CommandJob copy = new CommandJob(job);
        copy.setProperty(new Property("PGPASSWORD", "other", Property.Type.ENVIRONMENT, true));
        assertFalse(job.diff(copy, false).toString().contains("other"));
        assertTrue(job.diff(copy, true).toString().contains("other"));
    }

    @Test
    void summaryCarriesOnlyTheOutline() throws Exception {
        CommandJob job = (CommandJob) jobs().findFirst().get();
        // toProto(true) builds a summary: the name, mode and KILL action remain, but no schedules
        // come back and the host name is empty.
        CommandJob summary = (CommandJob) Job.parseFromProto(job.toProto(true).build().toByteArray());
        assertEquals(job.getName(), summary.getName());
        assertEquals(Job.Mode.DISABLED, summary.getMode());
        assertFalse(summary.hasSchedule());
        assertEquals("", summary.getHostName());
        assertTrue(summary.isAction(Job.Action.KILL));
    }

    @Test
    void badJsonIsRefused() {
        // An unknown zone ID, a schedule type of WEEKLY and a DAILY time of 25:00 each make
        // fromJSON throw JSONException. The same object is edited between steps, so each later
        // case differs from a valid job only in the field under test.
        JSONObject json = new JSONObject().put("name", "/jobs/x").put("timeZone", "Mars/Base");
        assertThrows(JSONException.class, () -> new CustomJob().fromJSON(json));
        json.put("timeZone", "UTC").put("schedules", new org.json.JSONArray().put(new JSONObject().put("type", "WEEKLY")));
        assertThrows(JSONException.class, () -> new CustomJob().fromJSON(json));
        json.put("schedules", new org.json.JSONArray().put(new JSONObject().put("type", "DAILY").put("time", "25:00")));
        assertThrows(JSONException.class, () -> new CustomJob().fromJSON(json));
    }

}
