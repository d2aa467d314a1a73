/*
 * Asks for the current date and carries the reply. The query holds only the inherited client id.
 * The Response holds a Result and a ZonedDateTime, which is sent as the text from its toString and
 * read back with ZonedDateTime.parse.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoDate;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.ZonedDateTime;

public class DateQuery extends AbstractCommandMessage<DateQuery> {
    private static final String MESSAGE_TAG = "query";

    public DateQuery() {

    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoDate.Query.Builder toProto() {
        final ProtoDate.Query.Builder builder = ProtoDate.Query.newBuilder();
        builder.setClientId(clientId);
        return builder;
    }

    @Override
    public DateQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
        final ProtoDate.Query proto = ProtoDate.Query.parseFrom(data);
        clientId = proto.getClientId();
        return this;
    }

    static public class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        /**
         * Null after the no-argument constructor, and it must be set before toProto, which calls
         * toString on it.
         */
        private ZonedDateTime date;

        public Response() {
        }

        public Response(ZonedDateTime date) {
            this.date = date;
        }

        public ZonedDateTime getDate() {
            return date;
        }

        @Override
        public Result getResult() { return result; }

        public Response setResult(final Result result) {
            this.result = result;
            return this;
        }

        @Override
        public String getMessageTag() {
            return MESSAGE_TAG;
        }

        @Override
        public ProtoDate.QueryResponse.Builder toProto() {
            final ProtoDate.QueryResponse.Builder builder = ProtoDate.QueryResponse.newBuilder();
            builder.setResult(result.toProto());
            // ZonedDateTime.toString includes the offset and, for region zones, the zone id in
            // brackets, and ZonedDateTime.parse accepts that form back, so the zone survives the
            // round trip.
            builder.setDate(date.toString());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            final ProtoDate.QueryResponse proto = ProtoDate.QueryResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            // Text that parse cannot read throws DateTimeParseException, which is not an
            // InvalidProtocolBufferException and so is not among the declared exceptions.
            date = ZonedDateTime.parse(proto.getDate());
            return this;
        }
    }
}
