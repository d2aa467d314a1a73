/*
 * Covers Period parsing, unit caps, formatting, comparison and protobuf round trips, plus Time
 * parsing and its own round trip. It also covers the TimeUtils helpers that parse, format and
 * compare timestamps in a given zone. Sydney is used where the result depends on a zone offset, so
 * the expected text differs from UTC. The relative-day test reads the system clock, and
 * getTimeZone("Current") reads the JVM default zone.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class PeriodAndTimeTest {

    private static final TimeZone SYDNEY = TimeZone.getTimeZone("Australia/Sydney");

    @Test
    void parsesLongAndShortForms() {
        // Units accept full words in any case or single letters, where lower-case "m" is minute
        // and upper-case "M" is month. getSeconds for three weeks is 3 × 7 × 86400 = 1,814,400.
        Period p = new Period("5 Minutes");
        assertEquals(5, p.getValue());
        assertEquals(Period.Unit.MINUTE, p.getUnit());
        assertEquals(Period.Unit.MINUTE, new Period("5m").getUnit());
        assertEquals(Period.Unit.MONTH, new Period("5M").getUnit());
        assertEquals(Period.Unit.MILLISECOND, new Period("250 ms").getUnit());
        assertEquals(3 * 7 * 86400L, new Period("3W").getSeconds());
    }

    @Test
    void refusesBadTextAndUnitsAboveTheCap() {
        // Non-numeric and negative counts, unknown units and oversized counts are refused. The
        // second constructor argument caps the unit, so weeks are refused under a DAY cap while
        // days are accepted.
        assertThrows(IllegalArgumentException.class, () -> new Period("five minutes"));
        assertThrows(IllegalArgumentException.class, () -> new Period("-5 minutes"));
        assertThrows(IllegalArgumentException.class, () -> new Period("5x"));
        assertThrows(IllegalArgumentException.class, () -> new Period("99999999999 seconds"));
        assertThrows(IllegalArgumentException.class, () -> new Period("2 weeks", Period.Unit.DAY));
        assertEquals(Period.Unit.DAY, new Period("2 days", Period.Unit.DAY).getUnit());
    }

    @Test
    void formatsWithAndWithoutCount() {
        // toString omits a count of one unless toString(true) is called, and pluralises larger
        // counts. asString(true) gives the short "5M" form. The last line checks that the long
        // form of 90 minutes parses back to an equal Period.
        assertEquals("minute", new Period(1, Period.Unit.MINUTE).toString());
        assertEquals("1 minute", new Period(1, Period.Unit.MINUTE).toString(true));
        assertEquals("2 hours", new Period(2, Period.Unit.HOUR).toString());
        assertEquals("5M", new Period(5, Period.Unit.MONTH).asString(true));
        assertEquals(new Period(90, Period.Unit.MINUTE), new Period(new Period(90, Period.Unit.MINUTE).toString()));
    }

    @Test
    void comparesByMonthsThenSeconds() {
        // Equality and hashing go by length rather than unit, so 60 seconds equals a minute and
        // twelve months equals a year. Months are compared before seconds. "1M" is above "0s"
        // because it has one month against none, and below "10Y" because 1 is less than 120
        // months.
        assertEquals(new Period("1 minute"), new Period("60 seconds"));
        assertEquals(new Period("1 minute").hashCode(), new Period("60s").hashCode());
        assertTrue(new Period("1h").compareTo(new Period("59m")) > 0);
        assertEquals(new Period("1 year"), new Period("12 months"));
        assertTrue(new Period("1M").compareTo(new Period("10Y")) < 0);
        assertTrue(new Period("1M").compareTo(new Period("0s")) > 0);
    }

    @Test
    void periodRoundTripsThroughProto() throws Exception {
        // The target starts as one year, so the check fails if fromProto keeps any of its earlier
        // unit or value. Both a second-based and a week-based period are tried.
        for (Period period : List.of(new Period(7, Period.Unit.SECOND), new Period(3, Period.Unit.WEEK))) {
            Period copy = new Period(1, Period.Unit.YEAR).fromProto(period.toProto().build().toByteArray());
            assertEquals(period.getUnit(), copy.getUnit());
            assertEquals(period.getValue(), copy.getValue());
        }
    }

    @Test
    void timeParsesFormatsAndRoundTrips() throws Exception {
        // Time prints hours, minutes and seconds zero-padded, and survives a protobuf round trip
        // into a fresh Time. Hour 25 is refused with DateTimeParseException.
        Time time = new Time("09:30");
        assertEquals("09:30:00", time.toString());
        assertEquals("23:59:58", new Time().fromProto(new Time(23, 59, 58).toProto().build().toByteArray()).toString());
        assertThrows(DateTimeParseException.class, () -> new Time("25:00"));
    }

    @Test
    void parsesUserDateTimeInTheGivenZone() throws ParseException {
        // The user format is time first, then day/month/year. With a zone, the result is epoch
        // milliseconds for that local time in the zone. Without a zone, a LocalDateTime is
        // returned and the hour may overflow, so "25:05" on one day becomes 01:05 on the next.
        long expected = ZonedDateTime.of(2024, 12, 25, 13, 45, 7, 0, ZoneId.of("Australia/Sydney")).toInstant().toEpochMilli();
        assertEquals(expected, TimeUtils.parseDateTime("13:45:07 25/12/2024", SYDNEY));
        assertEquals(LocalDateTime.of(2024, 1, 2, 1, 5, 0), TimeUtils.parseDateTime("25:05 2/1/2024"));
        assertThrows(ParseException.class, () -> TimeUtils.parseDateTime("tomorrow", SYDNEY));
    }

    @Test
    void formatsTimestampsInAZone() {
        // 08:05:09 UTC is 18:05:09 in Sydney, which is ten hours ahead at that time of year. A
        // valid custom pattern is honoured, while an unparseable one falls back to the default
        // day/month/year form.
        long t = ZonedDateTime.of(2024, 7, 1, 8, 5, 9, 0, ZoneId.of("UTC")).toInstant().toEpochMilli();
        assertEquals("18:05:09 01/07/2024", TimeUtils.formatDateTime(t, SYDNEY));
        assertEquals("01/07/2024", TimeUtils.formatDate(t, SYDNEY));
        assertEquals("18:05:09", TimeUtils.formatTime(t, SYDNEY));
        assertEquals("2024-07-01", TimeUtils.formatDate(t, SYDNEY, "yyyy-MM-dd"));
        assertEquals("01/07/2024", TimeUtils.formatDate(t, SYDNEY, "not a 'pattern"));
    }

    @Test
    void formatsRelativeToToday() {
        // format appends "today" or "tomorrow" for the current and the next day in the zone, and
        // prints the full date for a day far in the past.
        long now = System.currentTimeMillis();
        assertTrue(TimeUtils.format(new Date(now), SYDNEY, false).endsWith(" today"));
        assertTrue(TimeUtils.format(new Date(now + 86_400_000L), SYDNEY, false).endsWith(" tomorrow"));
        long t = ZonedDateTime.of(2001, 2, 3, 4, 5, 6, 0, ZoneId.of("Australia/Sydney")).toInstant().toEpochMilli();
        assertEquals("04:05:06 03/02/2001", TimeUtils.format(new Date(t), SYDNEY, false));
    }

    @Test
    void formatsDurations() {
        // 3,723,004 ms is 1 h 2 min 3 s 4 ms. The true flag pads the hours and adds milliseconds.
        // The default drops leading zeros and milliseconds, omits zero hours, and prints "0" for
        // less than a second.
        assertEquals("01:02:03.004", TimeUtils.formatDuration(3_723_004L, true));
        assertEquals("1:02:03", TimeUtils.formatDuration(3_723_004L));
        assertEquals("1:05", TimeUtils.formatDuration(65_000L));
        assertEquals("0", TimeUtils.formatDuration(999L));
    }

    @Test
    void findsTimeZonesIgnoringCase() {
        // Lookup ignores case, returns null for an unknown ID, and maps "Current" to the JVM
        // default zone.
        assertEquals("Europe/London", TimeUtils.getTimeZone("europe/london").getID());
        assertNull(TimeUtils.getTimeZone("Mars/Olympus"));
        assertEquals(TimeZone.getDefault(), TimeUtils.getTimeZone("Current"));
    }

    @Test
    void sameDayIsJudgedInTheZone() {
        // The two instants are one hour apart. In UTC they fall at 13:30 and 14:30, so they share
        // a day. In Sydney (UTC+10) they fall at 23:30 and 00:30, which straddles midnight.
        long a = ZonedDateTime.of(2024, 7, 1, 13, 30, 0, 0, ZoneId.of("UTC")).toInstant().toEpochMilli();
        long b = a + 60 * 60_000L;
        assertTrue(TimeUtils.isSameDay(a, b, TimeZone.getTimeZone("UTC")));
        assertFalse(TimeUtils.isSameDay(a, b, SYDNEY));
    }

    @Test
    void sortsMonthNamesInCalendarOrder() {
        // Month names sort in calendar order whatever their case, and a name that is not a month
        // sorts after them.
        List<Name> sorted = TimeUtils.sortMonths(List.of(Name.parse("/cal/March"), Name.parse("/cal/january"),
                                                          Name.parse("/cal/December"), Name.parse("/cal/other")));
        assertEquals(List.of(Name.parse("/cal/january"), Name.parse("/cal/March"), Name.parse("/cal/December"),
                             Name.parse("/cal/other")), sorted);
    }
}
