/*
 * Encodes a limit lookup for the server or for a user to a ProtoLimit.Query and back, keeping the
 * inherited clientId, the Type and an optional user name. The nested Response pairs the query's
 * type with a Result and an optional Limit. Both classes convert Type through the one shared
 * two-way typeMap, using getA for incoming values and getB for outgoing ones.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Limit;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLimit;
import com.google.protobuf.InvalidProtocolBufferException;

public class LimitQuery extends AbstractCommandMessage<LimitQuery> {
	private static final String MESSAGE_TAG = "query";

	public static enum Type {
		SERVER, USER;
		static EnumMap<Type, ProtoLimit.QueryType> typeMap = new EnumMap<Type, ProtoLimit.QueryType>(Type.class, ProtoLimit.QueryType.class);
		static public Type fromProto(ProtoLimit.QueryType type) {
			return typeMap.getA(type);
		}
		public ProtoLimit.QueryType toProto() {
			return typeMap.getB(this);
		}
	}

	private Type type;
	/**
	 * Null unless given to the two-argument constructor or read from a message that has a user
	 * name.
	 */
	private String userName = null;

	public LimitQuery() {}
	public LimitQuery(Type type) {
		this(type, null);
	}

	public LimitQuery(Type type, String userName) {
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
	public ProtoLimit.Query.Builder toProto() {
		ProtoLimit.Query.Builder builder = ProtoLimit.Query.newBuilder();
		builder.setClientId(clientId);
		builder.setType(type.toProto());
		// Empty names are treated like null and not written; fromProto turns a missing name into
		// null, so "" does not survive a round trip.
		if(!StringUtils.isNullOrEmpty(userName)) builder.setUserName(userName);
		return builder;		
	}

	@Override
	public LimitQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoLimit.Query proto = ProtoLimit.Query.parseFrom(data);
		clientId = proto.getClientId();
		type = Type.fromProto(proto.getType());
		userName = proto.hasUserName() ? proto.getUserName() : null;
		return this;		
	}

	public static class Response implements Message<Response>, ResultMessage {
		private static final String MESSAGE_TAG = "response";
		private Result result = new Result();
		private Type type;
		private Limit limit;

		public Response() {}
		/**
		 * Copies only the type; limit stays null and result stays a default Result until they are
		 * set.
		 */
		public Response(LimitQuery query) {
			this.type = query.type;
		}

		public Type getType() {
			return type;
		}

		public Limit getLimit() {
			return limit;
		}

		public void setLimit(Limit limit) {
			this.limit = limit;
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
		public ProtoLimit.QueryResponse.Builder toProto() {
			ProtoLimit.QueryResponse.Builder builder = ProtoLimit.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.setType(type.toProto());
			// The limit is optional, and fromProto reads it back as null when absent, replacing
			// any earlier value.
			if(limit!=null) builder.setLimit(limit.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoLimit.QueryResponse proto = ProtoLimit.QueryResponse.parseFrom(data);
			// The result is rebuilt from the nested message bytes on every parse instead of being
			// merged into the existing Result.
			result = new Result().fromProto(proto.getResult().toByteArray());
			type = Type.fromProto(proto.getType());
			limit = proto.hasLimit() ? new Limit().fromProto(proto.getLimit().toByteArray()) : null;
			return this;
		}
	}
}
