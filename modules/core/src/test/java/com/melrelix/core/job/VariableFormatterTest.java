/*
 * Tests VariableFormatter, which expands "{{ ... }}" placeholders from the run time, the job, the
 * triggering Status and the job's properties. It also tests Job.expand, which returns an expanded
 * copy of a job. Times are rendered in the job's zone, here Sydney, and each expansion builds a
 * new formatter from the same trigger and run time. The static VariableFormatter.expand fills
 * placeholders only from a map and leaves run-time ones as written.
 */
package com.melrelix.core.job;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.FileUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;

import java.io.File;
import java.time.Instant;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class VariableFormatterTest {

    /** 23:30 UTC on 29 February 2024 is 10:30 AEDT on 1 March 2024 in Sydney. */
    private static final long TIME = Instant.parse("2024-02-29T23:30:00Z").toEpochMilli();

    /**
     * Supplies the name, user, host, description and Sydney zone that the job.* and time
     * placeholders read.
     */
    private static CommandJob job() {
        CommandJob job = new CommandJob(Name.parse("/prod/backup/dump"));
        job.setUserName("ops").setHostName("db1");
        job.setDescription("Nightly backup").setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
        return job;
    }

    /**
     * The trigger finished half an hour before TIME, which reads as 10:00 in Sydney. Its exit
     * value and message feed the trigger.* placeholders.
     */
    private static Status trigger() {
        Status status = new Status(Name.parse("/prod/etl/load")).setExitValue(3).setMessage("disk full");
        return status.setTimestamp(Instant.parse("2024-02-29T23:00:00Z").toEpochMilli());
    }

    private static String expand(Job job, String format) {
        return new VariableFormatter(job, trigger(), TIME).expand(format);
    }

    @Test
    void timeIsFormattedInTheJobZoneAfterItsOffset() {
        CommandJob job = job();
        // An offset such as +1d, -1M or +2h is applied before formatting, and an optional pattern
        // follows it. Without a pattern, the default time-then-day/month/year form is used.
        // "epoch" prints milliseconds, here TIME minus 3,600,000. Spaces inside the braces are
        // optional.
        assertEquals("2024-03-01 10:30", expand(job, "{{ time yyyy-MM-dd HH:mm }}"));
        assertEquals("2024-03-02", expand(job, "{{ time +1d yyyy-MM-dd }}"));
        assertEquals("2024-02-01", expand(job, "{{time -1M yyyy-MM-dd}}"));
        assertEquals("12:30:00 01/03/2024", expand(job, "{{ time +2h }}"));
        assertEquals("10:30:00 01/03/2024", expand(job, "{{ time }}"));
        assertEquals(Long.toString(TIME - 3_600_000L), expand(job, "{{ time -1h epoch }}"));
    }

    @Test
    void triggerFieldsComeFromTheTriggeringStatus() {
        // The result label Error, the value 3 and the message come from the status, and "short"
        // keeps only the last name segment. trigger.time.next expands to nothing here. With a null
        // trigger, the trigger fields expand to empty text.
        assertEquals("/prod/etl/load|load|Error|3|disk full|2024-03-01 10:00|",
                     expand(job(), "{{ trigger.name }}|{{ trigger.name short }}|{{ trigger.result }}|{{ trigger.value }}"
                                   + "|{{ trigger.message }}|{{ trigger.time yyyy-MM-dd HH:mm }}|{{ trigger.time.next }}"));
        assertEquals("[]", new VariableFormatter(job(), null, TIME).expand("[{{ trigger.name }}{{ trigger.result }}]"));
    }

    @Test
    void jobFieldsComeFromTheJob() {
        // "encode" turns the name into its segments joined by underscores, without the leading
        // slash, while "short" keeps only the last segment.
        assertEquals("/prod/backup/dump prod_backup_dump dump ops@db1 Nightly backup",
                     expand(job(), "{{ job.name }} {{ job.name encode }} {{ job.name short }} {{ job.user }}@{{ job.host }}"
                                   + " {{ job.description }}"));
    }

    @Test
    void propertiesExpandRecursivelyAndOverrideBareVariables() {
        CommandJob job = job();
        // Property values are expanded in turn, so FILE pulls in DAY, which formats the run time.
        // A property named time replaces the bare "{{ time }}", but "{{ time yyyy }}" with an
        // argument still formats the run time.
        job.setProperty(new Property("DAY", "{{ time yyyyMMdd }}"));
        job.setProperty(new Property("FILE", "/backup/{{ DAY }}.tar"));
        job.setProperty(new Property("time", "noon"));
        assertEquals("/backup/20240301.tar noon 2024", expand(job, "{{ FILE }} {{ time }} {{ time yyyy }}"));
    }

    @Test
    void selfReferenceStopsAtTheMaximumDepth() {
        CommandJob job = job();
        job.setProperty(new Property("LOOP", "x{{ LOOP }}"));
        // A self-referencing property is expanded eleven times. After that, the remaining
        // placeholder is left as text instead of recursing further.
        assertEquals("x".repeat(11) + "{{ LOOP }}", expand(job, "{{ LOOP }}"));
    }

    @Test
    void unknownVariablesAreDroppedAndRandomStaysInRange() {
        // An unknown name expands to nothing. "random 10 5" yields an integer from 5 to 10
        // inclusive.
        assertEquals("ab", expand(job(), "a{{ nosuch }}b"));
        int value = Integer.parseInt(expand(job(), "{{ random 10 5 }}"));
        assertTrue(value >= 5 && value <= 10, Integer.toString(value));
    }

    @Test
    void staticExpansionLeavesRuntimeVariables() {
        // Only names in the map are replaced, yet "time" stays a placeholder even though the map
        // holds it. Unlike the instance form, an unknown name such as "other" is left as written.
        assertEquals("db1:{{ time }}:{{ other }}",
                     VariableFormatter.expand("{{ host }}:{{ time }}:{{ other }}", Map.of("host", "db1", "time", "T")));
    }

    @Test
    void expandingAJobReturnsAnExpandedCopy() {
        CommandJob job = job();
        job.setCommand(new Command("backup --date={{ time yyyy-MM-dd }}").setInput("user {{ job.user }}"));
        job.setProperty(new Property("OUT", "{{ job.name short }}.log"));
        // expand returns a copy in which the command, the input lines and the properties are
        // expanded, and TZ and PATH properties are added. The output defaults to a log file in the
        // temporary directory named after the encoded job name. The original keeps its raw command
        // and gains no TZ.
        CommandJob expanded = (CommandJob) job.expand(TIME, trigger());
        assertEquals("backup --date=2024-03-01", expanded.getCommand().getCommand());
        assertEquals("user ops", expanded.getCommand().getInput().get(0));
        assertEquals("dump.log", expanded.getProperty("OUT").getValue());
        assertEquals("Australia/Sydney", expanded.getProperty("TZ").getValue());
        assertEquals("/bin:/usr/bin", expanded.getProperty("PATH").getValue());
        assertEquals(new File(FileUtils.temporaryDirectory, "melrelix.prod_backup_dump.log").toURI().toString(),
                     expanded.getOutput().toString());
        assertEquals("backup --date={{ time yyyy-MM-dd }}", job.getCommand().getCommand());
        assertFalse(job.hasProperty("TZ"));
    }
}
