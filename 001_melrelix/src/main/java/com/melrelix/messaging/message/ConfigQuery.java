/*
 * Requests configuration entries matching a Filter, with startup and hidden flags and a list of
 * change ids, and carries the answer in the nested Response. toProto writes only what differs from
 * an empty query: it leaves out a filter of type ANY and any false flag. fromProto rebuilds every
 * field, putting in a fresh Filter when none was sent. Response holds a Result, change ids and
 * Config objects, and its isEmpty reports whether any configs came back.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.core.config.Config;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class ConfigQuery extends AbstractCommandMessage<ConfigQuery> {
	private static final String MESSAGE_TAG = "query";
	
	private Filter filter = new Filter();
	private boolean startup = false;
	private boolean hidden = false;
	private List<String> changeIds = new ArrayList<>();

	public ConfigQuery() {
	}

	public ConfigQuery(String name) {
		setFilter(new Filter(name));
	}

	/**
	 * Unlike the one-argument constructor, this assigns the filter directly; a null changeIds list
	 * just leaves the list empty.
	 */
	public ConfigQuery(String name, List<String> changeIds) {
		this.filter = new Filter(name);
		if (changeIds != null) {
			this.changeIds.addAll(changeIds);
		}
	}

	public Filter getFilter() {
		return filter;
	}

	public ConfigQuery setFilter(Filter filter) {
		this.filter = filter;
		return this;
	}
	
	public boolean getStartup() {
		return startup;
	}

	public ConfigQuery setStartup(boolean startup) {
		this.startup = startup;
		return this;
	}

	public boolean getHidden() {
		return hidden;
	}

	public ConfigQuery setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public ConfigQuery addChangeId(String changeId) {
		changeIds.add(changeId);
		return this;
	}
	
	/**
	 * Returns the live list, so edits change what toProto sends.
	 */
	public List<String> getChangeIds() {
		return changeIds;
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoConfig.Query.Builder toProto() {
		ProtoConfig.Query.Builder builder = ProtoConfig.Query.newBuilder();
		builder.setClientId(clientId);
		// An ANY filter is not written, and on decode a missing filter becomes new Filter().
		if (filter.getType() != Filter.Type.ANY) {
			builder.setFilter(filter.toProto());
		}
		// Flags are written only when true; fromProto reads both back through their getters.
		if (startup) {
			builder.setStartup(true);
		}
		if (hidden) {
			builder.setHidden(true);
		}
		// Protobuf's addAll rejects null elements, so a null passed to addChangeId makes this
		// throw.
		builder.addAllChangeIds(changeIds);
		return builder;
	}

	@Override
	public ConfigQuery fromProto(byte[] bytes)
			throws InvalidProtocolBufferException {
		ProtoConfig.Query proto = ProtoConfig.Query.parseFrom(bytes);
		clientId = proto.getClientId();
		this.filter = new Filter();
		if (proto.hasFilter()) {
			this.filter.fromProto(proto.getFilter().toByteArray());
		}
		this.startup = proto.getStartup();
		this.hidden = proto.getHidden();
		// Cleared before refilling so that a reused instance keeps only the decoded ids.
		changeIds.clear();
		changeIds.addAll(proto.getChangeIdsList());
		return this;
	}

	public static class Response implements 
			Message<Response>, ResultMessage, ResultList {
		private static final String MESSAGE_TAG = "response";
		
		private Result result = new Result();
		private List<String> changeIds = new ArrayList<>();
		private List<Config> configs = new ArrayList<>();

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}
		
		/**
		 * Counts only configs, so a response with change ids but no configs is empty.
		 */
		@Override
		public boolean isEmpty() {
			return configs.isEmpty();
		}
		
		public Response addChangeId(String changeId) {
			this.changeIds.add(changeId);
			return this;
		}
		
		public List<String> getChangeIds() {
			return changeIds;
		}

		public Response addConfig(Config config) {
			// Null configs are skipped, so isEmpty and toProto see only real entries.
			if (config != null) {
				configs.add(config);
			}
			return this;
		}
		
		public List<Config> getConfigs() {
			return configs;
		}
		
		@Override
		public String getMessageTag() {
			return MESSAGE_TAG;
		}

		@Override
		public ProtoConfig.QueryResponse.Builder toProto() {
			ProtoConfig.QueryResponse.Builder builder = 
					ProtoConfig.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.addAllChangeIds(changeIds);
			for (Config config : configs) {
				builder.addConfigs(config.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] bytes)
				throws InvalidProtocolBufferException {
			ProtoConfig.QueryResponse proto = ProtoConfig.QueryResponse.parseFrom(bytes);
			result = new Result().fromProto(
					proto.getResult().toByteArray());
			changeIds.clear();
			changeIds.addAll(proto.getChangeIdsList());
			configs.clear();
			// Each nested Config is turned back into bytes and rebuilt by Config.parseFromProto,
			// in message order.
			for (ProtoConfig.Config config : proto.getConfigsList()) {
				configs.add(Config.parseFromProto(config.toByteArray()));
			}
			return this;
		}
	}
}
