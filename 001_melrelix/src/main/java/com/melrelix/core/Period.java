/*
 * Represents a duration as a non-negative count of one unit. It is parsed from text such as "5
 * minutes" or "5m", rendered back in long or compact form, and exchanged as the ProtoTime.Period
 * protobuf message. The nested Unit enum holds each unit's length in milliseconds, which
 * getSeconds, getMilliseconds, hashCode and compareTo rely on. Months and years have no fixed
 * length and are counted separately through getMonths. OptionHandler lets args4j build a Period
 * from a command-line argument through the String constructor.
 */
package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTime;
import com.google.protobuf.InvalidProtocolBufferException;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/**
 * A count of one unit. Comparison and equality use whole months, then whole seconds, so "1 year"
 * equals "12 months" and "1 minute" equals "60 seconds"; hashing uses the seconds alone.
 */
public class Period implements Message<Period>, Duplicatable<Period>, Comparable<Period> {

    /**
     * Declaration order runs from shortest to longest, and it matters: the maxUnit check in the
     * String constructor compares ordinals.
     */
    public enum Unit {
        MILLISECOND(1L, "Millisecond", "ms"),
        SECOND(1000L, "Second", "s"),
        MINUTE(1000L * 60L, "Minute", "m"),
        HOUR(1000L * 60L * 60L, "Hour", "h"),
        DAY(1000L * 60L * 60L * 24L, "Day", "D"),
        WEEK(1000L * 60L * 60L * 24L * 7L, "Week", "W"),
        /**
         * With zero milliseconds, month and year periods convert to 0 seconds and 0 milliseconds;
         * only getMonths gives them a size.
         */
        MONTH(0, "Month", "M"),
        YEAR(0, "Year", "Y");

        Unit(long unitInMilliseconds, String label, String suffix) {
            this.unitInMilliseconds = unitInMilliseconds;
            this.label = label;
            this.suffix = suffix;
        }

        public long getUnitInSeconds() {
            return this.unitInMilliseconds / 1000L;
        }

        public long getMilliseconds(long value) {
            return value * this.unitInMilliseconds;
        }

        /**
         * The product is formed in milliseconds and then truncated, so 1500 ms gives 1 second. The
         * largest int count of weeks, about 2.1e9 times 604,800,000 ms, is near 1.3e18 and fits in
         * a long.
         */
        public long getSeconds(long value) {
            return (value * this.unitInMilliseconds) / 1000L;
        }

        public String getLabel() {
            return label;
        }

        public String getSuffix() {
            return suffix;
        }

        /**
         * Upper-cases the text, drops one trailing S and matches the result against constant
         * names: "hours" gives HOUR and "Second" gives SECOND. Short suffixes such as "ms" or "h"
         * name no constant and give null instead of an exception.
         */
        public static Unit fromString(String value) {
            String s = value.toUpperCase();
            if (s.endsWith("S")) {
                s = s.substring(0, s.length() - 1);
            }
            try {
                return Unit.valueOf(s);
            }
            catch (IllegalArgumentException exception) {
                return null;
            }
        }

        /**
         * Uses the constant name, not the label, so HOUR gives "hour" for 1 and "hours" for any
         * other count, including 0.
         */
        public String toString(long value) {
            return (value == 1L) ? this.toString().toLowerCase() : this.toString().toLowerCase() + "s";
        }

        private long unitInMilliseconds;
        private String label;
        private String suffix;

        static EnumMap<Unit, ProtoTime.Unit> unitMap = new EnumMap<>(Unit.class, ProtoTime.Unit.class);
        public static Unit fromProto(ProtoTime.Unit unit) {
            return unitMap.getA(unit);
        }

        public ProtoTime.Unit toProto() {
            return unitMap.getB(this);
        }
    }

    private static final String MESSAGE_TAG = "period";

    private int value;
    private Unit unit;

    private static final java.util.regex.Pattern REGEX_TIME = java.util.regex.Pattern.compile("^(\\d+)\\s+(ms|millisecond|milliseconds|second|seconds|minute|minutes|hour|hours|day|days|week|weeks|month|months|year|years)$");
    /**
     * The short form is case-sensitive because "m" means minute and "M" means month.
     */
    private static final java.util.regex.Pattern REGEX_TIME_SHORT = java.util.regex.Pattern.compile("^(\\d+)([smhDWMY])$");

    public Period() {
        this(1, Unit.SECOND);
    }

    /**
     * Negative counts are stored as their magnitude, so -5 becomes 5.
     */
    public Period(int value, Unit unit) {
        this.value = value >= 0 ? value : -value;
        this.unit = unit;
    }

    public Period(String value) throws IllegalArgumentException {
        this(value, null);
    }

