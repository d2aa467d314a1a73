package com.melrelix.core;

import com.melrelix.messaging.proto.ProtoTime;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalTime;

/**
 * A time of day to the second, as used by daily and monthly schedules. Its text form is
 * "HH:mm:ss", e.g. "09:30:00".
 */
public class Time {

    private LocalTime time;

    /**
     * Midnight.
     */
    public Time() {
        this(LocalTime.MIDNIGHT);
    }

    /**
     * @throws java.time.DateTimeException if a field is out of range, e.g. hour 24
     */
    public Time(int hour, int minute, int second) {
        this(LocalTime.of(hour, minute, second));
    }

    /**
     * Parses "HH:mm" or "HH:mm:ss", as written by toString().
     *
     * @throws java.time.format.DateTimeParseException if the text is not a time
     */
    public Time(String time) {
        this(LocalTime.parse(time));
    }

    /**
     * Fractions of a second are dropped.
     */
    public Time(LocalTime time) {
        this.time = time.withNano(0);
    }

    public int getHour() {
        return time.getHour();
    }

    public int getMinute() {
        return time.getMinute();
    }

    public int getSecond() {
        return time.getSecond();
    }

    public LocalTime getTime() {
        return time;
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d:%02d", getHour(), getMinute(), getSecond());
    }

    public ProtoTime.Time.Builder toProto() {
        return ProtoTime.Time.newBuilder().setHour(getHour()).setMinute(getMinute()).setSecond(getSecond());
    }

    /**
     * Reads this time from the bytes of a ProtoTime.Time and returns it. A field out of range
     * throws DateTimeException.
     */
    public Time fromProto(byte[] bytes) throws InvalidProtocolBufferException {
        ProtoTime.Time proto = ProtoTime.Time.parseFrom(bytes);
        time = LocalTime.of(proto.getHour(), proto.getMinute(), proto.getSecond());
        return this;
    }
}
