/*
 * Exercises three foundation classes in isolation: bit and byte reading from a window of an array,
 * the OID name lookup that keeps its loaded names in static state, and the description and
 * equality of validation messages. The OID tests depend on forgetBundle running before each of
 * them, because a name table loaded by one test would otherwise be seen by the next.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FoundationJobsTest
{
    @Test
    void bitInputStreamReadsBitsAndDataAcrossBorders() throws Exception
    {
        byte[] data = {0x7F, (byte) 0xB3, 0x55, 0x01, 0x02, 0x03, 0x04, 0x7E};
        // The stream sees only the six bytes from offset 1, so positions count from there and the
        // last array byte lies outside; seek(5) therefore lands on the final byte of the window,
        // after which hasMore is false.
        BitInputStream in = new BitInputStream(data, 1, 6);
        assertEquals(5, in.readBits(3));
        assertEquals(0b1001101, in.readBits(7));
        in.alignToByte();
        assertEquals(2, in.getPosition());
        in.mark(0);
        assertEquals(0x01020304, in.readInt());
        in.reset();
        byte[] two = new byte[2];
        in.readFully(two);
        assertArrayEquals(new byte[] {1, 2}, two);
        in.seek(5);
        assertEquals(4, in.readUnsignedByte());
        assertFalse(in.hasMore());
        assertEquals(-1, in.read());
        assertThrows(EOFException.class, in::readByte);
        // From position 4 only two bytes remain in the window, so skipBytes(5) reports 2 rather
        // than 5.
        in.seek(4);
        assertEquals(2, in.skipBytes(5));
    }

    @BeforeEach
    void forgetBundle() throws Exception
    {
        Field bundle = OidResolver.class.getDeclaredField("bundle");
        bundle.setAccessible(true);
        bundle.set(null, null);
    }

    @Test
    void oidResolverTakesNamesFromTheResourceLoaderFirst() throws Exception
    {
        ResourceLoader loader = name -> name.equals("seccommerce/pkcs/oid/oid_de_DE.properties")
            ? "2.5.29.15=Schl\u00fcsselverwendung".getBytes(StandardCharsets.UTF_8) : null;
        new OidResolver(loader, "de", "DE");
        assertEquals("Schl\u00fcsselverwendung", OidResolver.lookupOid("2.5.29.15"));
    }

    @Test
    void oidResolverFallsBackToTheClassPathAndUnknownOidsStay() throws Exception
    {
        assertFalse(OidResolver.isLoaded());
        assertEquals("2.5.29.15", OidResolver.lookupOid("2.5.29.15"));
        assertEquals("none", OidResolver.lookupOidWithDefault("2.5.29.15", "none"));
        new OidResolver(null, "en", "US");
        assertEquals("keyUsage", OidResolver.lookupOid("2.5.29.15"));
        assertEquals("1.2.3.4", OidResolver.lookupOid("1.2.3.4"));
        assertEquals("none", OidResolver.lookupOidWithDefault("1.2.3.4", "none"));
        assertEquals("2.5.29.15 (keyUsage)",
            new ObjectIdentifier(ObjectIdentifier.KEY_USAGE).format("", false));
    }

    @Test
    void validationMessageDescribedByCatalogOrBySeverity()
    {
        assertEquals("Signing time: 2026-12-18", new ValidationMessage(1001, "time", "2026-12-18").getDescription());
        assertEquals("Signer", new ValidationMessage(1000, "who").getDescription());
        // Codes outside the catalog use the given text with the severity appended; the
        // three-argument form with false yields a warning, the two-argument form an error.
        assertEquals("Not in the catalog (warning)", new ValidationMessage(4711, "Not in the catalog", false).getDescription());
        assertEquals("Broken (error)", new ValidationMessage(4712, "Broken").getDescription());
        // Equality goes by code alone here: a message with the same code but other text and the
        // warning flag is found in a set that holds the error.
        assertTrue(new java.util.HashSet<>(java.util.List.of(new ValidationMessage(4712, "Broken")))
            .contains(new ValidationMessage(4712, "Same code", false)));
    }
}
