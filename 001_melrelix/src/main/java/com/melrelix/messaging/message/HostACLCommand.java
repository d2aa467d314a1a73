/*
 * Carries a request to set or delete a host ACL entry, and its reply, to and from protobuf form. A
 * command holds an Action plus either a HostACL or, for deletes, just a user role string. toProto
 * writes the inherited clientId and changeGroup, the action, and whichever of the ACL and role is
 * non-null. fromProto reverses this, using the proto presence checks so that absent fields come
 * back as null. The nested Response is built from a command and copies its action, ACL and role,
 * then adds a Result, but it carries no client or change id.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.core.security.HostACL;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

public class HostACLCommand extends AbstractCommandMessage<HostACLCommand> {
    private static final String MESSAGE_TAG = "command";

    public enum Action {
        SET,
        DELETE;

        /**
         * Shared by fromProto and toProto, which look up through it in opposite directions with
         * getA and getB.
         */
        static EnumMap<Action, ProtoHostACL.Command.Action> actionMap = new EnumMap<Action, ProtoHostACL.Command.Action>(Action.class, ProtoHostACL.Command.Action.class);

        public static Action fromProto(ProtoHostACL.Command.Action action) {
            return actionMap.getA(action);
        }

        public ProtoHostACL.Command.Action toProto() {
            return actionMap.getB(this);

        }

    }

    private Action action;
    private HostACL acl;
    private String userRole;

    /**
     * Leaves every field null for fromProto to fill; toProto needs action set first, since it
     * calls action.toProto() without a check.
     */
    public HostACLCommand() {

    }

    /**
     * Builds a command that targets a full ACL entry; the role stays null, so toProto sends only
     * the ACL.
     */
    public HostACLCommand(HostACL acl, Action action) {
        this.action = action;
        this.acl = acl;
        this.userRole = null;
    }

    /**
     * Builds a delete that names the entry by user role alone; any other action is rejected with
     * IllegalArgumentException before any field is set.
     */
    public HostACLCommand(String userRole, Action action) {
        if (action != Action.DELETE) {
            throw new IllegalArgumentException("this constructor only supports the DELETE action");
        }

        this.action = action;
        this.userRole = userRole;
        this.acl = null;
    }

    public Action getAction() {
        return action;
    }

    public HostACL getACL() {
        return acl;
    }

    public String getUserRole() {
        return userRole;
    }


    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoHostACL.Command.Builder toProto() {
        ProtoHostACL.Command.Builder builder = ProtoHostACL.Command.newBuilder();
        builder.setClientId(this.clientId);
        builder.setChangeId(this.changeGroup);
        builder.setAction(action.toProto());

        // Only the present half of the ACL-or-role pair is written, which is what lets fromProto
        // tell them apart with hasAcl and hasUserRole.
        if (acl != null) {
            builder.setAcl(acl.toProto());
        }

        if (userRole != null) {
            builder.setUserRole(this.userRole);
        }

        return builder;
    }

    @Override
    public HostACLCommand fromProto(byte[] message) throws InvalidProtocolBufferException {
        ProtoHostACL.Command command = ProtoHostACL.Command.parseFrom(message);
        this.clientId = command.getClientId();
        this.changeGroup = command.getChangeId();
        this.action = Action.fromProto(command.getAction());
        // The nested ACL message is serialized back to bytes and parsed by HostACL's own
        // fromProto, so HostACL owns its field mapping.
        this.acl = command.hasAcl() ? new HostACL().fromProto(command.getAcl().toByteArray()) : null;
        this.userRole = command.hasUserRole() ? command.getUserRole() : null;
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        private Action action;
        private String userRole;
        private HostACL acl;

        public Response() {

        }

        /**
         * Echoes the command's action, ACL and role so the reply mirrors the request; result
         * starts as an empty Result until setResult replaces it.
         */
        public Response(HostACLCommand command) {
            this.action = command.action;
            this.acl = command.acl;
            this.userRole = command.userRole;
        }

        public Action getAction() {
            return action;
        }

        public HostACL getACL() {
            return acl;
        }

        public String getUserRole() {
            return userRole;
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
        public String getMessageTag() {
            return MESSAGE_TAG;
        }

        @Override
        public ProtoHostACL.CommandResponse.Builder toProto() {
            ProtoHostACL.CommandResponse.Builder builder = ProtoHostACL.CommandResponse.newBuilder();
            // Same presence rule as the command: a null ACL or role is left out, and fromProto
            // turns the missing field back into null.
            builder.setAction(action.toProto());
            if (acl != null) {
                builder.setAcl(acl.toProto());
            }
            if (userRole != null) {
                builder.setUserRole(this.userRole);
            }
            builder.setResult(result.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] message) throws InvalidProtocolBufferException {
            ProtoHostACL.CommandResponse response = ProtoHostACL.CommandResponse.parseFrom(message);
            this.action = Action.fromProto(response.getAction());
            this.acl = response.hasAcl() ? new HostACL().fromProto(response.getAcl().toByteArray()) : null;
            this.userRole = response.hasUserRole() ? response.getUserRole() : null;
            this.result = new Result().fromProto(response.getResult().toByteArray());
            return this;
        }
    }



}
