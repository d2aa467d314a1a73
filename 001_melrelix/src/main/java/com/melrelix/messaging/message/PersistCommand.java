/*
 * Sends a persist command as a ProtoPersist.Command and reads it back. The command is made of the
 * inherited clientId, a change group number and an optional reference string. The nested Response
 * copies the change group from the command it answers and adds a Result, so a reply can be tied to
 * its change group.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoPersist;
import com.google.protobuf.InvalidProtocolBufferException;

public class PersistCommand extends AbstractCommandMessage<PersistCommand> {
	private static final String MESSAGE_TAG = "command";
	

	private String reference;
	
	public PersistCommand() {}
	public PersistCommand(int changeGroup, String reference) {
		setChangeGroup(changeGroup);
		// A null reference is stored as "", which toProto treats as absent.
		this.reference = reference!=null ? reference : "";
	}
	
	public String getReference() {
		return reference;
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoPersist.Command.Builder toProto() {
    	ProtoPersist.Command.Builder builder = ProtoPersist.Command.newBuilder();
        builder.setClientId(clientId);
        builder.setChangeGroup(changeGroup);
        // An empty reference is not written, so the field is only present for a non-empty string.
        if(!reference.isEmpty()) builder.setReference(reference);
		return builder;		
	}

	@Override
	public PersistCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoPersist.Command proto = ProtoPersist.Command.parseFrom(data);
		clientId = proto.getClientId();
		changeGroup = proto.getChangeGroup();
		// Read without a presence check: an unset reference comes back as the protobuf default
		// empty string, which matches what the constructor stores for null.
		reference = proto.getReference();
		return this;
	}
	
	public static class Response implements Message<Response>, ResultMessage {
		private static final String MESSAGE_TAG = "response";
	
		private Result result = new Result();
		private int changeGroup;
		
		public Response() {}
		public Response(PersistCommand command) {
			// Takes the change group through the getter, so the reply carries the same number the
			// command sends.
			this.changeGroup = command.getChangeGroup();
		}
		
		public int getChangeGroup() {
			return changeGroup;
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
		public ProtoPersist.CommandResponse.Builder toProto() {
			ProtoPersist.CommandResponse.Builder builder = ProtoPersist.CommandResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.setChangeGroup(changeGroup);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoPersist.CommandResponse proto = ProtoPersist.CommandResponse.parseFrom(data);
			// The Result is parsed fresh from the nested bytes and replaces the default one
			// created with the Response.
			this.result = new Result().fromProto(proto.getResult().toByteArray());
			this.changeGroup = proto.getChangeGroup();
			return this;
		}
	}

}
