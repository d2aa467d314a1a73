/*
 * Carries a create, update or delete request for a user, plus the reply to it. A command holds the
 * user name, the action, an optional User and a flag for password updates, and the change group
 * travels as the protobuf changeId. toProto writes the optional parts only when present, and
 * fromProto restores them to null and false when absent. The Response copies name and action from
 * its command, so the reply echoes the request, with a Result added by the handler.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

public class UserCommand extends AbstractCommandMessage<UserCommand> {
    public enum Action {
        CREATE, UPDATE, DELETE;
        /**
         * Pairs each constant with a proto action: getA looks a constant up by its proto value,
         * and getB looks the proto value up by the constant.
         */
        static EnumMap<Action, ProtoUser.Command.Action> actionMap = new EnumMap<>(Action.class, ProtoUser.Command.Action.class);
        public static Action fromProto(ProtoUser.Command.Action action) { return actionMap.getA(action); }
        public ProtoUser.Command.Action toProto(){ return actionMap.getB(this); }
    }
    private static final String MESSAGE_TAG = "command";
    private String name;
    private Action action;
    private User user = null;
    private boolean updatePassword = false;

    public UserCommand() {}
    /**
     * Name-only form: user stays null and updatePassword stays false, so neither is sent.
     */
    public UserCommand(String name, Action action) {
        this.name = name;
        this.action = action;
    }
    public UserCommand(User user, Action action) { this(user, action, false); }
    /**
     * The name is taken from the user, so user must not be null here.
     */
    public UserCommand(User user, Action action, boolean updatePassword) {
        this.name = user.getName();
        this.action = action;
        this.user = user;
        this.updatePassword = updatePassword;
    }

    public Action getAction() { return action; }
    public String getName() { return name; }
    public User getUser() { return user; }
    public boolean isUpdatePassword() { return updatePassword; }

    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoUser.Command.Builder toProto() {
        ProtoUser.Command.Builder builder = ProtoUser.Command.newBuilder();
        builder.setClientId(clientId);
        // The inherited changeGroup is sent under the proto field changeId, and fromProto reads it
        // back into changeGroup.
        builder.setChangeId(changeGroup);
        builder.setAction(action.toProto());
        builder.setName(name);
        if (user != null) builder.setUser(user.toProto());
        // Only a true flag is written. An unset field reads back as false.
        if (updatePassword) builder.setUpdatePassword(true);
        return builder;
    }

    @Override
    public UserCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoUser.Command proto = ProtoUser.Command.parseFrom(data);
        clientId = proto.getClientId();
        changeGroup = proto.getChangeId();
        action = Action.fromProto(proto.getAction());
        name = proto.getName();
        // An absent user becomes null, so a reused instance does not keep a user from an earlier
        // decode.
        user = proto.hasUser() ? new User().fromProto(proto.getUser().toByteArray()) : null;
        updatePassword = proto.getUpdatePassword();
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";
        private Result result = new Result();
        private String name;
        private Action action;

        public Response() {

        }

        /**
         * Reads the command's fields directly, giving the reply the same name and action as the
         * request.
         */
        public Response(UserCommand command) {
            this.name = command.name;
            this.action = command.action;
        }

        public String getName() { return name; }
        public Action getAction() { return action; }
        public Response setAction(Action action) {
            this.action = action;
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
        public ProtoUser.CommandResponse.Builder toProto() {
            ProtoUser.CommandResponse.Builder builder = ProtoUser.CommandResponse.newBuilder();
            // action must already be set, through the command constructor, setAction or fromProto,
            // before this call.
            builder.setAction(action.toProto());
            builder.setName(name);
            builder.setResult(result.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            ProtoUser.CommandResponse proto = ProtoUser.CommandResponse.parseFrom(data);
            action = Action.fromProto(proto.getAction());
            name = proto.getName();
            result = new Result().fromProto(proto.getResult().toByteArray());
            return this;
        }
    }
}
