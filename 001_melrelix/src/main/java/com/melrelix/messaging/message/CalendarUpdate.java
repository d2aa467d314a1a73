/*
 * Announces that one calendar was created, updated or deleted by pairing the Calendar with a Type,
 * and converts both to and from ProtoCalendar.Update.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

public class CalendarUpdate implements Message<CalendarUpdate> {
	private final static String MESSAGE_TAG = "update";
	private Calendar calendar;
	private Type type;

	public enum Type {

		CREATED,
		UPDATED,
		DELETED;

		/**
		 * Links each Type to the proto enum. getA turns a proto value into a Type, and getB turns
		 * a Type back into a proto value.
		 */
		static EnumMap<Type, ProtoCalendar.Update.Type> typeMap = new EnumMap(Type.class, ProtoCalendar.Update.Type.class);

		static public Type fromProto(ProtoCalendar.Update.Type type) {
			return typeMap.getA(type);
		}

		public ProtoCalendar.Update.Type toProto() {
			return typeMap.getB(this);
		}
	}

	public CalendarUpdate() {
		
	}
	
	public CalendarUpdate(Calendar calendar, Type type) {
		this.calendar = calendar;
		this.type = type;
	}

	public Calendar getCalendar() {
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
	public ProtoCalendar.Update.Builder toProto() {
		ProtoCalendar.Update.Builder builder = ProtoCalendar.Update.newBuilder();
		// Both fields must be set, either by the two-argument constructor or by fromProto, before
		// toProto is called.
		builder.setCalendar(calendar.toProto());
		builder.setType(type.toProto());
		return builder;
	}

	@Override
	public CalendarUpdate fromProto(byte[] bytes) throws InvalidProtocolBufferException {
		ProtoCalendar.Update proto = ProtoCalendar.Update.parseFrom(bytes);
		// Calendar.fromProto takes bytes, so the nested calendar message is serialised again
		// first.
		calendar = new Calendar().fromProto(proto.getCalendar().toByteArray());
		type = Type.fromProto(proto.getType());
		return this;
	}
}
