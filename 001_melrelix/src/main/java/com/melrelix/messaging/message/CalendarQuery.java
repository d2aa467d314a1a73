/*
 * Requests the calendars that match a Filter, optionally with a list of change ids. The reply
 * carries back the matching calendars, the change ids and a Result. The query sends its filter
 * only when the filter type is not ANY. On receipt, a missing filter leaves a freshly constructed
 * Filter.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class CalendarQuery extends AbstractCommandMessage<CalendarQuery> {
	private final static String MESSAGE_TAG = "command";
	private Filter filter;
	/**
	 * This list is never null, because every constructor makes a new one. The two-argument
	 * constructor copies the caller's list rather than keeping it, so later edits to that list
	 * don't reach the query.
	 */
	private List<String> changeIds;
	
	public CalendarQuery() {
		filter = new Filter();
		changeIds = new ArrayList<>();
	}

	public CalendarQuery(Name name) {
		// A null list of change ids means there are none.
		this(name, null);
	}
	
	public CalendarQuery(Name name, List<String> changeIds) {
		this.filter = new Filter(name);
		this.changeIds = new ArrayList<>();
		if (changeIds != null) {
			this.changeIds.addAll(changeIds);
		}
	}
	
	public Filter getFilter() {
		return filter;
	}
	
	public CalendarQuery setFilter(Filter filter) {
		this.filter = filter;
		return this;
	}
	
	public CalendarQuery addChangeId(String changeId) {
		changeIds.add(changeId);
		return this;
	}

	public List<String> getChangeIds() {
		return changeIds;
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}
		
	@Override
	public ProtoCalendar.Query.Builder toProto() {
		ProtoCalendar.Query.Builder builder = ProtoCalendar.Query.newBuilder();
		builder.setClientId(clientId);
		// An ANY filter is left out of the message, and fromProto then keeps a default Filter in
		// its place.
		if (filter.getType() != Filter.Type.ANY) {
			builder.setFilter(filter.toProto());
		}
		builder.addAllChangeIds(changeIds);
		return builder;
	}

	@Override
	public CalendarQuery fromProto(byte[] bytes) throws InvalidProtocolBufferException {
		ProtoCalendar.Query proto = ProtoCalendar.Query.parseFrom(bytes);
		clientId = proto.getClientId();
		// A new Filter replaces the old one, so a reused query does not keep a previous filter
		// when the message has none.
		filter = new Filter();
		if (proto.hasFilter()) {
			filter.fromProto(proto.getFilter().toByteArray());
		}
		// The list is cleared first, so a reused query holds only the parsed ids.
		changeIds.clear();
		changeIds.addAll(proto.getChangeIdsList());
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {
		private final static String MESSAGE_TAG = "response";
		private Result result;
		private List<String> changeIds;
		private List<Calendar> calendars;

		public Response() {
			result = new Result();
			changeIds = new ArrayList<>();
			calendars = new ArrayList<>();
		}

		public Response addCalendar(Calendar calendar) {
			// Null calendars are ignored, so the list never holds null.
			if (calendar != null) {
				calendars.add(calendar);
			}
			return this;
		}
		
		public Calendar getCalendar() {
			// Gives the calendar only when the result succeeded and exactly one calendar came
			// back; otherwise it gives null. For example, a filter matching 2 calendars yields
			// null here, and getCalendars must be used instead.
			return (result.wasSuccess() && calendars.size() == 1) ? calendars.iterator().next() : null;
		}
		
		public List<Calendar> getCalendars() {
			return calendars;
		}
		
		public Response addChangeId(String changeId) {
			changeIds.add(changeId);
			return this;
		}
		
		public List<String> getChangeIds() {
			return changeIds;
		}
		
		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		@Override
		public boolean isEmpty() {
			// Empty means no calendars came back, even when change ids are present.
			return calendars.isEmpty();
		}

		@Override
		public String getMessageTag() {
			return MESSAGE_TAG;
		}

		@Override
		public ProtoCalendar.QueryResponse.Builder toProto() {
			ProtoCalendar.QueryResponse.Builder builder = ProtoCalendar.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.addAllChangeIds(changeIds);
			for (Calendar calendar : calendars) {
				builder.addCalendars(calendar.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] bytes) throws InvalidProtocolBufferException {
			ProtoCalendar.QueryResponse proto = ProtoCalendar.QueryResponse.parseFrom(bytes);
			// Result.fromProto takes bytes, so the nested result is serialised again before it is
			// parsed.
			result = new Result().fromProto(proto.getResult().toByteArray());
			changeIds.clear();
			changeIds.addAll(proto.getChangeIdsList());
			for (ProtoCalendar.Calendar protoCalendar : proto.getCalendarsList()) {
				calendars.add(new Calendar().fromProto(protoCalendar.toByteArray()));
			}
			return this;
		}
	}
}
