/*
 * Asks for a refresh, either of one named user or with no name, and returns a Result with an
 * optional User. An unset or empty name is not written and reads back as null. The reply's user
 * likewise travels only when present.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

public class UserRefresh extends AbstractCommandMessage<UserRefresh> {
    private static final String MESSAGE_TAG = "command";
    private String name;

    /**
     * The empty form sets the name to null, which means no name is sent.
     */
    public UserRefresh() { this(null); }
    public UserRefresh(String name) { this.name = name; }

    public String getName() { return name; }
    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoUser.Refresh.Builder toProto() {
        ProtoUser.Refresh.Builder builder = ProtoUser.Refresh.newBuilder();
        builder.setClientId(clientId);
        // An empty name is treated like null: "" is not sent and arrives as null.
        if (!StringUtils.isNullOrEmpty(name)) builder.setName(name);
        return builder;
    }

    @Override
    public UserRefresh fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoUser.Refresh proto = ProtoUser.Refresh.parseFrom(data);
        clientId = proto.getClientId();
        name = proto.hasName() ? proto.getName() : null;
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";
        private Result result = new Result();
        private User user = null;

        public Response() {
        }

        public User getUser() { return user; }

        /**
         * Unlike the other setters here, this one returns nothing, so it cannot be chained.
         */
        public void setUser(User user) { this.user = user; }

        /**
         * Lets a handler reply with a prepared Result in one step. user stays null until setUser
         * is called.
         */
        public Response(Result result) {
            this.result = result;
        }

        public Result getResult() { return result; }

        public Response setResult(Result result) {
            this.result = result;
            return this;
        }

        @Override
        public String toString() {
            // Prints only the result and leaves the user out.
            return "Result: " + result.toString();
        }

        @Override
        public String getMessageTag() { return MESSAGE_TAG; }

        @Override
        public ProtoUser.RefreshResponse.Builder toProto() {
            ProtoUser.RefreshResponse.Builder builder = ProtoUser.RefreshResponse.newBuilder();
            builder.setResult(result.toProto());
            if (user != null) builder.setUser(user.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            ProtoUser.RefreshResponse proto = ProtoUser.RefreshResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            // A missing user becomes null, which clears any user left from an earlier decode.
            user = proto.hasUser() ? new User().fromProto(proto.getUser().toByteArray()) : null;
            return this;
        }
    }
}
