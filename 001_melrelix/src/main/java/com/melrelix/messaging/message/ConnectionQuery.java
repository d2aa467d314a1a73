/*
 * Encodes a request for connections matching a Filter, and the reply that lists the matches with a
 * Result. The request leaves out the filter when its type is ANY, and decoding builds a default
 * Filter when none was sent, so an ANY query travels as just the client id. The Response collects
 * Connection objects through addConnection. toProto writes them in list order, and fromProto
 * replaces them with the decoded ones.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class ConnectionQuery extends AbstractCommandMessage<ConnectionQuery> {
    private static final String MESSAGE_TAG = "query";

    /**
     * Defaults to a new Filter so toProto can read its type without a null check.
     */
    private Filter filter = new Filter();

    public ConnectionQuery() {

    }

    public ConnectionQuery(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    public ConnectionQuery setFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoConnection.Query.Builder toProto() {
        final ProtoConnection.Query.Builder builder = ProtoConnection.Query.newBuilder();
        builder.setClientId(clientId);
        // Leaving the field unset lets the receiver tell through hasFilter that no filter was
        // sent, and an ANY filter is sent the same way as no filter at all.
        if(filter.getType() != Filter.Type.ANY) {
            builder.setFilter(filter.toProto());
        }
        return builder;
    }

    @Override
    public ConnectionQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
        final ProtoConnection.Query proto = ProtoConnection.Query.parseFrom(data);
        clientId = proto.getClientId();
        // A fresh Filter is made on every decode, so a reused instance never keeps the previous
        // filter when the new message carries none.
        filter = new Filter();
        if(proto.hasFilter()) {
            filter.fromProto(proto.getFilter().toByteArray());
        }
        return this;
    }

    static public class Response implements Message<Response>, ResultMessage, ResultList {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();

        /**
         * Keeps insertion order and allows duplicates. getConnections hands out this same list, so
         * callers that add to it change what toProto sends.
         */
        private List<Connection> connections = new ArrayList<>();

        public Response addConnection(final Connection connection) {
            connections.add(connection);
            return this;
        }

        public List<Connection> getConnections() {
            return connections;
        }

        public Result getResult() { return result; }

        public Response setResult(final Result result) {
            this.result = result;
            return this;
        }

        /**
         * Lets callers check for no matches without looking at the Result.
         */
        public boolean isEmpty() {
            return connections.isEmpty();
        }

        public String getMessageTag() {
            return MESSAGE_TAG;
        }

        @Override
        public ProtoConnection.QueryResponse.Builder toProto() {
            final ProtoConnection.QueryResponse.Builder builder = ProtoConnection.QueryResponse.newBuilder();
            builder.setResult(result.toProto());
            for(Connection connection : connections) {
                builder.addConnections(connection.toProto());
            }
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            final ProtoConnection.QueryResponse proto = ProtoConnection.QueryResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            // The list is cleared first, so a reused instance holds only the decoded connections.
            connections.clear();
            for (ProtoConnection.Connection pair : proto.getConnectionsList()) {
                connections.add(new Connection().fromProto(pair.toByteArray()));
            }
            return this;
        }
    }
}
