/*
 * Sends a user name together with a new password and returns a reply that names that user and
 * carries a Result. The command and the reply each convert to and from their protobuf form. The
 * Response copies the name from the command it answers, so the caller can match the reply to its
 * request.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

public class UserPassword extends AbstractCommandMessage<UserPassword> {
    private static final String MESSAGE_TAG = "command";
    private String name;
    private String password;

    /**
     * Left empty for fromProto to fill with clientId, name and password.
     */
    public UserPassword() {
    }
    public UserPassword(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() { return name; }
    public String getPassword() { return password; }
    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoUser.Password.Builder toProto() {
        ProtoUser.Password.Builder builder = ProtoUser.Password.newBuilder();
        builder.setClientId(clientId);
        builder.setName(name);
        // Both name and password must be non-null here, because the generated protobuf setters
        // reject null with a NullPointerException.
        builder.setPassword(password);
        return builder;
    }

    @Override
    public UserPassword fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoUser.Password proto = ProtoUser.Password.parseFrom(data);
        clientId = proto.getClientId();
        name = proto.getName();
        password = proto.getPassword();
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";
        private Result result = new Result();
        private String name;

        public Response() {
        }

        /**
         * Reads the command's name field directly. The Result stays empty until setResult is
         * called.
         */
        public Response(UserPassword command) {
            this.name = command.name;
        }

        public String getName() { return name; }
        public Result getResult() { return result; }
        public Response setResult(Result result) {
            this.result = result;
            return this;
        }
        @Override
        public String getMessageTag() { return MESSAGE_TAG; }

        @Override
        public ProtoUser.PasswordResponse.Builder toProto() {
            ProtoUser.PasswordResponse.Builder builder = ProtoUser.PasswordResponse.newBuilder();
            builder.setResult(result.toProto());
            // Needs a name, so build the reply from its command or through fromProto before
            // calling this.
            builder.setName(name);
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            ProtoUser.PasswordResponse proto = ProtoUser.PasswordResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            name = proto.getName();
            return this;
        }
    }
}
