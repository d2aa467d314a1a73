/*
 * Sends a time of day, by default the moment the object is built, as separate hour, minute and
 * second fields.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTime;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalTime;

public class Time implements Message<Time> {
    private static final String MESSAGE_TAG = "time";
    /**
     * Captured when the instance is created. A receiver's fromProto replaces it.
     */
    private LocalTime time = LocalTime.now();

    public LocalTime getTime() { return time; }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoTime.Time.Builder toProto() {
        ProtoTime.Time.Builder builder = ProtoTime.Time.newBuilder();
        builder.setHour(time.getHour());
        builder.setMinute(time.getMinute());
        // Nanoseconds are dropped, so 10:15:30.75 arrives as 10:15:30.
        builder.setSecond(time.getSecond());
        return builder;
    }

    @Override
    public Time fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoTime.Time proto = ProtoTime.Time.parseFrom(data);
        // LocalTime.of throws DateTimeException when a field is out of range, such as hour 24.
        time = LocalTime.of(proto.getHour(),proto.getMinute(), proto.getSecond());
        return this;
    }
}
