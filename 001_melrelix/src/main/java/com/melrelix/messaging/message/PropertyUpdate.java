/*
 * Reports that one property was created, updated or deleted. It converts to and from a
 * ProtoProperty.Update that holds the property and the change type.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Property;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

public class PropertyUpdate implements Message<PropertyUpdate> {
    private static final String MESSAGE_TAG = "update";

    public static enum Type {
        CREATED, UPDATED, DELETED;

        /**
         * One map serves both conversions: fromProto looks up the local constant for a wire
         * constant, and toProto looks up the wire constant for this one.
         */
        static EnumMap<Type, ProtoProperty.Update.Type> typeMap =
            new EnumMap<>(Type.class, ProtoProperty.Update.Type.class);

        public static Type fromProto(ProtoProperty.Update.Type type) {
            return typeMap.getA(type);
        }

        public ProtoProperty.Update.Type toProto() {
            return typeMap.getB(this);
        }
    }

    private Property property;
    private Type type;

    public PropertyUpdate() {
    }

    public PropertyUpdate(Property property, Type type) {
        this.property = property;
        this.type = type;
    }

    public Property getProperty() {
        return property;
    }

    public Type getType() {
        return type;
    }

    // Message Interface
    @Override
    public String getMessageTag() {
        return PropertyUpdate.MESSAGE_TAG;
    }

    @Override
    public ProtoProperty.Update.Builder toProto() {
        ProtoProperty.Update.Builder builder = ProtoProperty.Update.newBuilder();
        // Both fields are written without checks, so an instance made by the no-argument
        // constructor needs fromProto, or the two-argument constructor, before toProto.
        builder.setProperty(property.toProto());
        builder.setType(type.toProto());
        return builder;
    }

    @Override
    public PropertyUpdate fromProto(byte[] bytes) throws InvalidProtocolBufferException {
        ProtoProperty.Update proto = ProtoProperty.Update.parseFrom(bytes);
        // The nested property is turned back into bytes and decoded by Property's own fromProto,
        // the same pattern the other messages here use for nested values.
        this.property = new Property().fromProto(proto.getProperty().toByteArray());
        this.type = Type.fromProto(proto.getType());
        return this;
    }

}
