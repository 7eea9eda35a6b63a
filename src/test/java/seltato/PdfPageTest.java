/*
 * Reads the three pages of both sample files and checks boxes, rotation, contents, resources and
 * annotations, including the later revision of page 3. It then builds a bare page dictionary to
 * show that a page with no MediaBox is refused and that one with a parent inherits Rotate and
 * MediaBox.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Iterator;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PdfPageTest
{
    @ParameterizedTest
    @ValueSource(strings = { "pages.pdf", "objstm.pdf" })
    void readsPages(String file) throws Exception
    {
        PdfDocument doc = PdfTestFiles.open(file);
        assertEquals(3, doc.getPageCount());

        PdfPage p1 = doc.getPage(0);
        PdfRectangle media = p1.getMediaBox();
        assertEquals(612, media.width);
        assertEquals(792, media.height);
        // The crop box is expected to be the very same object as the media box, not an equal copy.
        assertSame(media, p1.getCropBox());
        assertEquals(0, p1.getRotation());
        assertEquals(" BT ET", new String(p1.getContentBytes(), "US-ASCII"));
        assertNotNull(((PdfDictionary) p1.getResources().getDirect("Font")).get("F3"));
        assertFalse(p1.hasAnnotations());

        PdfPage p2 = doc.getPage(1);
        PdfRectangle crop = p2.getCropBox();
        assertEquals(10, crop.lowerX);
        assertEquals(20, crop.lowerY);
        assertEquals(90, p2.getRotation());
        // At 90 degrees the rotated width and height are the page's height and width swapped.
        assertEquals(400, p2.getRotatedWidth());
        assertEquals(300, p2.getRotatedHeight());
        assertEquals("q Q", new String(p2.getContents().getStreamBytes(), "US-ASCII"));
        // no own resources: those of the page tree's root
        assertSame(doc.getDefaultResources(), p2.getResources());
        assertNull(((PdfDictionary) p2.getResources().getDirect("Font")).get("F3"));
        // The annotations come back in the order Link, then Text.
        Iterator<PdfDictionary> annots = p2.getAnnotations();
        assertEquals("Link", annots.next().get("Subtype").toString());
        assertEquals("Text", annots.next().get("Subtype").toString());

        // the incremental update replaced page 3
        assertEquals(300, doc.getPage(2).getMediaBox().width);

        PdfDictionary bare = new PdfDictionary(doc);
        bare.put("Type", new PdfName("/Page"));
        // A page holding only a Type entry and no Parent has no MediaBox to take, so construction
        // fails.
        assertThrows(ParseException.class, () -> new PdfPage(doc, 30, 0, bare));

        // Rotate and MediaBox inherited from the page tree
        PdfDictionary tree = new PdfDictionary(doc);
        tree.put("Rotate", PdfNumber.parse("270"));
        PdfArray box = new PdfArray(doc);
        for (String n : new String[] { "0", "0", "200", "100" })
            box.add(PdfNumber.parse(n));
        tree.put("MediaBox", box);
        bare.put("Parent", tree);
        // With the tree as Parent, Rotate 270 and the 200 by 100 MediaBox are inherited, and at
        // 270 degrees width and height swap, so the rotated width is 100.
        PdfPage landscape = new PdfPage(doc, 30, 0, bare);
        assertEquals(270, landscape.getRotation());
        assertEquals(100, landscape.getRotatedWidth());
    }
}
