/*
 * Wraps the properties held in the values list inherited from MessageList as a
 * ProtoProperty.PropertyList message, encoding each property with its own toProto and decoding
 * each one with Property's fromProto.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collection;

public class PropertyList extends MessageList<PropertyList, Property> {
    public static final String MESSAGE_TAG = "properties";

    public PropertyList() {
    }

    public PropertyList(Name name, Collection<Property> properties) {
        super(name, properties);
    }

    @Override
    public String getMessageTag() {
        return PropertyList.MESSAGE_TAG;
    }

    @Override
    public ProtoProperty.PropertyList.Builder toProto() {
        ProtoProperty.PropertyList.Builder builder =
            ProtoProperty.PropertyList.newBuilder();
        // Only the values are encoded. The name given to the constructor is not part of this
        // message, so fromProto restores the values alone.
        for (Property property : this.values)
            builder.addProperties(property.toProto());
        return builder;
    }

    @Override
    public PropertyList fromProto(byte[] bytes) throws InvalidProtocolBufferException {
        ProtoProperty.PropertyList proto = ProtoProperty.PropertyList.parseFrom(bytes);
        // Existing values are dropped before decoding, so parsing into a used instance replaces
        // its contents instead of appending to them.
        this.values.clear();
        for (ProtoProperty.Property property : proto.getPropertiesList())
            this.values.add(new Property().fromProto(property.toByteArray()));
        return this;
    }

}
