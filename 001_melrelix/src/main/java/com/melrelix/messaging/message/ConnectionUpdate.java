/*
 * Announces that a connection was opened or closed, as a protobuf update message. The local Type
 * enum is translated to and from the protobuf enum through a shared two-way type map, and the
 * message pairs that type with the Connection it concerns.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

public class ConnectionUpdate implements Message<ConnectionUpdate> {
    private static final String MESSAGE_TAG = "update";

    public enum Type {
        OPENED,
        CLOSED,
        ;

        /**
         * Built once from both enum classes. fromProto looks up the local constant by its protobuf
         * value, and toProto looks up the protobuf value by the local constant.
         */
        static EnumMap<Type, ProtoConnection.Update.Type> typeMap = new EnumMap<>(Type.class, ProtoConnection.Update.Type.class);

        static public Type fromProto(ProtoConnection.Update.Type type) {
            return typeMap.getA(type);
        }

        public ProtoConnection.Update.Type toProto() {
            return typeMap.getB(this);
        }
    }

    private Connection connection;
    private Type type;

    public ConnectionUpdate() {

    }

    public ConnectionUpdate(Connection connection, Type type) {
        this.connection = connection;
        this.type = type;
    }

    public Connection getConnection() {
        return connection;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoConnection.Update.Builder toProto() {
        final ProtoConnection.Update.Builder builder = ProtoConnection.Update.newBuilder();
        builder.setConnection(connection.toProto());
        builder.setType(type.toProto());
        return builder;
    }

    @Override
    public ConnectionUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
        final ProtoConnection.Update proto = ProtoConnection.Update.parseFrom(data);
        // The connection is re-encoded to bytes and decoded into a new Connection, replacing any
        // earlier one.
        connection = new Connection().fromProto(proto.getConnection().toByteArray());
        type = Type.fromProto(proto.getType());
        return this;
    }
}
