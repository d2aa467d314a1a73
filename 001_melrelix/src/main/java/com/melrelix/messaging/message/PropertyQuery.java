/*
 * Asks for properties under an optional name, with a nameOnly flag and an optional list of change
 * ids, and defines the Response that returns the results. The Response copies name and nameOnly
 * from the query, then collects one property list per added batch, plus any change ids and a
 * Result. Both classes serialize to ProtoProperty messages, and each fromProto fills the receiving
 * instance and returns it. The query also sends the client id it inherits from
 * AbstractCommandMessage; the response carries none.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PropertyQuery extends AbstractCommandMessage<PropertyQuery> {
    private static final String MESSAGE_TAG = "query";

    public static class Response implements Message<Response>, ResultMessage, ResultList {
        private static final String MESSAGE_TAG = "response";

        private Result result = new Result();
        /**
         * Defaults to Name.ROOT, so a response made with the protected constructor still has a
         * name to encode.
         */
        private Name name = Name.ROOT;
        private boolean nameOnly = true;
        private List<String> changeIds = new ArrayList<>();
        /**
         * Each inner list is one batch added through addProperties and becomes one PropertyList
         * entry on the wire, in batch order.
         */
        private List<List<Property>> properties = new ArrayList<>();

        protected Response() {
        }

        /**
         * Only name and nameOnly are copied. Change ids and properties start empty and are filled
         * through addChangeId and addProperties.
         */
        public Response(PropertyQuery query) {
            name = query.getName();
            nameOnly = query.isNameOnly();
        }

        public Response addProperties(Collection<Property> properties) {
            // Copies the collection, so later changes to the caller's collection leave this batch
            // unchanged.
            this.properties.add(new ArrayList<>(properties));
            return this;
        }

        public Name getName() {
            return name;
        }

        public boolean isNameOnly() {
            return nameOnly;
        }

        public List<List<Property>> getProperties() {
            return properties;
        }

        public List<Property> getProperties(int index) {
            // An index at or past the end yields a new empty list. For example, with two batches
            // getProperties(2) returns an empty list that is not stored, so adding to it does not
            // change the response.
            return index < properties.size() ? properties.get(index) : new ArrayList<>();
        }

        public Response addChangeId(String changeId) {
            this.changeIds.add(changeId);
            return this;
        }

        public List<String> getChangeIds() {
            return this.changeIds;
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
            // Counts batches, not properties: a response holding one empty batch is not empty, and
            // change ids alone do not count.
            return properties.isEmpty();
        }

        // Message Interface
        @Override
        public String getMessageTag() {
            return PropertyQuery.Response.MESSAGE_TAG;
        }

        @Override
        public ProtoProperty.QueryResponse.Builder toProto() {
            ProtoProperty.QueryResponse.Builder builder = ProtoProperty.QueryResponse.newBuilder();
            builder.setResult(result.toProto());
            if (name != null) builder.setName(name.toProto());
            if (!nameOnly) builder.setNameOnly(nameOnly);
            builder.addAllChangeIds(changeIds);
            // Each stored batch gets its own PropertyList builder, so an empty batch still appears
            // on the wire as an empty entry.
            for (Collection<Property> propertyCollection : properties) {
                ProtoProperty.PropertyList.Builder propertiesBuilder = ProtoProperty.PropertyList.newBuilder();
                for (Property property : propertyCollection)
                    propertiesBuilder.addProperties(property.toProto());
                builder.addProperties(propertiesBuilder);
            }
            return builder;
        }

        @Override
        public PropertyQuery.Response fromProto(byte[] bytes) throws InvalidProtocolBufferException {
            ProtoProperty.QueryResponse proto = ProtoProperty.QueryResponse.parseFrom(bytes);
            this.result = new Result().fromProto(proto.getResult().toByteArray());
            this.name = new Name().fromProto(proto.getName().toByteArray());
            this.nameOnly = proto.getNameOnly();
            this.changeIds.clear();
            this.changeIds.addAll(proto.getChangeIdsList());
            this.properties.clear();
            // Rebuilds the nested structure: each PropertyList on the wire becomes one inner
            // ArrayList, in the same order.
            for (ProtoProperty.PropertyList propertiesProto : proto.getPropertiesList()) {
                List<Property> propertyCollection = new ArrayList<>();
                for (ProtoProperty.Property property : propertiesProto.getPropertiesList())
                    propertyCollection.add(new Property().fromProto(property.toByteArray()));
                this.properties.add(propertyCollection);
            }
            return this;
        }
    }

    private Name name = null;
    private boolean nameOnly = true;
    private List<String> changeIds = new ArrayList<>();

    public PropertyQuery() {
    }

    /**
     * Delegates with nameOnly set to true, the same value the field starts with.
     */
    public PropertyQuery(Name name) {
        this(name, true);
    }

    public PropertyQuery(Name name, boolean nameOnly) {
        this.name = name;
        this.nameOnly = nameOnly;
    }

    /**
     * A null change id list is accepted and leaves the list empty. nameOnly keeps its initial
     * value of true.
     */
    public PropertyQuery(Name name, List<String> changeIds) {
        this.name = name;
        if (changeIds != null)
            this.changeIds.addAll(changeIds);
    }

    public Name getName() {
        return this.name;
    }

    public boolean isNameOnly() {
        return this.nameOnly;
    }

    public PropertyQuery addChangeId(String changeId) {
        this.changeIds.add(changeId);
        return this;
    }

    public List<String> getChangeIds() {
        return this.changeIds;
    }

    // Message Interface
    public String getMessageTag() {
        return PropertyQuery.MESSAGE_TAG;
    }

    @Override
    public ProtoProperty.Query.Builder toProto() {
        ProtoProperty.Query.Builder builder = ProtoProperty.Query.newBuilder();
        builder.setClientId(clientId);
        // the name is optional, fromProto leaves it null when absent
        if (name != null) builder.setName(name.toProto());
        if (!nameOnly) builder.setNameOnly(nameOnly);
        builder.addAllChangeIds(changeIds);
        return builder;
    }

    @Override
    public PropertyQuery fromProto(byte[] bytes) throws InvalidProtocolBufferException {
        ProtoProperty.Query proto = ProtoProperty.Query.parseFrom(bytes);
        this.clientId = proto.getClientId();
        this.name = proto.hasName() ? new Name(proto.getName()) : null;
        this.nameOnly = proto.getNameOnly();
        // Clearing before addAll makes decoding replace any earlier change ids on a reused
        // instance.
        this.changeIds.clear();
        this.changeIds.addAll(proto.getChangeIdsList());
        return this;
    }

}
