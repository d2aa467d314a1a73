/*
 * Pairs a persistence update type (save, remove or commit) and a name with an arbitrary embedded
 * message, a change group, a time value and an optional connection. toProto copies these fields
 * into a ProtoPersist.Update builder and writes the embedded message as bytes with
 * MessageSerializer. fromProto parses an Update, fills the instance it is called on and returns
 * it, reading the embedded message back with the same serializer. Decoding therefore goes through
 * new PersistUpdate().fromProto(bytes).
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.proto.ProtoPersist;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public class PersistUpdate implements Message<PersistUpdate> {
    private static final String MESSAGE_TAG = "update";

    public static enum Type {
        SAVE, REMOVE, COMMIT;

        /**
         * One lookup serves both conversions: fromProto maps a wire constant to the local
         * constant, and toProto maps the local constant back to the wire one.
         */
        static EnumMap<Type, ProtoPersist.Update.Type> typeMap =
            new EnumMap<>(Type.class, ProtoPersist.Update.Type.class);

        public static Type fromProto(ProtoPersist.Update.Type type) {
            return typeMap.getA(type);
        }

        public ProtoPersist.Update.Type toProto() {
            return typeMap.getB(this);
        }
    }

    private int changeGroup;
    private long time;
    private Connection connection;
    private Type type;
    private Name name;
    /**
     * Held as the raw Message type so any message kind can be embedded. It travels as an opaque
     * bytes field, not as a typed proto field.
     */
    private com.melrelix.messaging.Message message;

    public PersistUpdate() {
    }

    public PersistUpdate(int changeGroup, long time, Connection connection, Type type, Name name,
            com.melrelix.messaging.Message message) {
        this.changeGroup = changeGroup;
        this.time = time;
        this.connection = connection;
        this.type = type;
        this.name = name;
        this.message = message;
    }

    public int getChangeGroup() {
        return changeGroup;
    }

    public long getTime() {
        return time;
    }

    public Type getType() {
        return type;
    }

    public Connection getConnection() {
        return connection;
    }

    public Name getName() {
        return name;
    }

    public com.melrelix.messaging.Message getMessage() {
        return message;
    }

    public String toString() {
        return changeGroup + " " + type + " " + name + " " + message;
    }

    // Message Interface
    @Override
    public String getMessageTag() {
        return PersistUpdate.MESSAGE_TAG;
    }

    @Override
    public ProtoPersist.Update.Builder toProto() {
        ProtoPersist.Update.Builder builder = ProtoPersist.Update.newBuilder();
        builder.setChangeGroup(changeGroup);
        builder.setTime(time);
        // The connection is optional on the wire. It is written only when set, and fromProto
        // restores null when the field is absent.
        if (connection != null)
            builder.setConnection(connection.toProto());
        builder.setType(type.toProto());
        builder.setName(name.toProto());
        // The embedded message is serialized on its own and copied into a ByteString, so the
        // Update proto needs no knowledge of that message's schema.
        builder.setMessage(ByteString.copyFrom(new MessageSerializer().write(message)));
        return builder;
    }

    @Override
    public PersistUpdate fromProto(byte[] bytes) throws InvalidProtocolBufferException {
        ProtoPersist.Update proto = ProtoPersist.Update.parseFrom(bytes);
        this.changeGroup = proto.getChangeGroup();
        this.time = proto.getTime();
        this.connection = proto.hasConnection() ?
            new Connection().fromProto(proto.getConnection().toByteArray()) : null;
        this.type = Type.fromProto(proto.getType());
        this.name = new Name().fromProto(proto.getName().toByteArray());
        this.message = new MessageSerializer().read(proto.getMessage().toByteArray());
        return this;
    }

}
