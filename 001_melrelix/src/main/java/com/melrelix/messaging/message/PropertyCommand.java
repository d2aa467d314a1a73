/*
 * Describes a request to set, replace or delete a list of properties under a group name, and a
 * Response that echoes the request with a Result attached. Both classes convert to and from
 * ProtoProperty messages: toProto fills a builder, and fromProto parses bytes into the receiving
 * instance and returns it. The command also sends the clientId and changeGroup it inherits from
 * AbstractCommandMessage, as client id and change id; the response carries neither. A response is
 * built from the command it answers and then receives its outcome through setResult.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.CollectionUtils;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class PropertyCommand extends AbstractCommandMessage<PropertyCommand> {
    private static final String MESSAGE_TAG = "command";

    public static enum Action {
        SET, REPLACE, DELETE;

        static EnumMap<Action, ProtoProperty.Command.Action> actionMap =
            new EnumMap<>(Action.class, ProtoProperty.Command.Action.class);

        public static Action fromProto(ProtoProperty.Command.Action action) {
            return actionMap.getA(action);
        }

        public ProtoProperty.Command.Action toProto() {
            return actionMap.getB(this);
        }
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";

        /**
         * Starts as a fresh Result, so getResult and toProto have a value even before setResult is
         * called.
         */
        private Result result = new Result();
        private Action action;
        private List<Property> properties = new ArrayList<>();
        private Name group;

        public Response() {
        }

        /**
         * Takes the command's list object itself, not a copy. The response and the command share
         * one property list, so a change made through either one shows in both.
         */
        public Response(PropertyCommand command) {
            this.action = command.action;
            this.group = command.group;
            this.properties = command.properties;
        }

        public Action getAction() {
            return this.action;
        }

        public Name getGroup() {
            return this.group;
        }

        public List<Property> getProperties() {
            return this.properties;
        }

        @Override
        public Result getResult() {
            return this.result;
        }

        /**
         * Returns this so a reply can be built and finished in one expression, for example new
         * Response(command).setResult(result).
         */
        public Response setResult(Result result) {
            this.result = result;
            return this;
        }

        // Message Interface
        public String getMessageTag() {
            return PropertyCommand.Response.MESSAGE_TAG;
        }

        @Override
        public ProtoProperty.CommandResponse.Builder toProto() {
            ProtoProperty.CommandResponse.Builder builder = ProtoProperty.CommandResponse.newBuilder();
            builder.setResult(result.toProto());
            builder.setAction(action.toProto());
            builder.setGroup(group.toProto());
            for (Property property : this.properties)
                builder.addProperty(property.toProto());
            return builder;
        }

        @Override
        public PropertyCommand.Response fromProto(byte[] bytes) throws InvalidProtocolBufferException {
            ProtoProperty.CommandResponse proto = ProtoProperty.CommandResponse.parseFrom(bytes);
            this.result = new Result().fromProto(proto.getResult().toByteArray());
            this.action = PropertyCommand.Action.fromProto(proto.getAction());
            this.group = new Name().fromProto(proto.getGroup().toByteArray());
            // Clearing first lets a reused instance be decoded again without keeping properties
            // from an earlier parse. The order of the wire list is preserved.
            this.properties.clear();
            for (ProtoProperty.Property property : proto.getPropertyList())
                this.properties.add(new Property().fromProto(property.toByteArray()));
            return this;
        }
    }

    private Action action;
    private List<Property> properties = new ArrayList<>();
    private Name group;

    public PropertyCommand() {
    }

    /**
     * Starts with an empty list, for actions that need only the group.
     */
    public PropertyCommand(Name group, Action action) {
        this(group, new ArrayList<>(), action);
    }

    public PropertyCommand(Name group, Property property, Action action) {
        // Wraps the single property in a list and hands it to the list constructor, so all three
        // constructors end in the same place.
        this(group, CollectionUtils.asList(property), action);
    }

    public PropertyCommand(Name group, List<Property> properties, Action action) {
        this.action = action;
        this.group = group;
        // Copies the caller's entries into this command's own list, so later changes to the
        // argument do not reach the command. A null list fails here, because ArrayList.addAll
        // rejects null.
        this.properties.addAll(properties);
    }

    public Action getAction() {
        return this.action;
    }

    public Name getGroup() {
        return this.group;
    }

    public List<Property> getProperties() {
        return this.properties;
    }

    // Message Interface
    public String getMessageTag() {
        return PropertyCommand.MESSAGE_TAG;
    }

    @Override
    public ProtoProperty.Command.Builder toProto() {
        ProtoProperty.Command.Builder builder = ProtoProperty.Command.newBuilder();
        // clientId and changeGroup come from AbstractCommandMessage. changeGroup is sent in the
        // changeId field and read back from that field in fromProto.
        builder.setClientId(clientId);
        builder.setChangeId(changeGroup);
        builder.setAction(action.toProto());
        builder.setGroup(group.toProto());
        for (Property property : this.properties)
            builder.addProperty(property.toProto());
        return builder;
    }

    @Override
    public PropertyCommand fromProto(byte[] bytes) throws InvalidProtocolBufferException {
        ProtoProperty.Command proto = ProtoProperty.Command.parseFrom(bytes);
        this.clientId = proto.getClientId();
        this.changeGroup = proto.getChangeId();
        this.action = PropertyCommand.Action.fromProto(proto.getAction());
        this.group = new Name().fromProto(proto.getGroup().toByteArray());
        this.properties.clear();
        for (ProtoProperty.Property property : proto.getPropertyList())
            this.properties.add(new Property().fromProto(property.toByteArray()));
        return this;
    }

}
