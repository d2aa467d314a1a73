/*
 * Carries a cluster query from a client as a sorted set of filter strings, plus a nested Response
 * that echoes those filters along with a Result and a JSON info object. Each side converts to and
 * from its ProtoCluster message. toProto fills a fresh builder from the fields. fromProto parses
 * bytes, overwrites the fields of the same instance and returns it for chaining.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCluster;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public class ClusterQuery extends AbstractCommandMessage<ClusterQuery> {
	private static final String MESSAGE_TAG = "query";
	
	/**
	 * A TreeSet keeps the filters sorted and unique, so List.of("b", "a", "b") is stored and sent
	 * as [a, b].
	 */
	private Set<String> filters = new TreeSet<>();

	public ClusterQuery() {
	}
	
	public ClusterQuery(List<String> filters) {
		this.filters.addAll(filters);
	}
	
	/**
	 * Returns the live set, so a caller's changes show up in the next toProto.
	 */
	public Set<String> getFilters() {
		return filters;
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoCluster.Query.Builder toProto() {
		ProtoCluster.Query.Builder builder = ProtoCluster.Query.newBuilder();
		// clientId is inherited from AbstractCommandMessage.
		builder.setClientId(clientId);
		if (!filters.isEmpty()) {
			builder.addAllFilters(filters);
		}
		return builder;
	}

	@Override
	public ClusterQuery fromProto(byte[] bytes)
			throws InvalidProtocolBufferException {
		ProtoCluster.Query proto = ProtoCluster.Query.parseFrom(bytes);
		clientId = proto.getClientId();
		// Cleared first so that decoding into a reused instance leaves no filters from before.
		filters.clear();
		if (proto.getFiltersCount() > 0) {
			filters.addAll(proto.getFiltersList());
		}
		return this;
	}

	public static class Response implements 
			Message<Response>, ResultMessage {
		private static final String MESSAGE_TAG = "response";
		
		private Result result = new Result();
		private Set<String> filters = new TreeSet<>();
		private JSONObject info = new JSONObject();

		public Response() {
		}
		
		public Response(ClusterQuery query) {
			// Copies the query's set rather than sharing it, so later edits to either side stay
			// apart.
			this.filters.addAll(query.filters);
		}

		public Set<String> getFilters() {
			return filters;
		}
		
		public Response setInfo(JSONObject info) {
			this.info = info;
			return this;
		}
		
		public JSONObject getInfo() {
			return info;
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
		public ProtoCluster.QueryResponse.Builder toProto() {
			ProtoCluster.QueryResponse.Builder builder = 
					ProtoCluster.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			if (!filters.isEmpty()) {
				builder.addAllFilters(filters);
			}
			String infoString = info.toString();
			if (!infoString.isEmpty()) {
				builder.setInfo(infoString);
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] bytes)
				throws InvalidProtocolBufferException {
			ProtoCluster.QueryResponse proto = ProtoCluster.QueryResponse.parseFrom(bytes);
			result = new Result().fromProto(
					proto.getResult().toByteArray());
			filters.clear();
			if (proto.getFiltersCount() > 0) {
				filters.addAll(proto.getFiltersList());
			}
			// An absent info field decodes to an empty JSONObject, so getInfo is not null after
			// fromProto.
			info = proto.hasInfo() ? new JSONObject(proto.getInfo()) : new JSONObject();
			return this;
		}
	}
}
