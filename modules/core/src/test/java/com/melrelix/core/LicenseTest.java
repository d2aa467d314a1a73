/*
 * Checks how License is built from its no-argument default, from stream text through the read
 * helper, and from stream text with a second boolean argument. Each test reads the type, validity,
 * reason, limits and granted properties that result. Unsigned or unverifiable text still yields
 * readable terms but an invalid licence. Malformed text raises IOException instead. The last test
 * passes a licence through toProto and fromProto into a fresh License, then compares JSON, hash
 * and validity.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LicenseTest {

    /**
     * Encodes the text as UTF-8 and hands the bytes to the single-argument stream constructor, so
     * every test using it goes through the same parse path.
     */
    private static License read(String text) throws IOException {
        return new License(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void defaultLicenceIsFreeValidUnlimitedAndGrantsNoFeature() {
        // The default is a valid free licence limited to one server, while expiry, calendars, jobs
        // and executions all sit at Long.MAX_VALUE.
        License license = new License();
        assertEquals(License.Type.FREE, license.getType());
        assertTrue(license.isValid());
        assertNull(license.getReason());
        assertFalse(license.isExpired());
        assertEquals(Long.MAX_VALUE, license.getExpiry().getTime());
        assertEquals(1, license.getMaxServers());
        assertEquals(Long.MAX_VALUE, license.getMaxCalendars());
        assertEquals(Long.MAX_VALUE, license.getMaxJobs());
        assertEquals(Long.MAX_VALUE, license.getMaxExecutions());
        // Neither feature is granted: commandJobs is absent, and urlJobs reads as false because
        // Boolean.parseBoolean returns false for null.
        assertNull(license.getProperty("commandJobs"));
        assertFalse(Boolean.parseBoolean(license.getProperty("urlJobs")));
    }

    @Test
    void unsignedTextIsRefusedAndGrantsNothing() throws IOException {
        // Terms without a signature still parse, so the type and maxJobs are read. The licence is
        // invalid, though, and its properties are withheld: commandJobs reads back null even
        // though the text sets it to true.
        License license = read("type: evaluation\nmaxJobs: 100\nproperties:\n  commandJobs: true\n");
        assertFalse(license.isValid());
        assertEquals("License is not signed", license.getReason());
        assertEquals(License.Type.EVALUATION, license.getType());
        assertEquals(100, license.getMaxJobs());
        assertNull(license.getProperty("commandJobs"));
    }

    @Test
    void signedTextCannotBeVerified() throws IOException {
        // JSON text carrying a signature field, passed with false as the second argument, is
        // reported as unverifiable. Plain unsigned text read through the helper is invalid as
        // well.
        License license = new License(new ByteArrayInputStream(
            "{\"type\":\"free\",\"signature\":\"MEUCIQDx\"}".getBytes(StandardCharsets.UTF_8)), false);
        assertFalse(license.isValid());
        assertEquals("License signature cannot be verified", license.getReason());
        assertFalse(read("type: free\n").isValid());
    }

    @Test
    void malformedTextIsNotALicence() {
        // An unknown type, a top-level list instead of a mapping, empty input and a non-numeric
        // expiry each raise IOException rather than yielding an invalid licence.
        assertThrows(IOException.class, () -> read("type: platinum\n"));
        assertThrows(IOException.class, () -> read("- a\n- b\n"));
        assertThrows(IOException.class, () -> read(""));
        assertThrows(IOException.class, () -> read("expiry: soon\n"));
    }

    @Test
    void termsRoundTripThroughProto() throws Exception {
        // The signature "abc" cannot verify, so the copy must stay invalid after the round trip.
        // The JSON and hash comparisons show that the terms themselves survive toProto and
        // fromProto unchanged.
        License license = read("type: evaluation\nexpiry: 1893456000000\nmaxServers: 3\nproperties:\n  commandJobs: true\n"
                               + "signature: abc\n");
        License copy = new License().fromProto(license.toProto().build().toByteArray());
        assertEquals(license.toJSON().toString(), copy.toJSON().toString());
        assertEquals(license.getHash(), copy.getHash());
        assertFalse(copy.isValid());
        // By contrast, the default licence remains valid after the same round trip.
        assertTrue(new License().fromProto(new License().toProto().build().toByteArray()).isValid());
    }
}
