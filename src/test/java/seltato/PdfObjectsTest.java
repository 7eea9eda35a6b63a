/*
 * Checks the basic PDF object types: number and name parsing, the null object returned for a
 * missing object, indirect references, page rectangles, and how the security handler keeps a
 * password read from a stream.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import org.junit.jupiter.api.Test;

class PdfObjectsTest
{
    @Test
    void parsesNumbers()
    {
        assertEquals(new PdfInteger(java.math.BigInteger.valueOf(-12)), PdfNumber.parse("-12"));
        // Whole numbers parse to PdfInteger, a leading dot is accepted, and intValue truncates
        // toward zero so -3.75 gives -3; more than one dot, an exponent, empty text or a lone sign
        // give null.
        assertEquals(0.5, PdfNumber.parse(".5").doubleValue());
        assertEquals(-3, PdfNumber.parse("-3.75").intValue());
        assertNull(PdfNumber.parse("1.2.3"));
        assertNull(PdfNumber.parse("1e5"));
        assertNull(PdfNumber.parse(""));
        assertNull(PdfNumber.parse("-"));
    }

    @Test
    void namesNullsReferencesRectangles() throws Exception
    {
        PdfName name = new PdfName("/Pages");
        assertTrue(name.equals("Pages"));
        assertEquals(name, name.copy());
        assertTrue(new java.util.HashSet<>(java.util.List.of(name)).contains(new PdfName("/Pages")));
        assertThrows(ParseException.class, () -> new PdfName("Pages"));
        // Hex escapes in names decode to one character each, so #2f yields a slash inside the
        // name, while the incomplete #2 at the end stays as written.
        PdfArray names = (PdfArray) new PdfLexer("[/Pag#65s /Font#2fName /A#24#5c#2]".getBytes(), 0, null)
            .readObject();
        assertEquals("Pages Font/Name A$\\#2", names.get(0) + " " + names.get(1) + " " + names.get(2));

        PdfDocument doc = PdfTestFiles.open("objstm.pdf");
        assertTrue(doc.getObject(999) instanceof PdfNull);
        assertEquals(new PdfNull(), doc.getObject(999));

        PdfDictionary trailerRoot = (PdfDictionary) doc.getPage(0).getPageDict().getResolved("Parent");
        PdfIndirectReference ref = (PdfIndirectReference) trailerRoot.get("Parent");
        PdfDictionary pages = (PdfDictionary) ref.resolve(doc);
        assertEquals(ref.getObjectNumber(), pages.getObjectNumber());
        assertEquals(3, ((PdfNumber) pages.get("Count")).intValue());

        PdfArray box = new PdfArray(doc);
        for (String n : new String[] { "612", "792.4", "0.4", "0" })
            box.add(PdfNumber.parse(n));
        // The corners are ordered so the smaller x, 0.4, is the lower one, and the expected whole
        // values 0, 612 and 792 show that fractional coordinates end up rounded.
        PdfRectangle rect = PdfPage.toRectangle(box);
        assertEquals(0, rect.lowerX);
        assertEquals(612, rect.width);
        assertEquals(792, rect.height);
    }

    @Test
    void securityHandlerTruncatesPassword() throws Exception
    {
        byte[] longPwd = new byte[40];
        for (int i = 0; i < longPwd.length; i++)
            longPwd[i] = (byte) i;
        // A 40-byte password keeps only its first 32 bytes, while a short one is kept whole and
        // read back as text.
        StandardSecurityHandler handler = new StandardSecurityHandler(new ByteArrayInputStream(longPwd), true);
        assertArrayEquals(java.util.Arrays.copyOf(longPwd, 32), handler.getBytes());
        handler = new StandardSecurityHandler(new ByteArrayInputStream("short".getBytes()), true);
        assertEquals("short", handler.getValue());
    }
}
