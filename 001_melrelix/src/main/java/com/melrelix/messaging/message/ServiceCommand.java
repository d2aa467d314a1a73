/*
 * Carries a request to act on a service of a given type, plus the reply to it, as protobuf
 * messages. The sender builds a ServiceCommand with a type and an Action. toProto copies clientId,
 * the type text and the mapped proto action into a builder, and the receiver fills a blank
 * instance through fromProto. The nested Response only holds a Result: it starts empty and is
 * replaced by setResult or fromProto.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.core.Service;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoService;
import com.google.protobuf.InvalidProtocolBufferException;

public class ServiceCommand extends AbstractCommandMessage<ServiceCommand> {
    /**
     * Each constant carries a display label, and actionMap pairs it with a proto action: getA
     * looks a constant up by its proto value, and getB looks the proto value up by the constant.
     */
    public enum Action {
        RELOAD("Reload"), REFRESH("Refresh");
        private String label;
        Action(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
        static EnumMap<Action, ProtoService.Command.Action> actionMap = new EnumMap<>(Action.class, ProtoService.Command.Action.class);
        public static Action fromProto(ProtoService.Command.Action action) { return actionMap.getA(action); }
        public ProtoService.Command.Action toProto(){ return actionMap.getB(this); }
    }
    private static final String MESSAGE_TAG = "command";
    private Service.Type type;
    private Action action;

    /**
     * The empty form exists for fromProto, which fills type and action. toProto needs both to be
     * set first.
     */
    public ServiceCommand() {}
    public ServiceCommand (Service.Type type, Action action) {
        this.type = type;
        this.action = action;
    }

    public Service.Type getType() { return type; }
    public Action getAction() { return action; }
    @Override
    public String getMessageTag() { return MESSAGE_TAG; }

    @Override
    public ProtoService.Command.Builder toProto() {
        ProtoService.Command.Builder builder = ProtoService.Command.newBuilder();
        builder.setClientId(clientId);
        // The type travels as its toString text and fromProto rebuilds it with
        // Service.Type.valueOf, so the two must agree for a round trip to work.
        builder.setType(type.toString());
        builder.setAction(action.toProto());
        return builder;
    }

    @Override
    public ServiceCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoService.Command proto = ProtoService.Command.parseFrom(data);
        clientId = proto.getClientId();
        // The inherited clientId is restored first, so the receiver can tell which client sent the
        // command.
        type = Service.Type.valueOf(proto.getType());
        action = Action.fromProto(proto.getAction());
        return this;
    }

    public static class Response implements Message<Response>, ResultMessage {
        private static final String MESSAGE_TAG = "response";
        private Result result = new Result();

        public Response() {
        }
        public Response(ServiceCommand command) {}

        public Result getResult() { return result; }
        public Response setResult(Result result) {
            this.result = result;
            return this;
        }
        @Override
        public String getMessageTag() { return MESSAGE_TAG; }

        @Override
        public ProtoService.CommandResponse.Builder toProto() {
            ProtoService.CommandResponse.Builder builder = ProtoService.CommandResponse.newBuilder();
            builder.setResult(result.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            ProtoService.CommandResponse proto = ProtoService.CommandResponse.parseFrom(data);
            // The nested result is re-encoded to bytes and parsed by Result.fromProto, which is
            // the same byte-array path every message here uses for nested objects.
            result = new Result().fromProto(proto.getResult().toByteArray());
            return this;
        }
    }
}
