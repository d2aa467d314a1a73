/*
 * Carries a client's authentication request and its reply as protobuf messages. The request pairs
 * the inherited client id with a password, and the nested Response carries only a Result. Each
 * side turns itself into a builder with toProto and refills itself from raw bytes with fromProto,
 * returning itself so a decode can be chained onto a fresh instance.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

public class ConnectionAuthenticate extends AbstractCommandMessage<ConnectionAuthenticate> {
    private static final String MESSAGE_TAG = "command";

    /**
     * Stays null after the no-argument constructor until fromProto fills it, and it must be set
     * before toProto because protobuf builder setters reject null.
     */
    private String password;

    public ConnectionAuthenticate() {

    }

    public ConnectionAuthenticate(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoConnection.Authenticate.Builder toProto() {
        final ProtoConnection.Authenticate.Builder builder = ProtoConnection.Authenticate.newBuilder();
        builder.setClientId(clientId);
        builder.setPassword(password);
        return builder;
    }

    /**
     * Overwrites both fields in place and returns this, so new
     * ConnectionAuthenticate().fromProto(bytes) yields a filled request; malformed bytes raise
     * InvalidProtocolBufferException before any field changes.
     */
    @Override
    public ConnectionAuthenticate fromProto(byte[] data) throws InvalidProtocolBufferException {
        final ProtoConnection.Authenticate proto = ProtoConnection.Authenticate.parseFrom(data);
        clientId = proto.getClientId();
        password = proto.getPassword();
        return this;
    }

    static public class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";

        /**
         * Starts as a default Result so toString and toProto work on a Response made with the
         * no-argument constructor.
         */
        private Result result = new Result();

        public Response() {
        }

        public Response(Result result) {
            this.result = result;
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
        public String toString() {
            return "Result: " + result.toString();
        }

        @Override
        public ProtoConnection.AuthenticateResponse.Builder toProto() {
            final ProtoConnection.AuthenticateResponse.Builder builder = ProtoConnection.AuthenticateResponse.newBuilder();
            builder.setResult(result.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            final ProtoConnection.AuthenticateResponse proto = ProtoConnection.AuthenticateResponse.parseFrom(data);
            // The nested result is re-encoded to bytes and decoded by a new Result, replacing the
            // previous object rather than updating it.
            result = new Result().fromProto(proto.getResult().toByteArray());
            return this;
        }
    }
}
