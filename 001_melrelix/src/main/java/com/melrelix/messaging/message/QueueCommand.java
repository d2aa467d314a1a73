/*
 * Defines a command that names a queue and one Action to apply to it, plus a nested Response that
 * echoes the name and action together with a Result. Both classes convert to and from ProtoQueue
 * protocol buffers. fromProto overwrites the fields of the object it is called on and returns it.
 * The Action enum is translated to and from the protocol buffer enum through a shared static
 * EnumMap.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoQueue;
import com.google.protobuf.InvalidProtocolBufferException;

public class QueueCommand extends AbstractCommandMessage<QueueCommand> {
	
  public static enum Action {
    DELETE,
    FLUSH;
		
    /**
     * Built once, when Action is first initialised. getA turns a protocol buffer action into an
     * Action, and getB goes the other way.
     */
    static EnumMap<QueueCommand.Action, ProtoQueue.Command.Action> actionMap;
    static {
      actionMap = new EnumMap<QueueCommand.Action, ProtoQueue.Command.Action>(QueueCommand.Action.class, ProtoQueue.Command.Action.class);
    }

    public static QueueCommand.Action fromProto(ProtoQueue.Command.Action action) {
      return actionMap.getA(action);
    }

    public ProtoQueue.Command.Action toProto() {
      return actionMap.getB(this);
    }
  }
  
  private static final String MESSAGE_TAG = "command";
  
  private QueueCommand.Action action;
  private String name;
	
  /**
   * Leaves name and action null, so call fromProto before toProto.
   */
  public QueueCommand() {}
	
  public QueueCommand(String name, QueueCommand.Action action) {
    this.name = name;
    this.action = action;
  }
	
  public QueueCommand.Action getAction() {
    return action;
  }
	
  public String getName() {
    return name;
  }
	
  /**
   * @return The message tag.
   */
  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;  
  }

  /**
   * @return Serializes the command to a protocol buffer.
   */
  @Override
  public ProtoQueue.Command.Builder toProto() {
    // Needs both action and name. action.toProto() is called on the field, and protobuf string
    // setters reject null.
    ProtoQueue.Command.Builder builder = ProtoQueue.Command.newBuilder();
    builder.setClientId(clientId);
    // The inherited changeGroup travels in the protocol buffer's changeId field, and fromProto
    // restores it from there.
    builder.setChangeId(changeGroup);
    builder.setAction(action.toProto());
    builder.setName(name);
    return builder;
  }

  /**
   * @param data The serialized form of the command.
   * @return This command, populated from the serialized form.
   */
  @Override
  public QueueCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoQueue.Command proto = ProtoQueue.Command.parseFrom(data);
    clientId = proto.getClientId();
    changeGroup = proto.getChangeId();
    action = QueueCommand.Action.fromProto(proto.getAction());
    name = proto.getName();
    return this;
  }
	
  public static class Response implements Message<Response>, ResultMessage {
	
    private static final String MESSAGE_TAG = "response";
	  
    private Result result;
    private String name;
    private QueueCommand.Action action;
	  
    public Response() {
      this.result = new Result();
    }
	  
    /**
     * Reads the command's private fields directly, which a nested class may do. The result stays a
     * new Result until setResult replaces it.
     */
    public Response(QueueCommand command) {
      this();
      this.name = command.name;
      this.action = command.action;
    }
	  
    public String getName() {
      return name;
    }
	  
    public QueueCommand.Action getAction() {
      return action;
    }
	  
    public Response setAction(QueueCommand.Action action) {
      this.action = action;
      return this;
    }
	  
    /**
     * Gets the result of the command.
     *
     * @see Result
     * @return The result of the command.
     */
    @Override
    public Result getResult() {
      return result;
    }

    /**
     * Sets the result of the command.
     *
     * @param result The result of the command.
     */
    public Response setResult(Result result) {
      this.result = result;
      return this;
    }

    @Override
    public String getMessageTag() {
      return MESSAGE_TAG;  
    }

    @Override
    public ProtoQueue.CommandResponse.Builder toProto() {
      ProtoQueue.CommandResponse.Builder builder = ProtoQueue.CommandResponse.newBuilder();
      // Action, name and result must all be non-null by this point.
      builder.setAction(action.toProto());
      builder.setName(name);
      builder.setResult(result.toProto());
      return builder;
    }

    @Override
    public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
      ProtoQueue.CommandResponse proto = ProtoQueue.CommandResponse.parseFrom(data);
      action = QueueCommand.Action.fromProto(proto.getAction());
      name = proto.getName();
      // Result.fromProto takes bytes, so the nested result is serialised again first.
      result = new Result().fromProto(proto.getResult().toByteArray());
      return this;
    }
  }
}
