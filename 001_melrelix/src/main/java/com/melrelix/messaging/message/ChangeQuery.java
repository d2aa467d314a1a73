/*
 * Asks for the change history of a named item of a given kind and carries the matching Change
 * records back. A query can be built for a name and Type, for one change id, or for changes from a
 * start timestamp. The last two both target BlissUtils.ACL_DIR_CHANGES with Type COMMIT. Unset
 * optional values are held as null or -1 and left out of the message by toProto. The Response
 * copies the query's Type and gathers changes in the order they are added.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoChange;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class ChangeQuery extends AbstractCommandMessage<ChangeQuery> {
	private final static String MESSAGE_TAG = "query";
	private Name name;
	private Type type;

	public enum Type {

		/**
		 * Labels can repeat across types: ACL and ACLS share "acl", and PROPERTY and PROPERTIES
		 * share "property".
		 */
		ACL("acl", "acl"),
		ACLS("acls", "acl"),
		CALENDAR("cal", "calendar"),
		CONFIG("config", "config"),
		JOB("job", "job"),
		PROPERTY("property", "property"),
		PROPERTIES("properties", "property"),
		COMMIT("commit", "commit");

		private String tag;
		private String label;

		Type(String tag, String label) {
			this.tag = tag;
			this.label = label;
		}
		
		public String getTag() {
			return tag;
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Links each Type to the proto enum. getA turns a proto value into a Type, and getB turns
		 * a Type back into a proto value.
		 */
		static EnumMap<Type, ProtoChange.Query.Type> typeMap = new EnumMap(Type.class, ProtoChange.Query.Type.class);

		static public Type fromProto(ProtoChange.Query.Type type) {
			return typeMap.getA(type);
		}

		public ProtoChange.Query.Type toProto() {
			return typeMap.getB(this);
		}
	}
	
	/**
	 * null means no change id, and -1 means no time bound; toProto leaves out each of these when
	 * unset.
	 */
	private String changeId;
	private long startTimestamp;
	private long endTimestamp;
	
	public ChangeQuery() {
		changeId = null;
		startTimestamp = -1;
		endTimestamp = -1;
	}

	public ChangeQuery(Name name, Type type) {
		this.name = name;
		this.type = type;
		changeId = null;
		startTimestamp = -1;
		endTimestamp = -1;
	}
	
	public ChangeQuery(String changeId) {
		// A lookup by change id always uses the changes directory name and the COMMIT type.
		this.name = BlissUtils.ACL_DIR_CHANGES;
		this.type = Type.COMMIT;
		this.changeId = changeId;
		startTimestamp = -1;
		endTimestamp = -1;
	}

	public ChangeQuery(long startTimestamp) {
		// The start bound is set and the end stays unbounded, so this asks for every change from
		// startTimestamp on.
		this.name = BlissUtils.ACL_DIR_CHANGES;
		this.type = Type.COMMIT;
		changeId = null;
		this.startTimestamp = startTimestamp;
		endTimestamp = -1;
	}

	public Name getName() {
		return name;
	}
	
	public Type getType() {
		return type;
	}

	public String getChangeId() {
		return changeId;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}
	
	public long getEndTimestamp() {
		return endTimestamp;
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}
		
	@Override
	public ProtoChange.Query.Builder toProto() {
		ProtoChange.Query.Builder builder = ProtoChange.Query.newBuilder();
		builder.setClientId(clientId);
		// name and type must both be set, so a query from the no-argument constructor must go
		// through fromProto before toProto.
		builder.setName(name.toProto());
		builder.setType(type.toProto());
		// An empty string counts as unset, just like null.
		if (!StringUtils.isNullOrEmpty(changeId)) {
			builder.setChangeId(changeId);
		}
		// Zero is a valid bound and is sent; only negative values are left out.
		if (startTimestamp >= 0) {
			builder.setStartTimestamp(startTimestamp);
		}
		if (endTimestamp >= 0) {
			builder.setEndTimestamp(endTimestamp);
		}
		return builder;
	}

	@Override
	public ChangeQuery fromProto(byte[] bytes) throws InvalidProtocolBufferException {
		ProtoChange.Query proto = ProtoChange.Query.parseFrom(bytes);
		clientId = proto.getClientId();
		name = new Name(proto.getName());
		type = Type.fromProto(proto.getType());
		// hasChangeId tells an absent id, which becomes null again, apart from one that was sent.
		changeId = proto.hasChangeId() ? proto.getChangeId() : null;
		startTimestamp = proto.getStartTimestamp();
		endTimestamp = proto.getEndTimestamp();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {
		private final static String MESSAGE_TAG = "response";
		private Result result;
		private Type type;
		private List<Change> changes;

		public Response() {
			result = new Result();
			changes = new ArrayList<>();
		}
		
		public Response(ChangeQuery query) {
			result = new Result();
			changes = new ArrayList<>();
			// toProto needs type, so a Response made with the no-argument constructor must get it
			// from fromProto first.
			type = query.type;
		}
		
		public Response addChanges(List<Change> changes) {
			// Appends rather than replaces, so repeated calls build up changes in call order.
			this.changes.addAll(changes);
			return this;
		}
		
		public Type getType() {
			return type;
		}

		public List<Change> getChanges() {
			return changes;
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
			return changes.isEmpty();
		}

		@Override
		public String getMessageTag() {
			return MESSAGE_TAG;
		}

		@Override
		public ProtoChange.QueryResponse.Builder toProto() {
			ProtoChange.QueryResponse.Builder builder = ProtoChange.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.setType(type.toProto());
			for (Change change : changes) {
				builder.addChanges(change.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] bytes) throws InvalidProtocolBufferException {
			ProtoChange.QueryResponse proto = ProtoChange.QueryResponse.parseFrom(bytes);
			// Result.fromProto takes bytes, so the nested result is serialised again before it is
			// parsed.
			result = new Result().fromProto(proto.getResult().toByteArray());
			type = Type.fromProto(proto.getType());
			// The list is cleared first, so a reused Response holds only the parsed changes.
			changes.clear();
			for (ProtoChange.Change change : proto.getChangesList()) {
				changes.add(new Change().fromProto(change.toByteArray()));
			}
			return this;
		}
	}
}
