/*
 * Carries a create, delete or refresh request for a calendar identified by URI, and the matching
 * reply, to and from protobuf. toProto writes the inherited clientId and changeGroup together with
 * the action and the URI as a string. fromProto reads them back, turning the string into a URI
 * through NetUtils.parseURI. The nested Response echoes the command's URI and action, lets the
 * action be replaced, and adds a Result.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;

public class ICalendarCommand extends AbstractCommandMessage<ICalendarCommand> {

    private static final String MESSAGE_TAG = "command";

    public enum Action {
        CREATE,
        DELETE,
        REFRESH;
        /**
         * Backs both directions of the enum conversion: fromProto looks up with getA, toProto with
         * getB.
         */
        static EnumMap<Action, ProtoICalendar.Command.Action> actionMap = new EnumMap<Action, ProtoICalendar.Command.Action>(Action.class, ProtoICalendar.Command.Action.class);
        public static Action fromProto(ProtoICalendar.Command.Action action) {
            return actionMap.getA(action);
        }
        public ProtoICalendar.Command.Action toProto() {
            return actionMap.getB(this);
        }
    }

    private URI uri;
    private Action action;

    /**
     * Leaves uri and action null for fromProto; toProto must not be called before they are set,
     * since it dereferences both.
     */
    public ICalendarCommand() {

    }

    public ICalendarCommand(URI uri, Action action) {
        this.uri = uri;
        this.action = action;
    }

    public URI getURI() {
        return uri;
    }

    public Action getAction() {
        return this.action;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoICalendar.Command.Builder toProto() {
        ProtoICalendar.Command.Builder builder = ProtoICalendar.Command.newBuilder();
        builder.setClientId(this.clientId);
        builder.setChangeId(this.changeGroup);
        builder.setAction(this.action.toProto());
        // The URI is sent in its toString form, which fromProto hands to NetUtils.parseURI.
        builder.setUri(this.uri.toString());
        return builder;
    }

    @Override
    public ICalendarCommand fromProto(byte[] message) throws InvalidProtocolBufferException {
        ProtoICalendar.Command command = ProtoICalendar.Command.parseFrom(message);
        this.clientId = command.getClientId();
        this.changeGroup = command.getChangeId();
        this.action = Action.fromProto(command.getAction());
        this.uri = NetUtils.parseURI(command.getUri());
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        private URI uri;
        private Action action;

        public Response() {

        }
        /**
         * Copies the request's URI and action into the reply; result stays an empty Result until
         * setResult replaces it.
         */
        public Response(ICalendarCommand command) {
            this.uri = command.uri;
            this.action = command.action;
        }
        public URI getURI() {
            return uri;
        }

        public Action getAction() {
            return action;
        }

        public Response setAction(Action action) {
            this.action = action;
            return this;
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
        public ProtoICalendar.CommandResponse.Builder toProto() {
            ProtoICalendar.CommandResponse.Builder builder = ProtoICalendar.CommandResponse.newBuilder();
            // As in the command, action and uri must be non-null here; unlike the command, no
            // client or change id is written.
            builder.setAction(this.action.toProto());
            builder.setUri(this.uri.toString());
            builder.setResult(this.result.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] message) throws InvalidProtocolBufferException {
            // Reads the fields in the same form the command uses, with the nested result message
            // reparsed by Result's own fromProto.
            ProtoICalendar.CommandResponse command = ProtoICalendar.CommandResponse.parseFrom(message);
            this.action = Action.fromProto(command.getAction());
            this.uri = NetUtils.parseURI(command.getUri());
            this.result = new Result().fromProto(command.getResult().toByteArray());
            return this;
        }

    }
}
