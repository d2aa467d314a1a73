package com.melrelix.messaging;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * An object that is sent between cluster members and clients as a protocol buffer. T is the
 * concrete message type, so fromProto can return it. MessageSerializer writes the type number
 * in front of the bytes of toProto() and, on reading, builds an instance of the registered class
 * through its no-argument constructor, which may be private, and hands the bytes to fromProto.
 */
public interface Message<T extends Message<T>>
{
    /**
     * The tag that groups message classes, e.g. "role". Several classes may share one tag.
     */
    public String getMessageTag();

    /**
     * The type number that identifies the class on the wire. It must be unique among the
     * registered classes and the same in every JVM, so it is the hash code of the class name,
     * which String.hashCode() defines the same everywhere. Classes that keep an older number
     * override this.
     */
    public default int getMessageType()
    {
        return getClass().getName().hashCode();
    }

    /**
     * Returns a builder filled with this message, so that callers can build() it and take its
     * bytes.
     */
    public com.google.protobuf.Message.Builder toProto();

    /**
     * Reads this message from the bytes of a built toProto() and returns it.
     */
    public T fromProto(byte[] bytes) throws InvalidProtocolBufferException;
}
