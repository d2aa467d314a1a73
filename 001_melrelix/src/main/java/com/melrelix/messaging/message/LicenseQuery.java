/*
 * Encodes a license lookup of kind USER, SERVER or INSTANCE, with an optional user name, to a
 * ProtoLicense.Query and back. The nested Response carries a type, a Result, and an optional
 * instance string and License. Each optional field is written only when non-null and is read back
 * as null when the message lacks it. The Response(LicenseQuery) constructor copies the query's
 * type, so the reply names the same kind of lookup.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.License;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLicense;
import com.google.protobuf.InvalidProtocolBufferException;

public class LicenseQuery extends AbstractCommandMessage<LicenseQuery> {
	private static final String MESSAGE_TAG = "query";
	
	public static enum Type {
		USER, SERVER, INSTANCE;
		static EnumMap<Type, ProtoLicense.QueryType> typeMap = new EnumMap<Type, ProtoLicense.QueryType>(Type.class, ProtoLicense.QueryType.class);
		static public Type fromProto(ProtoLicense.QueryType type) {
			return typeMap.getA(type);
		}
		public ProtoLicense.QueryType toProto() {
			return typeMap.getB(this);
		}
	}
	
	private Type type;
	/**
	 * Null by default, and also after the one-argument constructor, which passes null on to the
	 * two-argument form.
	 */
	private String userName = null;
	
	public LicenseQuery() {}
	public LicenseQuery(Type type) {
		this(type, null);
	}
	
	public LicenseQuery(Type type, String userName) {
		this.type = type;
		this.userName = userName;
	}
	
	public Type getType() {
		return type;
	}
	
	public String getUserName() {
		return userName;
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoLicense.Query.Builder toProto() {
		ProtoLicense.Query.Builder builder = ProtoLicense.Query.newBuilder();
		builder.setClientId(clientId);
		builder.setType(type.toProto());
		// Null and empty names are both left out, so a query made with "" reads back with a null
		// user name.
		if(!StringUtils.isNullOrEmpty(userName)) builder.setUserName(userName);
		return builder;		
	}

	@Override
	public LicenseQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoLicense.Query proto = ProtoLicense.Query.parseFrom(data);
		clientId = proto.getClientId();
		type = Type.fromProto(proto.getType());
		userName = proto.hasUserName() ? proto.getUserName() : null;
		return this;		
	}
	
	public static class Response implements Message<Response>, ResultMessage {
		private static final String MESSAGE_TAG = "response";
		
		private Type type;
		/**
		 * Starts as a default Result, so a Response can be serialised before setResult is called.
		 */
		private Result result = new Result();
		private String instance;
		private License license;
		
		public Response() {}
		public Response(LicenseQuery query) {
			this.type = query.type;
		}
		
		public Type getType() {
			return type;
		}
		
		public String getInstance() {
			return instance;
		}
		
		public void setInstance(String instance) {
			this.instance = instance;
		}
		
		public License getLicense() {
			return license;
		}
		
		public void setLicense(License license) {
			this.license = license;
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
		public ProtoLicense.QueryResponse.Builder toProto() {
			ProtoLicense.QueryResponse.Builder builder = ProtoLicense.QueryResponse.newBuilder();
			builder.setType(type.toProto());
			builder.setResult(result.toProto());
			if(instance!=null) builder.setInstance(instance);
			if(license!=null) builder.setLicense(license.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoLicense.QueryResponse proto = ProtoLicense.QueryResponse.parseFrom(data);
			this.type = Type.fromProto(proto.getType());
			this.result = new Result().fromProto(proto.getResult().toByteArray());
			// Both optional fields are reset on every parse: a message without them clears any
			// instance or license this object held before.
			this.instance = proto.hasInstance() ? proto.getInstance() : null;
			// A License is rebuilt from the nested bytes only when the field is present.
			this.license = proto.hasLicense() ? new License().fromProto(proto.getLicense().toByteArray()) : null;
			return this;
		}
	}
}
