/*
 * Describes one member of a group: its kind, a name and an optional description, with an ordering
 * that lets entries sit in sorted sets. Convenience constructors take an ACL, Calendar, Job or
 * group Name, fill in the type and text from it, and all pass through the three-argument
 * constructor. Entries are compared by name first and then by type, and equality and the hash code
 * use the same two fields, so descriptions never make two entries distinct. Each entry converts to
 * and from a protobuf entry.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoGroup;
import com.google.protobuf.InvalidProtocolBufferException;

public class Group {
    public static class Entry implements Comparable<Entry>, Message<Entry> {
        private static final String MESSAGE_TAG = "entry";

        /**
         * Each kind has a display label and a one-character tag, and typeMap reaches the protobuf
         * enum in both directions.
         */
        public enum Type {
            ACL("ACL", "+"),
            PROPERTY("Property", "p"),
            CALENDAR("Calendar", "c"),
            GROUP("Group", "g"),
            JOB("Job", "j"),
            ;

            private String label;
            private String tag;

            private static final EnumMap<Type, ProtoGroup.Entry.Type> typeMap = new EnumMap<>(Type.class, ProtoGroup.Entry.Type.class);

            Type(String label, String tag) {
                this.label = label;
                this.tag = tag;
            }

            public String getLabel() {
                return label;
            }

            public String getTag() {
                return tag;
            }

            static public Type fromProto(ProtoGroup.Entry.Type type) {
                return typeMap.getA(type);
            }

            public ProtoGroup.Entry.Type toProto() {
                return typeMap.getB(this);
            }
        }

        private Type type;
        private String name;
        private String description;

        public Entry() {

        }

        public Entry(final ACL acl) {
            this(Type.ACL, acl.getName().getName(), null);
        }

        public Entry(final Calendar calendar) {
            this(Type.CALENDAR, calendar.getName().getName(), calendar.getDescription());
        }

        public Entry(final Job job) {
            this(Type.JOB, job.getName().getName(), job.getDescription());
        }

        public Entry(final Name group) {
            this(Type.GROUP, group.getName(), null);
        }

        public Entry(final Type type, final String name, final String description) {
            this.type = type;
            this.name = name;
            // A null description is stored as an empty string, so toString and toProto never see
            // null. Any other description has its duplicate spaces removed.
            this.description = description != null ? StringUtils.stripDuplicateSpaces(description) : "";
        }

        public Type getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            if (StringUtils.isNullOrEmpty(description)) {
                return type + " " + name;
            } else {
                return type + " " + name + " " + description;
            }
        }

        @Override
        public int hashCode() {
            // Hashes the same type and name that compareTo checks, so entries that are equal also
            // hash alike.
            return (type + " " + name).hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Entry)) return false;
            return compareTo((Entry)obj) == 0;
        }

        @Override
        public int compareTo(final Entry that) {
            // Sorts by name, and only entries with the same name are ordered by type, in the
            // enum's declaration order from ACL to JOB; a null name throws here.
            int i = this.name.compareTo(that.name);
            if (i != 0) return i;
            return this.type.compareTo(that.type);
        }

        @Override
        public String getMessageTag() {
            return MESSAGE_TAG;
        }

        @Override
        public ProtoGroup.Entry.Builder toProto() {
            final ProtoGroup.Entry.Builder builder = ProtoGroup.Entry.newBuilder();
            // No type is written for JOB, so a reader receives the default value of the protobuf
            // field for that entry.
            if(type != Type.JOB) {
                builder.setType(type.toProto());
            }
            builder.setName(name);
            if (!StringUtils.isNullOrEmpty(description)) {
                builder.setDescription(description);
            }
            return builder;
        }

        @Override
        public Entry fromProto(byte[] data) throws InvalidProtocolBufferException {
            final ProtoGroup.Entry proto = ProtoGroup.Entry.parseFrom(data);
            type = Type.fromProto(proto.getType());
            name = proto.getName();
            // An absent description becomes an empty string, but unlike the constructor, decoding
            // does not strip duplicate spaces.
            description = proto.hasDescription() ? proto.getDescription() : "";
            return this;
        }
    }
}
