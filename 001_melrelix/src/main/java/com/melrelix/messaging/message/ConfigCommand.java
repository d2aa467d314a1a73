/*
 * Asks to set or unset one named configuration value, and carries the reply in the nested
 * Response. The two-argument constructor picks SET or UNSET from whether the value is null.
 * toProto and fromProto map that choice, the name, the client id and the change group to
 * ProtoConfig.Command and back. Response copies the name and action from its command and adds a
 * Result.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

public class ConfigCommand extends AbstractCommandMessage<ConfigCommand> {
	private static final String MESSAGE_TAG = "command";
	
	public static enum Action {
		SET, UNSET;

		static EnumMap<Action, ProtoConfig.Command.Action> actionMap;
		static {
			// Built once when Action is loaded; fromProto reads it with getA and toProto with
			// getB.
			actionMap = new EnumMap<>(Action.class, ProtoConfig.Command.Action.class);
		}
		
		public static Action fromProto(ProtoConfig.Command.Action type) {
			return actionMap.getA(type);
		}
		
		public ProtoConfig.Command.Action toProto() {
			return actionMap.getB(this);
		}
		
	}

	private Action action;
	private String name;
	private String value;

	public ConfigCommand() {
	}

	public ConfigCommand(String name, String value) {
		this.name = name;
		this.value = value;
		// Only null means UNSET: ("x", null) gives UNSET, while ("x", "") gives SET with an empty
		// value.
		this.action = this.value != null ? Action.SET : Action.UNSET;
	}

	public Action getAction() {
		return action;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoConfig.Command.Builder toProto() {
		ProtoConfig.Command.Builder builder = 
				ProtoConfig.Command.newBuilder();
		builder.setClientId(clientId);
		// changeGroup travels in the proto's changeId field, and fromProto reads it back from
		// there.
		builder.setChangeId(changeGroup);
		// action must already be set, by the two-argument constructor or by fromProto; the default
		// constructor leaves it null, and this line then throws.
		builder.setAction(this.action.toProto());
		builder.setName(name);
		// An UNSET command sends no value, and fromProto uses hasValue to restore null, so null
		// and "" stay distinct.
		if (this.value != null) {
			builder.setValue(this.value);
		}
		return builder;
	}

	@Override
	public ConfigCommand fromProto(byte[] bytes)
			throws InvalidProtocolBufferException {
		ProtoConfig.Command proto = ProtoConfig.Command.parseFrom(bytes);
		clientId = proto.getClientId();
		changeGroup = proto.getChangeId();
		this.action = Action.fromProto(proto.getAction());
		this.name = proto.getName();
		this.value = proto.hasValue() ? proto.getValue() : null;
		return this;
	}

	public static class Response implements
			Message<Response>, ResultMessage {
		private static final String MESSAGE_TAG = "response";

		private Result result = new Result();
		private String name;
		private Action action;

		public Response() {
		}

		public Response(ConfigCommand command) {
			name = command.getName();
			action = command.action;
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
		public ProtoConfig.CommandResponse.Builder toProto() {
			ProtoConfig.CommandResponse.Builder builder = 
					ProtoConfig.CommandResponse.newBuilder();
			builder.setName(name);
			// Same need as the command: action and name must come from the ConfigCommand
			// constructor or from fromProto before this runs.
			builder.setAction(action.toProto());
			builder.setResult(result.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] bytes)
				throws InvalidProtocolBufferException {
			ProtoConfig.CommandResponse proto = ProtoConfig.CommandResponse.parseFrom(bytes);
			name = proto.getName();
			action = Action.fromProto(proto.getAction());
			result = new Result().fromProto(
					proto.getResult().toByteArray());
			return this;
		}
	}
}
