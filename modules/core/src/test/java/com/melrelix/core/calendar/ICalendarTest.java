/*
 * Tests ICalendarData, which loads named iCalendar data from a URI, together with
 * ICalendarInstance and CalendarInstance. The latter two combine an inclusive weekday calendar
 * with an exclusive holiday calendar to decide whether an instant is included and when the next
 * included time falls. Each test writes .ics text into a JUnit temporary directory. The calendar
 * root directory and the default zone are static state, so they are captured per test instance and
 * restored after every test. The tests cover zone-dependent days, rereading a changed file,
 * confinement of file URIs to the root directory, and serializer copies.
 */
package com.melrelix.core.calendar;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.messaging.MessageSerializer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.TimeZone;

import net.fortuna.ical4j.model.CalendarException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ICalendarTest {

    private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");
    private static final TimeZone SYDNEY = TimeZone.getTimeZone("Australia/Sydney");

    /**
     * JUnit creates a new test instance for each test by default, so these fields capture the
     * static values before that test's body can change them.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private final File defaultRoot = ICalendarData.rootDirectory;

    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        // Building and expanding calendars sets the JVM default zone
        TimeZone.setDefault(defaultZone);
        // fileUrisAreConfinedToTheCalendarDirectory reassigns this static field, so it must be put
        // back.
        ICalendarData.rootDirectory = defaultRoot;
    }

    private static String ics(String name, String... days) {
        // Builds a minimal VCALENDAR with CRLF line endings. X-WR-CALNAME supplies the name that
        // getName later returns. Each day becomes an all-day VEVENT lasting one day, with a UID
        // derived from the day so that the UIDs stay distinct.
        StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//coretests//EN\r\nX-WR-CALNAME:" + name + "\r\n");
        for (String day : days) {
            sb.append("BEGIN:VEVENT\r\nUID:").append(day).append("@coretests\r\nDTSTAMP:20240101T000000Z\r\n")
              .append("DTSTART;VALUE=DATE:").append(day).append("\r\nDURATION:P1D\r\nSUMMARY:Holiday\r\nEND:VEVENT\r\n");
        }
        return sb.append("END:VCALENDAR\r\n").toString();
    }

    private Path write(String file, String text) throws IOException {
        return Files.writeString(dir.resolve(file), text);
    }

    /**
     * The result includes a time only when the WEEKDAY calendar includes it and the holiday
     * calendar does not, with both judged in the same zone.
     */
    private static CalendarInstance weekdaysExcept(ICalendarData holidays, TimeZone zone) {
        CalendarInstance calendar = new CalendarInstance("business-" + zone.getID());
        calendar.addInclusiveCalendar(new ICalendarInstance(ICalendarData.WEEKDAY, zone));
        calendar.addExclusiveCalendar(new ICalendarInstance(holidays, zone));
        return calendar;
    }

    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    void fileCalendarExcludesItsDaysFromWeekdays() throws IOException {
        Path file = write("holidays.ics", ics("Holidays", "20241225", "20241226"));
        ICalendarData holidays = new ICalendarData(file.toUri());
        assertEquals("Holidays", holidays.getName());
        // The URI path reported by the data is the canonical path of the written file.
        assertEquals(file.toFile().getCanonicalPath(), new File(holidays.getURI().getPath()).getPath());

        CalendarInstance calendar = weekdaysExcept(holidays, LONDON);
        // Every probe is at 12:00 UTC, which London in winter reads as the same day. The weekday
        // before the holidays is included, both holiday days are excluded, and the Saturday is
        // excluded as a weekend day.
        assertTrue(calendar.isTimeIncluded(at("2024-12-24T12:00:00Z")));   // Tuesday
        assertFalse(calendar.isTimeIncluded(at("2024-12-25T12:00:00Z")));  // Christmas
        assertFalse(calendar.isTimeIncluded(at("2024-12-26T12:00:00Z")));  // Boxing Day
        assertTrue(calendar.isTimeIncluded(at("2024-12-27T12:00:00Z")));   // Friday
        assertFalse(calendar.isTimeIncluded(at("2024-12-28T12:00:00Z")));  // Saturday
        // From noon on the first holiday, the next included time skips the second holiday. It
        // lands at the start of the following weekday, which is midnight in London and therefore
        // midnight UTC in winter.
        assertEquals(at("2024-12-27T00:00:00Z"), calendar.getNextIncludedTime(at("2024-12-25T12:00:00Z")));
    }

    @Test
    void daysFollowTheZoneOfTheInstance() throws IOException {
        ICalendarData holidays = new ICalendarData(write("holidays.ics", ics("Holidays", "20241225")).toUri());
        // 20:00 UTC is still the day before the holiday in London, but already 07:00 on the
        // holiday in Sydney at UTC+11, so only the Sydney calendar excludes it.
        long christmasEveInLondon = at("2024-12-24T20:00:00Z");  // 07:00 on Christmas Day in Sydney
        assertTrue(weekdaysExcept(holidays, LONDON).isTimeIncluded(christmasEveInLondon));
        assertFalse(weekdaysExcept(holidays, SYDNEY).isTimeIncluded(christmasEveInLondon));
    }

    @Test
    void noInclusiveCalendarIncludesNothing() throws IOException {
        // With only an exclusive calendar, nothing is included, not even a weekday that is not a
        // holiday.
        CalendarInstance calendar = new CalendarInstance("only-holidays");
        calendar.addExclusiveCalendar(new ICalendarInstance(
            new ICalendarData(write("holidays.ics", ics("Holidays", "20241225")).toUri()), LONDON));
        assertFalse(calendar.isTimeIncluded(at("2024-12-24T12:00:00Z")));
    }

    @Test
    void updateRereadsAChangedFileOnly() throws IOException {
        Path file = write("holidays.ics", ics("Holidays", "20241225"));
        ICalendarData holidays = new ICalendarData(file.toUri());
        // Right after loading, update reports no change. The modification time is then set 10,000
        // ms past getLastModified so the rewritten file counts as newer. update returns true, and
        // both the new name and the added day take effect.
        assertFalse(holidays.update());
        write("holidays.ics", ics("Feiertage", "20241225", "20241226"));
        Files.setLastModifiedTime(file, FileTime.fromMillis(holidays.getLastModified() + 10_000));
        assertTrue(holidays.update());
        assertEquals("Feiertage", holidays.getName());
        assertFalse(weekdaysExcept(holidays, LONDON).isTimeIncluded(at("2024-12-26T12:00:00Z")));
    }

    @Test
    void fileUrisAreConfinedToTheCalendarDirectory() throws IOException {
        Files.createDirectory(dir.resolve("cal"));
        Files.writeString(dir.resolve("cal/inside.ics"), ics("Inside", "20241225"));
        write("outside.ics", ics("Outside", "20241225"));
        // With the root set, a "file:/" URI is resolved under that directory. "/inside.ics" loads
        // the file inside "cal", while "/../outside.ics" points outside the root and raises
        // CalendarException.
        ICalendarData.rootDirectory = dir.resolve("cal").toFile();

        ICalendarData inside = new ICalendarData(URI.create("file:/inside.ics"));
        assertEquals("Inside", inside.getName());
        assertEquals(dir.resolve("cal/inside.ics").toFile().getCanonicalPath(), new File(inside.getURI().getPath()).getPath());
        assertThrows(CalendarException.class, () -> new ICalendarData(URI.create("file:/../outside.ics")));
    }

    @Test
    void missingFilesAndUrisWithoutSchemeAreRefused() {
        // A file that does not exist and a URI without a scheme both raise CalendarException at
        // construction.
        assertThrows(CalendarException.class, () -> new ICalendarData(dir.resolve("none.ics").toUri()));
        assertThrows(CalendarException.class, () -> new ICalendarData(URI.create("holidays.ics")));
    }

    @Test
    void dataRoundTripsThroughTheSerializer() throws IOException {
        ICalendarData holidays = new ICalendarData(write("holidays.ics", ics("Holidays", "20241225")).toUri());
        // MessageSerializer.duplicate returns an ICalendarData that keeps the URI and name and
        // still excludes the holiday when combined with weekdays.
        ICalendarData copy = (ICalendarData) new MessageSerializer().duplicate(holidays);
        assertEquals(holidays.getURI(), copy.getURI());
        assertEquals("Holidays", copy.getName());
        assertFalse(weekdaysExcept(copy, LONDON).isTimeIncluded(at("2024-12-25T12:00:00Z")));
    }
}
