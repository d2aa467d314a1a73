/*
 * Carries the protected values of one type as a ProtoProtected.ProtectedList message. The list is
 * named by a fixed per-type path taken from a static map.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Name;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.proto.ProtoProtected;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collection;
import java.util.HashMap;

public class ProtectedList extends MessageList<ProtectedList, Protected> {
    public static final String MESSAGE_TAG = "acls";

    /**
     * Built once when the class loads: HOST and USER each get a name parsed from the
     * BlissUtils.ACL_DIR_PROTECTED directory and the type's label.
     */
    private static final HashMap<Protected.Type, Name> persistNames = new HashMap<>();
    static {
        persistNames.put(Protected.Type.HOST,
            Name.parse(BlissUtils.ACL_DIR_PROTECTED, Protected.Type.HOST.getLabel()));
        persistNames.put(Protected.Type.USER,
            Name.parse(BlissUtils.ACL_DIR_PROTECTED, Protected.Type.USER.getLabel()));
    }

    /**
     * Returns null for any type with no entry, because HashMap.get returns null for absent keys.
     */
    public static Name getPersistName(Protected.Type type) {
        return persistNames.get(type);
    }

    public ProtectedList() {
    }

    public ProtectedList(Protected.Type type, Collection<Protected> values) {
        // The list name comes from the per-type map, so a type other than HOST or USER passes a
        // null name to MessageList.
        super(persistNames.get(type), values);
    }

    @Override
    public String getMessageTag() {
        return ProtectedList.MESSAGE_TAG;
    }

    @Override
    public ProtoProtected.ProtectedList.Builder toProto() {
        ProtoProtected.ProtectedList.Builder builder =
            ProtoProtected.ProtectedList.newBuilder();
        // Only the values are encoded. The type and name are not written, so a decoded list holds
        // its values without the name.
        for (Protected value : this.values)
            builder.addValues(value.toProto());
        return builder;
    }

    @Override
    public ProtectedList fromProto(byte[] bytes) throws
        InvalidProtocolBufferException {
        ProtoProtected.ProtectedList proto = ProtoProtected.ProtectedList.parseFrom(bytes);
        // Clearing first makes decoding replace any values already held by this instance instead
        // of appending to them.
        this.values.clear();
        for (ProtoProtected.Protected value : proto.getValuesList())
            this.values.add(new Protected().fromProto(value.toByteArray()));
        return this;
    }

}
