/*
 * Requests adding or deleting one protected value of a given Protected type, and defines the
 * Response that repeats the action, type and value along with a Result. When encoding, the command
 * adds the inherited clientId and changeGroup, the latter in the changeId field; the response
 * encodes its Result next to the echoed fields. Each fromProto parses bytes into the receiving
 * instance and returns it. A message is therefore decoded with new
 * ProtectedCommand().fromProto(bytes) or the Response equivalent.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProtected;
import com.google.protobuf.InvalidProtocolBufferException;

public class ProtectedCommand extends AbstractCommandMessage<ProtectedCommand> {
    private static final String MESSAGE_TAG = "command";

    public static enum Action {
        ADD, DELETE;

        /**
         * Shared lookup used by both conversions between Action and the wire Action enum.
         */
        static EnumMap<Action, ProtoProtected.Command.Action> actionMap = new
            EnumMap<>(Action.class, ProtoProtected.Command.Action.class);

        public static Action fromProto(ProtoProtected.Command.Action action) {
            return actionMap.getA(action);
        }

        public ProtoProtected.Command.Action toProto() {
            return actionMap.getB(this);
        }
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";

        /**
         * Starts as a new Result, so a response built from a command can be encoded before
         * setResult supplies the outcome.
         */
        private Result result = new Result();
        private Action action;
        private Protected.Type type;
        private String value;

        public Response() {
        }

        /**
         * Copies the three request fields so the reply identifies the change it answers. The
         * command's client id and change group are not carried over.
         */
        public Response(ProtectedCommand command) {
            this.action = command.action;
            this.type = command.type;
            this.value = command.value;
        }

        public Action getAction() {
            return action;
        }

        public Protected.Type getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        @Override
        public Result getResult() {
            return result;
        }

        /**
         * Returns this, so a reply can be built and completed in one expression, for example new
         * Response(command).setResult(result).
         */
        public Response setResult(Result result) {
            this.result = result;
            return this;
        }

        // Message Interface
        @Override
        public String getMessageTag() {
            return ProtectedCommand.Response.MESSAGE_TAG;
        }

        @Override
        public ProtoProtected.CommandResponse.Builder toProto() {
            ProtoProtected.CommandResponse.Builder builder = ProtoProtected.CommandResponse.newBuilder();
            builder.setAction(action.toProto());
            builder.setType(type.toProto());
            // The value goes straight to the protobuf builder. A null value, action or type, as
            // left by the no-argument constructor, makes encoding fail.
            builder.setValue(value);
            builder.setResult(result.toProto());
            return builder;
        }

        @Override
        public ProtectedCommand.Response fromProto(byte[] bytes) throws InvalidProtocolBufferException {
            ProtoProtected.CommandResponse proto = ProtoProtected.CommandResponse.parseFrom(bytes);
            this.action = ProtectedCommand.Action.fromProto(proto.getAction());
            this.type = Protected.Type.fromProto(proto.getType());
            this.value = proto.getValue();
            this.result = new Result().fromProto(proto.getResult().toByteArray());
            return this;
        }
    }

    private Action action;
    private Protected.Type type;
    private String value;

    public ProtectedCommand() {
    }

    public ProtectedCommand(Protected.Type type, String value, Action action) {
        this.action = action;
        this.type = type;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public Protected.Type getType() {
        return type;
    }

    public String getValue() {
        return this.value;
    }

    // Message Interface
    public String getMessageTag() {
        return ProtectedCommand.MESSAGE_TAG;
    }

    @Override
    public ProtoProtected.Command.Builder toProto() {
        ProtoProtected.Command.Builder builder = ProtoProtected.Command.newBuilder();
        builder.setClientId(clientId);
        // changeGroup, inherited from AbstractCommandMessage, travels in the changeId field, and
        // fromProto reads it back from the same field.
        builder.setChangeId(changeGroup);
        builder.setAction(action.toProto());
        builder.setType(type.toProto());
        builder.setValue(value);
        return builder;
    }

    @Override
    public ProtectedCommand fromProto(byte[] bytes) throws InvalidProtocolBufferException {
        ProtoProtected.Command proto = ProtoProtected.Command.parseFrom(bytes);
        this.clientId = proto.getClientId();
        this.changeGroup = proto.getChangeId();
        this.action = ProtectedCommand.Action.fromProto(proto.getAction());
        // Protected.Type converts itself from the wire enum, in the same way Action does through
        // its map.
        this.type = Protected.Type.fromProto(proto.getType());
        this.value = proto.getValue();
        return this;
    }

}
