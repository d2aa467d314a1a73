/*
 * Defines a command that applies an Action to a role given by name and may also carry the full
 * Role. A nested Response echoes the name and action together with a Result. toProto writes the
 * role only when it is present, and fromProto checks hasRole to restore null when it is absent, so
 * whether a role is present survives a round trip. Action maps to the ProtoRole enum through a
 * static EnumMap.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoRole;
import com.google.protobuf.InvalidProtocolBufferException;

public class RoleCommand extends AbstractCommandMessage<RoleCommand> {

  public enum Action {
    CREATE,
    UPDATE,
    DELETE;

    /**
     * Filled once in the static block. getA maps a protocol buffer action to an Action, and getB
     * maps the other way.
     */
    static EnumMap<Action, ProtoRole.Command.Action> actionMap;
    static {
      actionMap = new EnumMap<Action, ProtoRole.Command.Action>(Action.class, ProtoRole.Command.Action.class);
    }

    public static Action fromProto(ProtoRole.Command.Action action) {
      return actionMap.getA(action);
    }

    public ProtoRole.Command.Action toProto() {
      return actionMap.getB(this);
    }
  }

  private static final String MESSAGE_TAG = "command";

  private Action action;
  private String name;
  /**
   * Stays null when the command is built from a name alone.
   */
  private Role role = null;

  public RoleCommand() {
  }

  public RoleCommand(String name, Action action) {
    this.name = name;
    this.action = action;
  }

	/**
	 * The name is taken from the role, so role must not be null. Afterwards name equals
	 * role.getName().
	 */
	public RoleCommand(Role role, Action action) {
		this.name = role.getName();
		this.action = action;
    this.role = role;
	}

	public Action getAction() {
		return action;
	}
	
	public String getName() {
		return name;
	}

  public Role getRole() {
    return role;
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
	public ProtoRole.Command.Builder toProto() {
	  ProtoRole.Command.Builder builder = ProtoRole.Command.newBuilder();
	  builder.setClientId(clientId);
	  builder.setChangeId(changeGroup);
		builder.setAction(action.toProto());
		// Name must be non-null because protobuf string setters reject null, so use a constructor
		// or fromProto first.
		builder.setName(name);
		if (this.role != null) {
      builder.setRole(role.toProto());
    }
		return builder;
	}

	/**
	 * @param data The serialized form of the command.
	 * @return This command, populated from the serialized form.
	 */
	@Override
	public RoleCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
	  ProtoRole.Command proto = ProtoRole.Command.parseFrom(data);
	  
		clientId = proto.getClientId();
		changeGroup = proto.getChangeId();
		action = Action.fromProto(proto.getAction());
		name = proto.getName();
		// Checks hasRole so that a command sent without a role gets null here, not a Role parsed
		// from empty data.
		role = proto.hasRole() ? new Role().fromProto(proto.getRole().toByteArray()) : null;
		return this;
	}
	
	public static class Response implements Message<Response>, ResultMessage {
	  
    private static final String MESSAGE_TAG = "response";
	  
	  private Result result;
	  private String name;
	  private Action action;
	  
	  public Response() {
	    this.result = new Result();
	  }
	  
	  /**
	   * Copies only the name and action, because the response has no role field.
	   */
	  public Response(RoleCommand command) {
	    this();
	    this.name = command.name;
	    this.action = command.action;
	  }
	  
	  public String getName() {
	    return name;
	  }
	  
	  public Action getAction() {
	    return action;
	  }
	  
	  public Response setAction(Action action) {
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
    public ProtoRole.CommandResponse.Builder toProto() {
      ProtoRole.CommandResponse.Builder builder = ProtoRole.CommandResponse.newBuilder();
      // Action and name must already be set, either by the command constructor or by fromProto.
      builder.setAction(action.toProto());
      builder.setName(name);
      builder.setResult(result.toProto());
      return builder;
    }

    @Override
    public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
      ProtoRole.CommandResponse proto = ProtoRole.CommandResponse.parseFrom(data);
      action = Action.fromProto(proto.getAction());
      name = proto.getName();
      // Result.fromProto takes bytes, so the nested result is serialised again first.
      result = new Result().fromProto(proto.getResult().toByteArray());
      return this;
    }
	}
	
}
