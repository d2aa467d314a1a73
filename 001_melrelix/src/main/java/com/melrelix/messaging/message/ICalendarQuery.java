/*
 * Asks for calendars either by URI or by a Filter, and carries back the matching calendars with a
 * Result. toProto sends the inherited clientId, the filter only when its type is not ANY, and the
 * URI only when set. fromProto starts from a fresh Filter and a null URI and fills in whichever
 * the message contains. The nested Response keeps calendars in a TreeSet, so they are ordered and
 * de-duplicated by ICalendar's natural ordering.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.Set;
import java.util.TreeSet;

public class ICalendarQuery extends AbstractCommandMessage<ICalendarQuery> {

    private static final String MESSAGE_TAG = "query";

    /**
     * Starts as a new Filter so toProto can always read its type; the URI constructor keeps this
     * default.
     */
    private Filter filter = new Filter();
    private URI uri = null;

    public ICalendarQuery() {

    }

    public ICalendarQuery(URI uri) {
        this.uri = uri;
    }


    public ICalendarQuery(Filter filter) {
        this.filter = filter;
    }

    public URI getURI() {
        return this.uri;
    }

    public Filter getFilter() {
        return filter;
    }

    public ICalendarQuery setFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoICalendar.Query.Builder toProto() {
        ProtoICalendar.Query.Builder builder = ProtoICalendar.Query.newBuilder();
        builder.setClientId(this.clientId);
        // A filter of type ANY is left out of the message, and the receiving fromProto then keeps
        // its newly built Filter.
        if (this.filter.getType() != Filter.Type.ANY) {
            builder.setFilter(this.filter.toProto());
        }
        if (this.uri != null) {
            builder.setUri(this.uri.toString());
        }
        return builder;
    }

    @Override
    public ICalendarQuery fromProto(byte[] message) throws InvalidProtocolBufferException {
        ProtoICalendar.Query query = ProtoICalendar.Query.parseFrom(message);
        this.clientId = query.getClientId();
        // A new Filter each time, so a reused query does not keep filter settings from a previous
        // message when this one has none.
        this.filter = new Filter();
        if (query.hasFilter()) {
            this.filter.fromProto(query.getFilter().toByteArray());
        }
        this.uri = query.hasUri() ? NetUtils.parseURI(query.getUri()) : null;
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage, ResultList {
        private static final String MESSAGE_TAG = "response";
        private Result result = new Result();
        /**
         * TreeSet with no comparator: ICalendar must be comparable, and when two calendars compare
         * equal only the first one added is kept.
         */
        private Set<ICalendar> icalendars = new TreeSet<ICalendar>();

        public Response() {

        }

        public Response addICalendar(ICalendar icalendar) {
            this.icalendars.add(icalendar);
            return this;
        }

        public ICalendar getICalendar() {
            // Gives the single calendar only when the result succeeded and exactly one is held;
            // with zero or two calendars, or a failed result, it returns null.
            return result.wasSuccess() && icalendars.size() == 1 ? icalendars.iterator().next() : null;
        }

        public Set<ICalendar> getICalendars() {
            return this.icalendars;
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
            return this.icalendars.isEmpty();
        }

        @Override
        public String getMessageTag() {
            return MESSAGE_TAG;
        }

        @Override
        public ProtoICalendar.QueryResponse.Builder toProto() {
            ProtoICalendar.QueryResponse.Builder builder = ProtoICalendar.QueryResponse.newBuilder();
            builder.setResult(this.result.toProto());
            for (ICalendar icalendar : this.icalendars) {
                builder.addCalendars(icalendar.toProto());
            }
            return builder;
        }

        @Override
        public Response fromProto(byte[] message) throws InvalidProtocolBufferException {
            ProtoICalendar.QueryResponse response = ProtoICalendar.QueryResponse.parseFrom(message);
            this.result = new Result().fromProto(response.getResult().toByteArray());
            // The set is cleared first, so a reused Response holds only the parsed calendars.
            this.icalendars.clear();
            for (ProtoICalendar.ICalendar protoICalendar : response.getCalendarsList()) {
                this.icalendars.add(new ICalendar().fromProto(protoICalendar.toByteArray()));
            }
            return this;
        }
    }
}
