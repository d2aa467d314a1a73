/*
 * Announces that one calendar was created, updated or deleted, carrying the calendar and the
 * change Type through protobuf. It implements Message directly rather than extending
 * AbstractCommandMessage, so unlike the command and query messages it carries no client or change
 * id.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.InvalidProtocolBufferException;

public class ICalendarUpdate implements Message<ICalendarUpdate> {
    private static final String MESSAGE_TAG = "update";

    public enum Type {
        CREATED,
        UPDATED,
        DELETED;

        /**
         * Translates between the local Type and the proto Type: fromProto uses getA, toProto uses
         * getB.
         */
        static EnumMap<Type, ProtoICalendar.Update.Type> typeMap = new EnumMap<Type, ProtoICalendar.Update.Type>(Type.class, ProtoICalendar.Update.Type.class);

        public static Type fromProto(ProtoICalendar.Update.Type type) {
            return typeMap.getA(type);
        }

        public ProtoICalendar.Update.Type toProto() {
            return typeMap.getB(this);
        }
    }

    private ICalendar calendar;
    private Type type;

    public ICalendarUpdate() {
    }

    public ICalendarUpdate(ICalendar calendar, Type type) {
        this.calendar = calendar;
        this.type = type;
    }

    public ICalendar getCalendar() {
        return calendar;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoICalendar.Update.Builder toProto() {
        // Both calendar and type must be set, by the two-argument constructor or by fromProto,
        // since each is dereferenced here.
        ProtoICalendar.Update.Builder builder = ProtoICalendar.Update.newBuilder();
        builder.setCalendar(this.calendar.toProto());
        builder.setType(this.type.toProto());
        return builder;
    }

    @Override
    public ICalendarUpdate fromProto(byte[] message) throws InvalidProtocolBufferException {
        ProtoICalendar.Update update = ProtoICalendar.Update.parseFrom(message);
        // The calendar is rebuilt by reserializing the nested message and letting ICalendar parse
        // it.
        this.calendar = new ICalendar().fromProto(update.getCalendar().toByteArray());
        this.type = Type.fromProto(update.getType());
        return this;
    }
}
