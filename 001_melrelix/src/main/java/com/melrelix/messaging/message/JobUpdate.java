/*
 * Carries one job change event, pairing a Job with a Type of CREATED, UPDATED, DELETED or ERROR,
 * to and from a ProtoJob.Update. The local Type enum converts to and from the protobuf enum
 * through a shared two-way typeMap, with getA used for incoming values and getB for outgoing ones.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

public class JobUpdate implements Message<JobUpdate> {
	private static final String MESSAGE_TAG = "update";
	
	public static enum Type {
		CREATED, UPDATED, DELETED, ERROR;
		static EnumMap<Type, ProtoJob.Update.Type> typeMap = new EnumMap<Type, ProtoJob.Update.Type>(Type.class, ProtoJob.Update.Type.class);
		static public Type fromProto(ProtoJob.Update.Type type) {
			return typeMap.getA(type);
		}
		
		public ProtoJob.Update.Type toProto() {
			return typeMap.getB(this);
		}
	}
	
	private Job job;
	private Type type;
	/**
	 * Only shapes the outgoing message: toProto passes it to Job.toProto, and fromProto never sets
	 * it, so a parsed update keeps its current value (false on a new instance).
	 */
	private boolean summary = false;
	
	public JobUpdate() {}
	public JobUpdate(Job job, Type type) {
		this.job = job;
		this.type = type;
	}
	
	public void setSummary(boolean summary) {
		this.summary = summary;
	}
	
	public Job getJob() {
		return job;
	}
	
	public Type getType() {
		return type;
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoJob.Update.Builder toProto() {
		ProtoJob.Update.Builder builder = ProtoJob.Update.newBuilder();
		builder.setJob(job.toProto(summary));
		builder.setType(type.toProto());
		return builder;
	}

	@Override
	public JobUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.Update proto = ProtoJob.Update.parseFrom(data);
		// The job is rebuilt by Job.parseFromProto from the nested message bytes rather than
		// filled into an existing Job.
		job = Job.parseFromProto(proto.getJob().toByteArray());
		type = Type.fromProto(proto.getType());
		return this;
	}
}
