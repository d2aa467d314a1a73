/*
 * Looks up users, by name or with a general Filter, and returns the matching User records with a
 * Result. The query leaves out an ANY filter, and the receiver then falls back to a fresh Filter.
 * The handler fills the Response with addUser, and toProto sends each user through toProto(true).
 * The receiver rebuilds each user with User.fromProto after clearing its list.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class UserQuery extends AbstractCommandMessage<UserQuery> {
    private static final String MESSAGE_TAG = "query";
    private Filter filter = new Filter();

    public UserQuery() {}
    /**
     * Builds the filter from the given name.
     */
    public UserQuery(String name) {
        filter = new Filter(name);
    }

    public Filter getFilter() { return filter; }
    public UserQuery setFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoUser.Query.Builder toProto() {
        ProtoUser.Query.Builder builder = ProtoUser.Query.newBuilder();
        builder.setClientId(clientId);
        // An ANY filter is not sent, and the receiver then keeps the new Filter created in
        // fromProto.
        if (filter.getType() != Filter.Type.ANY) builder.setFilter(filter.toProto());
        return builder;
    }

    @Override
    public UserQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoUser.Query proto = ProtoUser.Query.parseFrom(data);
        clientId = proto.getClientId();
        // A fresh Filter is made on each decode, so an earlier filter is not kept when none was
        // sent.
        filter = new Filter();
        if (proto.hasFilter()) filter.fromProto(proto.getFilter().toByteArray());
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage, ResultList {
        private static final String MESSAGE_TAG = "response";
        private Result result = new Result();
        private List<User> users = new ArrayList<>();

        public Response addUser(User user) {
            users.add(user);
            return this;
        }
        /**
         * Returns a user only when the result succeeded and exactly one user matched. Zero users,
         * two users or a failed result all give null.
         */
        public User getUser() { return result.wasSuccess() && users.size() == 1 ? users.get(0) : null; }
        public List<User> getUsers() {return users; }
        public Result getResult() { return result; }
        public Response setResult(Result result) {
            this.result = result;
            return this;
        }
        @Override
        public boolean isEmpty() { return users.isEmpty(); }
        @Override
        public String getMessageTag() { return MESSAGE_TAG; }

        @Override
        public ProtoUser.QueryResponse.Builder toProto() {
            ProtoUser.QueryResponse.Builder builder = ProtoUser.QueryResponse.newBuilder();
            builder.setResult(result.toProto());
            // Called as toProto(true) here, while the other messages in this package call
            // User.toProto() with no argument.
            for (User user: users)  builder.addUsers(user.toProto(true));
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            ProtoUser.QueryResponse proto = ProtoUser.QueryResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            // Clearing first keeps a reused Response from mixing in users from an earlier decode.
            users.clear();
            for (ProtoUser.User user: proto.getUsersList()) users.add(new User().fromProto(user.toByteArray()));
            return this;
        }
    }
}
