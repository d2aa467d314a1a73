/*
 * Asks for the state of one service type and carries back its name, description, status message
 * and connection count. The query sends clientId and the type text. The Response built from a
 * query copies that type, and the handler fills the other fields through the chained setters.
 * toProto writes only the non-empty strings. On the receiving side fromProto turns absent strings
 * into empty ones, so callers read "" rather than null.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.core.Service;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoService;
import com.google.protobuf.InvalidProtocolBufferException;

public class ServiceQuery extends AbstractCommandMessage<ServiceQuery> {
    private static final String MESSAGE_TAG = "query";
    /**
     * Sent as its toString text and restored with Service.Type.valueOf, so the two must stay in
     * step.
     */
    private Service.Type type;

    public ServiceQuery() {}
    public ServiceQuery (Service.Type type) {
        this.type = type;
    }

    public Service.Type getType() { return type; }
    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoService.Query.Builder toProto() {
        ProtoService.Query.Builder builder = ProtoService.Query.newBuilder();
        builder.setClientId(clientId);
        builder.setType(type.toString());
        return builder;
    }

    @Override
    public ServiceQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoService.Query proto = ProtoService.Query.parseFrom(data);
        clientId = proto.getClientId();
        type = Service.Type.valueOf(proto.getType());
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";
        private Result result = new Result();
        private Service.Type type;
        private String name;
        private String description;
        private String message;
        private long connected = 0;

        public Response() {
        }
        /**
         * Copies the query's type so the reply names the service it answers. The empty form leaves
         * type null for fromProto to fill, and toProto needs it to be set.
         */
        public Response(ServiceQuery query) {
            type = query.getType();
        }

        public Service.Type getType() { return type; }
        public String getName() { return name; }
        public Response setName(String name) {
            this.name = name;
            return this;
        }
        public String getDescription() { return description; }
        public Response setDescription(String description) {
            this.description = description;
            return this;
        }
        public String getMessage() { return message; }
        public Response setMessage(String message) {
            this.message = message;
            return this;
        }
        /**
         * Any count above zero means connected: 0 gives false, while 1 or 5 give true. A negative
         * value also gives false.
         */
        public boolean isConnected() { return connected > 0; }
        public long getConnected() { return connected; }
        /**
         * Setters return this, so a handler can chain setName, setDescription, setMessage and
         * setConnected in one expression.
         */
        public Response setConnected(long connected) {
            this.connected = connected;
            return this;
        }

        public Result getResult() { return result; }
        public Response setResult(Result result) {
            this.result = result;
            return this;
        }
        @Override
        public String getMessageTag() { return MESSAGE_TAG; }

        @Override
        public ProtoService.QueryResponse.Builder toProto() {
            ProtoService.QueryResponse.Builder builder = ProtoService.QueryResponse.newBuilder();
            builder.setResult(result.toProto());
            builder.setType(type.toString());
            // Null and empty strings are both left unset, and fromProto maps a missing field to
            // "". So a name that was null or "" arrives as "", never as null.
            if (!StringUtils.isNullOrEmpty(name)) builder.setName(name);
            if (!StringUtils.isNullOrEmpty(description)) builder.setDescription(description);
            if (!StringUtils.isNullOrEmpty(message)) builder.setMessage(message);
            // Always written, even when zero, and fromProto reads it back without a presence
            // check.
            builder.setConnected(connected);
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            ProtoService.QueryResponse proto = ProtoService.QueryResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            type = Service.Type.valueOf(proto.getType());
            name = proto.hasName() ? proto.getName() : "";
            description = proto.hasDescription() ? proto.getDescription() : "";
            message = proto.hasMessage() ? proto.getMessage() : "";
            connected = proto.getConnected();
            return this;
        }
    }
}
