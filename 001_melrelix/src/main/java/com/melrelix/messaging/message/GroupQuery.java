/*
 * Requests the entries of a named group and carries back a sorted set of them. The root name is
 * left off the wire and restored when the name field is absent, so a request for Name.ROOT costs
 * only the client id. The Response gathers Group.Entry objects in a TreeSet, which keeps them in
 * name-then-type order and drops duplicates, and both toProto and fromProto go through that set.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoGroup;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class GroupQuery extends AbstractCommandMessage<GroupQuery> {
    private static final String MESSAGE_TAG = "query";

    private Name name;

    public GroupQuery() {

    }

    public GroupQuery(final Name name) {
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
    public ProtoGroup.Query.Builder toProto() {
        final ProtoGroup.Query.Builder builder = ProtoGroup.Query.newBuilder();
        builder.setClientId(clientId);
        // name must be set before toProto because equals is called on it, and the no-argument
        // constructor leaves it null.
        if (!name.equals(Name.ROOT)) {
            builder.setName(name.toProto());
        }
        return builder;
    }

    @Override
    public GroupQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
        final ProtoGroup.Query proto = ProtoGroup.Query.parseFrom(data);
        clientId = proto.getClientId();
        // A missing field means the root group, which mirrors the omission in toProto.
        name = proto.hasName() ? new Name(proto.getName()) : Name.ROOT;
        return this;
    }

    static public class Response implements Message<Response>, ResultMessage, ResultList {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();

        /**
         * Adding an entry with the same name and type as one already present leaves the set
         * unchanged, even when the description differs, because TreeSet relies on compareTo.
         */
        private Set<Group.Entry> entries = new TreeSet<>();

        public Response addEntry(final Group.Entry entry) {
            entries.add(entry);
            return this;
        }

        /**
         * Returns the live set, so changes a caller makes to it affect later toProto calls.
         */
        public Collection<Group.Entry> getEntries() {
            return entries;
        }

        public Result getResult() {
            return result;
        }

        public Response setResult(final Result result) {
            this.result = result;
            return this;
        }

        public boolean isEmpty() {
            return entries.isEmpty();
        }

        public String getMessageTag() {
            return MESSAGE_TAG;
        }

        @Override
        public ProtoGroup.QueryResponse.Builder toProto() {
            final ProtoGroup.QueryResponse.Builder builder = ProtoGroup.QueryResponse.newBuilder();
            builder.setResult(result.toProto());
            for (Group.Entry entry : entries) {
                builder.addEntries(entry.toProto());
            }
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
            final ProtoGroup.QueryResponse proto = ProtoGroup.QueryResponse.parseFrom(data);
            result = new Result().fromProto(proto.getResult().toByteArray());
            // The set is cleared first, so a reused Response holds only the parsed entries.
            entries.clear();
            for (final ProtoGroup.Entry pair : proto.getEntriesList()) {
                entries.add(new Group.Entry().fromProto(pair.toByteArray()));
            }
            return this;
        }
    }
}
