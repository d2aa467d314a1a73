/*
 * Pairs a kind, host or user, with a name string, and lets that pair travel as JSON or protobuf
 * and be stored under a path built from the kind's label and the name. Equality, ordering and the
 * hash code depend on the value alone, so the type never takes part in comparisons. The nested
 * Type enum maps itself to and from the protobuf enum through a two-way table.
 */
package com.melrelix.core.security;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.proto.ProtoProtected;
import com.google.protobuf.InvalidProtocolBufferException;

import org.json.JSONObject;

/**
 * A protected host or user name.
 */
public class Protected implements Comparable<Protected>, Message<Protected>, NamedMessage<Protected>,
        JSON<Protected> {

    /**
     * The tag is the same one HostACL uses; the message type below is what differs.
     */
    private static final String MESSAGE_TAG = "acl";

    /**
     * String.hashCode is fixed by the Java specification, so this code comes out the same on every
     * run and every node.
     */
    private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.security.Protected".hashCode();

    public static final String JSON_VALUE = "name";

    private static final String JSON_TYPE = "type";

    public enum Type {
        /**
         * Each label becomes a path segment in getName, so HOST entries sit under "hosts" and USER
         * entries under "users".
         */
        HOST("hosts"),
        USER("users");

        private final String label;

        /**
         * The table turns a protobuf type into this enum in fromProto and back again in toProto.
         */
        static EnumMap<Type, ProtoProtected.Protected.Type> typeMap =
                new EnumMap<Type, ProtoProtected.Protected.Type>(Type.class,
                        ProtoProtected.Protected.Type.class);

        Type(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        public static Protected.Type fromProto(ProtoProtected.Protected.Type type) {
            return typeMap.getA(type);
        }

        public ProtoProtected.Protected.Type toProto() {
            return typeMap.getB(this);
        }
    }

    private Type type;

    /**
     * HostACLValidator.isProtected lower-cases a name before it looks it up, so only lower-case
     * values can ever match there.
     */
    private String value;

    /**
     * Empty constructor.
     */
    public Protected() {
    }

    /**
     * Construct a protected by providing the value and type.
     *
     * @param type of the protection.
     * @param value that is being protected.
     */
    public Protected(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    @Override
    public int hashCode() {
        // This hash matches equals, which compares the value alone. A HOST "web" and a USER "web"
        // are therefore equal, and a set would keep only one of them.
        return this.value.hashCode();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // The value and, when set, the type are written. fromJSON leaves the type as it was when
        // the JSON has no type.
        json.put(JSON_VALUE, this.value);
        if (this.type != null) {
            json.put(JSON_TYPE, this.type.name());
        }

        return json;
    }

    @Override
    public Protected fromJSON(JSONObject json) {
        this.value = json.getString(JSON_VALUE);
        if (json.has(JSON_TYPE)) {
            // valueOf takes the constant name that toJSON writes, such as "HOST", not the label
            // "hosts". An unknown name throws IllegalArgumentException.
            this.type = Type.valueOf(json.getString(JSON_TYPE));
        }

        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Protected)) {
            return false;
        }

        return this.compareTo((Protected) obj) == 0;
    }

    @Override
    public int compareTo(Protected that) {
        return this.value.compareTo(that.value);
    }

    @Override
    public Name getName() {
        // For a USER value of "admin", the parts are ACL_DIR_PROTECTED, "users" and "admin".
        return Name.parse(BlissUtils.ACL_DIR_PROTECTED, this.type.getLabel(), this.value);
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    @Override
    public ProtoProtected.Protected.Builder toProto() {
        ProtoProtected.Protected.Builder builder = ProtoProtected.Protected.newBuilder();

        // The type must be set before this call, because its protobuf form is looked up through
        // it.
        builder.setType(this.type.toProto());
        builder.setValue(this.value);

        return builder;
    }

    @Override
    public Protected fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoProtected.Protected proto = ProtoProtected.Protected.parseFrom(data);

        this.type = Type.fromProto(proto.getType());
        this.value = proto.getValue();

        return this;
    }

}