    public Period(String value, Unit maxUnit) {
        // The long form is matched in lower case, so "5 Hours" works. The short form is tried on
        // the original text so that "3M" stays a month. Both must match the whole string, and the
        // long form needs whitespace before the unit.
        java.util.regex.Matcher m = REGEX_TIME.matcher(value.toLowerCase());
        if (!m.matches()) {
            m = REGEX_TIME_SHORT.matcher(value);
            if (!m.matches()) {
                throw new IllegalArgumentException(Localise.format("invalid period"));
            }
        }
        // A digit run beyond int range makes Integer.parseInt throw NumberFormatException, which
        // is itself an IllegalArgumentException.
        this.value = Integer.parseInt(m.group(1));
        if (this.value < 0) {
            throw new IllegalArgumentException(Localise.format("period value must be greater than or equal to 0"));
        }
        // Every alternative in both regexes has a case here, so unit is always set once a match
        // succeeds.
        switch (m.group(2)) {
            case "millisecond":
            case "milliseconds":
            case "ms":
                unit = Unit.MILLISECOND;
                break;
            case "second":
            case "seconds":
            case "s":
                unit = Unit.SECOND;
                break;
            case "minute":
            case "minutes":
            case "m":
                unit = Unit.MINUTE;
                break;
            case "hour":
            case "hours":
            case "h":
                unit = Unit.HOUR;
                break;
            case "day":
            case "days":
            case "D":
                unit = Unit.DAY;
                break;
            case "week":
            case "weeks":
            case "W":
                unit = Unit.WEEK;
                break;
            case "month":
            case "months":
            case "M":
                unit = Unit.MONTH;
                break;
            case "year":
            case "years":
            case "Y":
                unit = Unit.YEAR;
                break;
        }
        // With maxUnit DAY, "2W", "1 month" and "1Y" are rejected, while "48h" is accepted.
        if ((maxUnit != null) && (unit.ordinal() > maxUnit.ordinal())) {
            throw new IllegalArgumentException(Localise.format("period unit must be less than or equal to %s", maxUnit.getLabel().toLowerCase()));
        }
    }

    public int getValue() {
        return value;
    }

    public Period setValue(int value) {
        this.value = (value >= 0) ? value : -value;
        return this;
    }

    public Unit getUnit() {
        return unit;
    }

    public Period setUnit(Unit unit) {
        this.unit = unit;
        return this;
    }

    public long getSeconds() {
        return this.unit.getSeconds(this.value);
    }

    public long getMilliseconds() {
        return this.unit.getMilliseconds(this.value);
    }

    private long getMonths() {
        // Each year counts as 12 months, so 2 years give 24; every other unit gives 0.
        return (this.unit == Unit.YEAR) ? 12L * this.value : (this.unit == Unit.MONTH) ? this.value : 0L;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * A count of 1 drops the number unless alwaysIncludeValue is set: "hour" versus "1 hour".
     * Other counts always show it, as in "0 minutes".
     */
    public String toString(boolean alwaysIncludeValue) {
        if (this.value == 1) {
            if (alwaysIncludeValue) {
                return String.format("%d %s", this.value, this.unit.toString().toLowerCase());
            }
            return this.unit.toString().toLowerCase();
        }
        return String.format("%d %ss", this.value, this.unit.toString().toLowerCase());
    }

    /**
     * The compact form joins the count and the unit suffix with no space, as in "90m" or "2D".
     */
    public String asString(boolean compact) {
        return compact ? String.format("%d%s", this.value, this.unit.getSuffix()) : toString(true);
    }

    @Override
    public int hashCode() {
        // Periods that compare equal have equal seconds, so they hash alike. Every month or year
        // period hashes to 0.
        return (int) (this.unit.getSeconds(this.value) % Integer.MAX_VALUE);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object ==  null || getClass() != object.getClass()) return false;
        Period period = (Period) object;
        return compareTo(period) == 0;
    }

    @Override
    public int compareTo(Period that) {
        // null sorts before every period. Months and years have no length in seconds, so the
        // months compare first.
        if (that == null) return 1;
        // With months equal, seconds decide: "2 minutes" against "90 seconds" gives 120 - 90 = 30,
        // returned as 1. Reducing the long difference to its sign avoids casting it to int.
        // Sub-second parts are dropped, so 1500 ms and 1 second compare equal.
        long l = this.getMonths() - that.getMonths();
        if (l == 0) l = this.unit.getSeconds(this.value) - that.unit.getSeconds(that.value);
        return (l == 0) ? 0 : (l < 0) ? -1 : 1;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoTime.Period.Builder toProto() {
        ProtoTime.Period.Builder builder = ProtoTime.Period.newBuilder();
        builder.setValue(value);
        // SECOND is written by leaving the unit unset.
        if (unit != Period.Unit.SECOND) {
            builder.setUnit(unit.toProto());
        }
        return builder;
    }

    @Override
    public Period fromProto(byte[] data) throws InvalidProtocolBufferException {
        // Overwrites this instance in place and returns it. Unlike the constructors and setValue,
        // it stores the value as received.
        ProtoTime.Period proto = ProtoTime.Period.parseFrom(data);
        this.value = proto.getValue();
        this.unit = Unit.fromProto(proto.getUnit());
        return this;
    }

    @Override
    public Period duplicate() {
        return new Period(this.value, this.unit);
    }

    public static class OptionHandler extends OneArgumentOptionHandler<Period> {

        public OptionHandler(CmdLineParser parser, OptionDef option, Setter<? super Period> setter) {
            super(parser, option, setter);
        }

        @Override
        protected Period parse(String argument) throws IllegalArgumentException {
            return new Period(argument);
        }
    }
}
