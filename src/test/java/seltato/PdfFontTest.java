/*
 * Checks how font dictionaries become font objects: widths, encodings, glyph and Unicode tables,
 * embedding and the Java font chosen for display, using fonts of the sample files and dictionaries
 * built in place. Private fields are read through PdfTestFiles.field, so renaming widths,
 * glyphNames, unicodeMap, awtFont or font breaks these tests at run time rather than at compile
 * time.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PdfFontTest
{
    /**
     * The headless property is set in a static initializer so it is in place before the class's
     * tests first touch AWT, which selectsJavaFont then asserts.
     */
    static
    {
        System.setProperty("java.awt.headless", "true");
    }

    private static float[] widths(PdfFont font) throws Exception
    {
        return (float[]) PdfTestFiles.field(font, "widths");
    }

    private static Font javaFont(Object selector) throws Exception
    {
        return (Font) PdfTestFiles.field(selector, "font");
    }

    @ParameterizedTest
    @ValueSource(strings = { "pages.pdf", "objstm.pdf" })
    void readsFontsOfPage(String file) throws Exception
    {
        PdfDocument doc = PdfTestFiles.open(file);
        PdfDictionary fonts = (PdfDictionary) doc.getPage(0).getResources().getDirect("Font");

        PdfFont f1 = new PdfFont(doc, (PdfDictionary) fonts.getDirect("F1"));
        assertEquals("Helvetica", f1.getFontName());
        assertEquals(2, f1.getEncodingType());
        // The width table is indexed by character code, so index 34 holds the width of code 34.
        assertEquals(0.355f, widths(f1)[34], 1e-6);

        PdfFont f2 = new PdfFont(doc, (PdfDictionary) fonts.getDirect("F2"));
        assertEquals("ArialBold", f2.getFontName());
        assertEquals(2, f2.getEncodingType());
        assertEquals(2, f2.getFontType());
        String[] glyphs = (String[]) PdfTestFiles.field(f2, "glyphNames");
        // Glyph names are indexed by code as well; this font maps codes 65 and 66 to the glyphs
        // Alpha and Beta.
        assertEquals("Alpha", glyphs[65]);
        assertEquals("Beta", glyphs[66]);
        assertEquals(0.7005f, widths(f2)[66], 1e-6);
        assertTrue(f2.isEmbedded());
        // bold from the name, italic from the descriptor's angle, no such family installed
        Font awt = javaFont(PdfTestFiles.field(f2, "awtFont"));
        assertEquals("Lucida Sans", awt.getName());
        assertEquals(Font.BOLD | Font.ITALIC, awt.getStyle());

        PdfFont f3 = new PdfFont(doc, (PdfDictionary) fonts.getDirect("F3"));
        assertTrue(f3.isCID());
        assertTrue(f3.isSymbolic());
        assertEquals(7, f3.getEncodingType());
        assertEquals(5, f3.getFontType());
        // For this CID font the first four widths and those at 12 and 13 are checked; the Unicode
        // map gives text for codes 2 and 4 and null for code 6.
        assertArrayEquals(new float[] { 0.5f, 0.25f, 0.26f, 0.5f }, Arrays.copyOf(widths(f3), 4));
        assertEquals(0.3f, widths(f3)[12]);
        assertEquals(0.5f, widths(f3)[13]);
        String[] unicode = (String[]) PdfTestFiles.field(f3, "unicodeMap");
        assertEquals("B", unicode[2]);
        assertEquals("b", unicode[4]);
        assertNull(unicode[6]);
    }

    @Test
    void badFontProgramIsNotEmbedded() throws Exception
    {
        PdfDocument doc = PdfTestFiles.open("pages.pdf");
        PdfDictionary descriptor = new PdfDictionary(doc);
        descriptor.put("ItalicAngle", PdfNumber.parse("0"));
        // The FontFile2 stream holds text starting %!PS rather than a TrueType program, so the
        // font is not marked embedded and counts as the standard Serif font.
        descriptor.put("FontFile2", new PdfDictionary(doc, "%!PS".getBytes(), false));
        PdfDictionary dict = new PdfDictionary(doc);
        dict.put("Subtype", new PdfName("/TrueType"));
        dict.put("BaseFont", new PdfName("/Serif"));
        dict.put("FontDescriptor", descriptor);
        PdfFont font = new PdfFont(doc, dict);
        assertFalse(font.isEmbedded());
        assertTrue(font.isStandard());
    }

    @Test
    void type3FontWithDescriptorScalesWidthsByItsMatrix() throws Exception
    {
        PdfDocument doc = PdfTestFiles.open("pages.pdf");
        PdfDictionary descriptor = new PdfDictionary(doc);
        descriptor.put("ItalicAngle", PdfNumber.parse("0"));
        PdfArray matrix = new PdfArray(doc);
        // The matrix scales by 0.01, so the width 50 given for code 65, the only code since
        // FirstChar and LastChar are both 65, becomes 50 × 0.01 = 0.5.
        for (String n : new String[] { "0.01", "0", "0", "0.01", "0", "0" })
            matrix.add(PdfNumber.parse(n));
        PdfArray widths = new PdfArray(doc);
        widths.add(PdfNumber.parse("50"));
        PdfDictionary dict = new PdfDictionary(doc);
        dict.put("Subtype", new PdfName("/Type3"));
        dict.put("FontDescriptor", descriptor);
        dict.put("FontMatrix", matrix);
        dict.put("FirstChar", PdfNumber.parse("65"));
        dict.put("LastChar", PdfNumber.parse("65"));
        dict.put("Widths", widths);
        assertEquals(0.5f, widths(new PdfFont(doc, dict))[65], 1e-6);
    }

    @Test
    void identityVIsVerticalAndOpenTypeNamed() throws Exception
    {
        PdfDocument doc = PdfTestFiles.open("pages.pdf");
        for (String enc : new String[] { "Identity-V", "Identity-H" })
        {
            PdfDictionary dict = new PdfDictionary(doc);
            dict.put("Subtype", new PdfName("/Type0"));
            dict.put("BaseFont", new PdfName("/Foo"));
            dict.put("Encoding", new PdfName("/" + enc));
            // Only the -V encoding marks a font vertical; Identity-H gives false.
            assertEquals(enc.endsWith("V"), new PdfFont(doc, dict).isVertical());
        }
        // A FontFile3 stream with subtype OpenType makes the font embedded and supplies the type
        // that toString shows.
        PdfDictionary file = new PdfDictionary(doc, "OTTO".getBytes(), false);
        file.put("Subtype", new PdfName("/OpenType"));
        PdfDictionary descriptor = new PdfDictionary(doc);
        descriptor.put("ItalicAngle", PdfNumber.parse("0"));
        descriptor.put("FontFile3", file);
        PdfDictionary dict = new PdfDictionary(doc);
        dict.put("Subtype", new PdfName("/Type1"));
        dict.put("BaseFont", new PdfName("/Foo"));
        dict.put("FontDescriptor", descriptor);
        assertEquals("Foo (type=OpenType emb=true)", new PdfFont(doc, dict).toString());
    }

    @Test
    void selectsJavaFont() throws Exception
    {
        assertTrue(GraphicsEnvironment.isHeadless());
        assertTrue(Arrays.asList(SystemFonts.getFontFamilyNames()).contains("Serif"));
        assertFalse(SystemFonts.isInstalled("NoSuchFamily"));

        JavaFontSelector selector = new JavaFontSelector();
        // "Serif,BoldItalic" yields family Serif with both the bold and italic style bits.
        selector.selectFont("Serif,BoldItalic", 10);
        assertEquals("Serif", javaFont(selector).getName());
        assertEquals(Font.BOLD | Font.ITALIC, javaFont(selector).getStyle());
        // A name with no installed family falls back to Lucida Sans, here with bold style; the
        // no-argument PdfFont also ends up with that name.
        selector.selectFont("CMBX10", 10);
        assertEquals("Lucida Sans", javaFont(selector).getName());
        assertEquals(Font.BOLD, javaFont(selector).getStyle());
        assertEquals("Lucida Sans", new PdfFont().getFontName());
    }
}
