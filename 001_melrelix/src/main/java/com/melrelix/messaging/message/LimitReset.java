/*
 * Carries a limit reset request with the inherited clientId and an optional user name to a
 * ProtoLimit.Reset and back. Its Response carries only a Result.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLimit;
import com.google.protobuf.InvalidProtocolBufferException;

public class LimitReset extends AbstractCommandMessage<LimitReset> {
	private static final String MESSAGE_TAG = "reset";

	/**
	 * Null when no user is given, both from the no-argument constructor and after parsing a
	 * message without a user name.
	 */
	private String userName = null;

	public LimitReset() {}

	public LimitReset(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoLimit.Reset.Builder toProto() {
		ProtoLimit.Reset.Builder builder = ProtoLimit.Reset.newBuilder();
		builder.setClientId(clientId);
		// Null or empty names are omitted, so "" and null cannot be told apart once parsed: both
		// come back as null.
		if(!StringUtils.isNullOrEmpty(userName)) builder.setUserName(userName);
		return builder;		
	}

	@Override
	public LimitReset fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoLimit.Reset proto = ProtoLimit.Reset.parseFrom(data);
		clientId = proto.getClientId();
		userName = proto.hasUserName() ? proto.getUserName() : null;
		return this;		
	}

	public static class Response implements Message<Response>, ResultMessage {
		private static final String MESSAGE_TAG = "response";

		/**
		 * Starts as a default Result, so toProto can write it before setResult is called.
		 */
		private Result result = new Result();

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
		public ProtoLimit.ResetResponse.Builder toProto() {
			ProtoLimit.ResetResponse.Builder builder = ProtoLimit.ResetResponse.newBuilder();
			builder.setResult(result.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoLimit.ResetResponse proto = ProtoLimit.ResetResponse.parseFrom(data);
			// Replaced with a freshly parsed Result rather than updated in place.
			result = new Result().fromProto(proto.getResult().toByteArray());
			return this;
		}
	}
}
