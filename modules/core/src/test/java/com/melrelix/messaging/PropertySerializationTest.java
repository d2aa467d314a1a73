/*
 * Checks that a Property keeps its value, type, secret flag and group both through its own proto
 * form and through MessageSerializer, whose output begins with the class's message type as a
 * four-byte int.
 */
package com.melrelix.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.Name;
import com.melrelix.core.Property;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class PropertySerializationTest {

    private final MessageSerializer serializer = new MessageSerializer();

    @Test
    void propertyRoundTripsThroughProto() throws Exception {
        Property property = new Property("TOKEN", "s3cret", Property.Type.ENVIRONMENT, true).setGroup(Name.parse("/ops"));
        Property copy = new Property().fromProto(property.toProto().build().toByteArray());
        assertEquals(property, copy);
        assertEquals(Name.parse("/ops"), copy.getGroup());
        assertEquals(Property.Type.ENVIRONMENT, copy.getType());
    }

    @Test
    void propertyRoundTripsThroughTheSerializer() {
        Property property = new Property("path", "/usr/bin", Property.Type.DEFAULT, false).setGroup(Name.parse("/a/b"));
        byte[] bytes = serializer.write(property);
        // read uses this leading type code to choose the class to build.
        assertEquals(Property.MESSAGE_TYPE, ByteBuffer.wrap(bytes).getInt());
        Property copy = (Property) serializer.read(bytes);
        assertEquals(property, copy);
        assertEquals(Property.Type.DEFAULT, copy.getType());
        assertEquals(Name.parse("/a/b"), copy.getGroup());
    }

    @Test
    void unsetPropertyLosesItsValue() throws Exception {
        Property property = new Property("HOME", "/root", Property.Type.UNSET, true);
        // duplicate writes the property and reads it back; for an UNSET property the value comes
        // back empty and the secret flag cleared.
        Property copy = (Property) serializer.duplicate(property);
        assertEquals("", copy.getValue());
        assertFalse(copy.isSecret());
        assertEquals(Property.Type.UNSET, copy.getType());
    }

    @Test
    void unknownTypeReadsAsNull() {
        // A type code with no registered class reads as null instead of throwing.
        assertNull(serializer.read(ByteBuffer.allocate(4).putInt(0x7eadbeef).array()));
    }
}
