/*
 * Carries a local date and time as separate numeric fields, from year down to second. The
 * no-argument constructor captures the current time, and the protobuf constructor decodes through
 * fromProto.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTime;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDateTime;

public class DateTime implements Message<DateTime> {
    private static final String MESSAGE_TAG = "dateTime";

    private LocalDateTime dateTime;

    public DateTime() {
        this.dateTime = LocalDateTime.now();
    }

    public DateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Turns the message back into bytes so the decoding in fromProto can be reused.
     */
    public DateTime(ProtoTime.DateTime proto) throws InvalidProtocolBufferException {
        fromProto(proto.toByteArray());
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoTime.DateTime.Builder toProto() {
        final ProtoTime.DateTime.Builder builder = ProtoTime.DateTime.newBuilder();
        builder.setYear(dateTime.getYear());
        builder.setMonth(dateTime.getMonthValue());
        builder.setDay(dateTime.getDayOfMonth());
        builder.setHour(dateTime.getHour());
        builder.setMinute(dateTime.getMinute());
        builder.setSecond(dateTime.getSecond());
        return builder;
    }

    @Override
    public DateTime fromProto(byte[] data) throws InvalidProtocolBufferException {
        final ProtoTime.DateTime proto = ProtoTime.DateTime.parseFrom(data);
        // LocalDateTime.of checks each field, so an out-of-range value such as month 13 throws
        // DateTimeException rather than InvalidProtocolBufferException.
        dateTime = LocalDateTime.of(
                proto.getYear(), proto.getMonth(), proto.getDay(),
                proto.getHour(), proto.getMinute(), proto.getSecond());
        return this;
    }
}
