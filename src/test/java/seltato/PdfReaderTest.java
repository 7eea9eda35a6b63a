/*
 * Tests PdfDocument's reading of a file whose incremental update frees one object and changes a
 * page, Flate streams with PNG and TIFF predictors, a failing ASCIIHex stream, literal and hex
 * strings, and the rejection of encrypted or malformed files. The flateStream helper builds a
 * stream dictionary in memory that the predictor test decodes through getStreamData.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.zip.Deflater;
import org.junit.jupiter.api.Test;

class PdfReaderTest
{
    @Test
    void newestRevisionWins() throws Exception
    {
        // pages.pdf holds a first revision and one incremental update, so both assertions only
        // pass if the update's xref entries take precedence over the first revision's.
        PdfDocument doc = PdfTestFiles.open("pages.pdf");
        // object 21 exists in the first revision and is freed by the update
        assertTrue(doc.getObject(21) instanceof PdfNull);
        assertEquals(150, doc.getPage(2).getMediaBox().height);
    }

    /**
     * Compresses data with a single deflate call, so the 200-byte buffer must hold the whole
     * compressed output. Colors 2 and Columns 2 give rows of 4 data bytes at the default 8 bits
     * per component, each preceded by one row-type byte under PNG predictors.
     */
    private static PdfDictionary flateStream(byte[] data, String predictor) throws ParseException
    {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] buf = new byte[200];
        int n = deflater.deflate(buf);
        PdfDictionary stream = new PdfDictionary(null, java.util.Arrays.copyOf(buf, n), true);
        stream.put("Filter", new PdfName("/FlateDecode"));
        PdfDictionary parms = new PdfDictionary(null);
        parms.put("Predictor", PdfNumber.parse(predictor));
        parms.put("Colors", PdfNumber.parse("2"));
        parms.put("Columns", PdfNumber.parse("2"));
        stream.put("DecodeParms", parms);
        return stream;
    }

    @Test
    void decodesPngPredictors() throws Exception
    {
        // rows of 4 bytes (2 columns of 2 colours) with the row types none, sub, up, average, Paeth
        byte[] encoded = ByteUtil.hexToBytes("000a141e28010b16161602bd4e11ed039dd0eaed040806fe0c");
        // Predictor 12 selects PNG prediction: 25 input bytes are 5 rows of 1 type byte plus 4
        // data bytes, and the expected output is the 20 data bytes with the type bytes dropped.
        assertEquals("0A141E280B16212CC8643219010203FA09080706",
                ByteUtil.bytesToHex(flateStream(encoded, "12").getStreamData()));
        // Predictor 2 is TIFF prediction; on the same bytes the decoder is expected to throw
        // ParseException.
        assertThrows(ParseException.class, () -> flateStream(encoded, "2").getStreamData());
        PdfDictionary hex = new PdfDictionary(null, "41>".getBytes(), true);
        hex.put("Filter", new PdfName("/ASCIIHexDecode"));
        assertThrows(ParseException.class, hex::getStreamBytes);
    }

    @Test
    void readsStrings() throws Exception
    {
        // Escaped parentheses, the octal escape \101 (A), a backslash before a newline that adds
        // nothing, and \n are each resolved inside the literal string.
        assertEquals("a(b)A\nc", new PdfStringBase(new ByteArrayInputStream("(a\\(b\\)\\101\\\n\\nc)".getBytes()), false, false).getValue());
        // Whitespace between hex digits is skipped, and the final odd digit 7 is read as if
        // followed by 0, giving 0x70, p.
        assertEquals("HIp", new PdfStringBase(new ByteArrayInputStream("<48 49 7>".getBytes()), false, false).getValue());
    }

    @Test
    void rejectsFiles()
    {
        // A minimal file with one free xref entry and an Encrypt entry in its trailer; the second
        // assertion drops the first byte, so the file no longer starts with the %PDF header and
        // must also be rejected.
        String encrypted = "%PDF-1.4\nxref\n0 1\n0000000000 65535 f \ntrailer\n<< /Size 1 /Encrypt << >> >>\nstartxref\n9\n%%EOF";
        assertThrows(ParseException.class, () -> new PdfDocument(encrypted.getBytes()));
        assertThrows(ParseException.class, () -> new PdfDocument(encrypted.substring(1).getBytes()));
    }
}
