/*
 * Builds and reads the wire form of a job status query and its reply. A caller sets a general
 * Filter and an optional Status.Filter. toProto turns them, together with the inherited clientId,
 * into a ProtoJob.StatusQuery builder, and fromProto rebuilds the same fields from bytes. The
 * nested Response holds a Result and a list of Status entries, which are written and read back in
 * list order.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class JobStatusQuery extends AbstractCommandMessage<JobStatusQuery> {
	private static final String MESSAGE_TAG = "query";
	/**
	 * Defaults to a new Filter rather than null, and toProto reads its type directly.
	 */
	private Filter filter = new Filter();
	/**
	 * Null and an empty filter mean the same thing on the wire: no result or state filters are
	 * written.
	 */
	private Status.Filter statusFilter = null;
public Filter getFilter() {
		return filter;
	}
	
	public JobStatusQuery setFilter(Filter filter) {
		this.filter = filter;
		return this;
	}

	public Status.Filter getStatusFilter() {
		return statusFilter;
	}

	public JobStatusQuery setStatusFilter(Status.Filter statusFilter) {
		this.statusFilter = statusFilter;
		return this;
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoJob.StatusQuery.Builder toProto() {
		ProtoJob.StatusQuery.Builder builder = ProtoJob.StatusQuery.newBuilder();
		builder.setClientId(clientId);
		// A filter of type ANY is left out of the message; when the field is absent, fromProto
		// falls back to a new Filter.
		if(filter.getType()!=Filter.Type.ANY) builder.setFilter(filter.toProto());
		if(statusFilter!=null && !statusFilter.isEmpty()) {
			// Result filters are written before state filters, each in the order Status.Filter
			// returns them, and fromProto adds them back in that same order.
			for(Status.Result result : statusFilter.getResultFilters()) builder.addResultFilters(result.toProto());
			for(Status.State state : statusFilter.getStateFilters()) builder.addStateFilters(state.toProto());
		}
		return builder;		
	}

	@Override
	public JobStatusQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.StatusQuery proto = ProtoJob.StatusQuery.parseFrom(data);
		clientId = proto.getClientId();
		this.filter = new Filter();
		if(proto.hasFilter()) filter.fromProto(proto.getFilter().toByteArray());
		// Always replaced with a new, non-null Status.Filter, even when the message carries no
		// result or state entries, so after parsing getStatusFilter never returns null.
		statusFilter = new Status.Filter();
		for(ProtoJob.Status.Result result : proto.getResultFiltersList()) statusFilter.add(Status.Result.fromProto(result));
		for(ProtoJob.Status.State state : proto.getStateFiltersList()) statusFilter.add(Status.State.fromProto(state));
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {
		private static final String MESSAGE_TAG = "response";
		private Result result = new Result();
		private List<Status> statuses = new ArrayList<Status>();
		public Response addStatus(Status status) {
			statuses.add(status);
			return this;
		}
		public List<Status> getStatuses() {
			return statuses;
		}
		
		public Result getResult() {
			return result;
		}
		
		public Response setResult(Result result) {
			this.result = result;
			return this;
		}
		
		/**
		 * Looks only at the status list, so a response with a failure Result and no statuses still
		 * counts as empty.
		 */
		@Override
		public boolean isEmpty() {
			return statuses.isEmpty();
		}
		
		@Override
		public String getMessageTag() {
			return MESSAGE_TAG;
		}

		@Override
		public ProtoJob.StatusQueryResponse.Builder toProto() {
			ProtoJob.StatusQueryResponse.Builder builder = ProtoJob.StatusQueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for(Status status : statuses) builder.addStatuses(status.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoJob.StatusQueryResponse proto = ProtoJob.StatusQueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// Cleared first so that parsing into a reused Response replaces the list instead of
			// appending to it.
			statuses.clear();
			for(ProtoJob.Status status : proto.getStatusesList()) statuses.add(new Status().fromProto(status.toByteArray()));
			return this;
		}		
	}
}
