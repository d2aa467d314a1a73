/*
 * Wraps a license command, currently only LOAD, with an optional license string for sending as a
 * ProtoLicense.Command and reading back. toProto writes the inherited clientId, the type and the
 * license if present, and fromProto restores all three. The nested Response echoes the command's
 * type next to a Result, so a reply can be read on its own.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLicense;
import com.google.protobuf.InvalidProtocolBufferException;

public class LicenseCommand extends AbstractCommandMessage<LicenseCommand> {
	private static final String MESSAGE_TAG = "command";
	
	public static enum Type {
		LOAD;
		/**
		 * Shared two-way lookup: fromProto goes from the protobuf enum to Type through getA, and
		 * toProto goes back through getB.
		 */
		static EnumMap<Type, ProtoLicense.CommandType> typeMap = new EnumMap<Type, ProtoLicense.CommandType>(Type.class, ProtoLicense.CommandType.class);
		static public Type fromProto(ProtoLicense.CommandType type) {
			return typeMap.getA(type);
		}
		public ProtoLicense.CommandType toProto() {
			return typeMap.getB(this);
		}
	}
	
	private Type type;
	private String license;
	
	public LicenseCommand() {}
	public LicenseCommand(Type type, String license) {
		this.type = type;
		this.license = license;
	}
	
	public Type getType() {
		return type;
	}
	
	public String getLicense() {
		return license;
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoLicense.Command.Builder toProto() {
		ProtoLicense.Command.Builder builder = ProtoLicense.Command.newBuilder();
		builder.setClientId(clientId);
		builder.setType(type.toProto());
		// Only null is skipped; an empty string is still written, and because fromProto tests
		// hasLicense it comes back as an empty string rather than null.
		if(license!=null) builder.setLicense(license);
		return builder;		
	}

	@Override
	public LicenseCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoLicense.Command proto = ProtoLicense.Command.parseFrom(data);
		clientId = proto.getClientId();
		type = Type.fromProto(proto.getType());
		license = proto.hasLicense() ? proto.getLicense() : null;
		return this;
	}
	
	public static class Response implements Message<Response>, ResultMessage {
		private static final String MESSAGE_TAG = "response";
		
		private Type type;
		private Result result = new Result();
		
		public Response() {}
		/**
		 * Copies only the type from the command; the Result stays a new default Result until
		 * setResult is called.
		 */
		public Response(LicenseCommand query) {
			this.type = query.type;
		}
		
		public Type getType() {
			return type;
		}
		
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
		public ProtoLicense.CommandResponse.Builder toProto() {
			ProtoLicense.CommandResponse.Builder builder = ProtoLicense.CommandResponse.newBuilder();
			builder.setType(type.toProto());
			builder.setResult(result.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoLicense.CommandResponse proto = ProtoLicense.CommandResponse.parseFrom(data);
			this.type = Type.fromProto(proto.getType());
			this.result = new Result().fromProto(proto.getResult().toByteArray());
			return this;
		}
	}
}
