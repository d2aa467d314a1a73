/*
 * Carries a request for the jobs held under one calendar name, and the reply to it; each side
 * converts to and from a ProtoCalendar message. A query is either built with a Name or created
 * empty and then filled by fromProto from received bytes. Its Response copies the query's name
 * when it is constructed. The Response collects job names in a sorted set, and toProto writes them
 * out in that order alongside a Result.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Set;
import java.util.TreeSet;

public class CalendarJobsQuery extends AbstractCommandMessage<CalendarJobsQuery> {
	private final static String MESSAGE_TAG = "command";
	/**
	 * This is null after the no-argument constructor until fromProto runs, and toProto
	 * dereferences it, so an empty query must be parsed before it is serialised.
	 */
	private Name name;
	
	public CalendarJobsQuery() {}

	public CalendarJobsQuery(Name name) {
		this.name = name;
	}
	
	public Name getName() {
		return name;
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}
		
	@Override
	public ProtoCalendar.QueryJobs.Builder toProto() {
		ProtoCalendar.QueryJobs.Builder builder = ProtoCalendar.QueryJobs.newBuilder();
		// clientId comes from AbstractCommandMessage, and fromProto restores it from the same
		// proto field.
		builder.setClientId(clientId);
		builder.setName(name.toProto());
		return builder;
	}

	@Override
	public CalendarJobsQuery fromProto(byte[] bytes) throws InvalidProtocolBufferException {
		ProtoCalendar.QueryJobs proto = ProtoCalendar.QueryJobs.parseFrom(bytes);
		clientId = proto.getClientId();
		name = new Name(proto.getName());
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {
		private final static String MESSAGE_TAG = "response";
		private Result result;
		private Name name;
		/**
		 * A TreeSet keeps job names in Name order and drops duplicates, so adding the same job
		 * twice leaves one entry.
		 */
		private Set<Name> jobs;

		public Response() {
			result = new Result();
			jobs = new TreeSet<>();
		}
		
		public Response(CalendarJobsQuery query) {
			result = new Result();
			jobs = new TreeSet<>();
			// The reply carries the same calendar name as the query it answers.
			name = query.name;
		}

		public Name getName() {
			return name;
		}

		public Response addJob(Name job) {
			jobs.add(job);
			return this;
		}
		
		public Set<Name> getJobs() {
			return jobs;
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
		public boolean isEmpty() {
			// Empty means no jobs were found, whatever the Result says.
			return jobs.isEmpty();
		}

		@Override
		public String getMessageTag() {
			return MESSAGE_TAG;
		}

		@Override
		public ProtoCalendar.QueryJobsResponse.Builder toProto() {
			ProtoCalendar.QueryJobsResponse.Builder builder = ProtoCalendar.QueryJobsResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.setName(name.toProto());
			for (Name job : jobs) {
				builder.addJobs(job.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] bytes) throws InvalidProtocolBufferException {
			ProtoCalendar.QueryJobsResponse proto = ProtoCalendar.QueryJobsResponse.parseFrom(bytes);
			// Result.fromProto takes bytes, so the nested result message is serialised again
			// before it is parsed.
			result = new Result().fromProto(proto.getResult().toByteArray());
			name = new Name(proto.getName());
			// The set is cleared first, so a reused Response holds only the parsed jobs.
			jobs.clear();
			for (ProtoCore.Name protoJob : proto.getJobsList()) {
				jobs.add(new Name().fromProto(protoJob.toByteArray()));
			}
			return this;
		}
	}
}
