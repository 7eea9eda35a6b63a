package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A PDF file read from its bytes: its cross-reference data (tables or
 * streams, over all incremental updates), its objects and its pages.
 * Encrypted files are not supported.
 */
public class PdfDocument
{
   private final byte[] data;

/**
 * The offset of the header; the file's offsets count from there.
 */
   private final int base;

/**
 * The cross-reference entries by object number: {0 (free), next, generation},
 * {1, offset, generation} or {2, object stream number, index}.
 */
   private final HashMap<Integer, int[]> xref = new HashMap<Integer, int[]>();
   private final HashMap<Integer, PdfObject> cache = new HashMap<Integer, PdfObject>();

/**
 * The newest trailer (or cross-reference stream) dictionary.
 */
   private PdfDictionary trailer;
   private ArrayList<PdfDictionary> pageDicts;
   private PdfPage[] pages;

/**
 * Read a PDF file.
 * @param data The file's bytes.
 * @throws ParseException if the file has no header, no readable
 * cross-reference data, or is encrypted.
 */
   public PdfDocument(byte[] data) throws ParseException
   {
      this.data = data;
      base = indexOf("%PDF-", 0, Math.min(data.length, 1024));
      if (base < 0)
         throw new PdfParseException("No PDF header", 0);
      int startxref = -1;
      for (int i = data.length - 9; i >= base && startxref < 0; i--)
         if (indexOf("startxref", i, i + 1) == i)
            startxref = i;
      if (startxref < 0)
         throw new PdfParseException("No startxref", data.length);
      PdfLexer lexer = new PdfLexer(data, startxref + 9, this);
      int offset = lexer.number();
      // The newest section comes first and wins; older ones only add objects it lacks.
      HashSet<Integer> seen = new HashSet<Integer>();
      while (offset >= 0 && seen.add(offset))
      {
         PdfDictionary section = readXref(offset);
         if (trailer == null)
            trailer = section;
         PdfElement prev = section.get("Prev");
         offset = prev instanceof PdfNumber ? ((PdfNumber) prev).intValue() : -1;
      }
      if (trailer.get("Encrypt") != null)
         throw new PdfParseException("Encrypted PDF files are not supported", 0);
   }

   private int indexOf(String text, int from, int to)
   {
      byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
      outer:
      for (int i = Math.max(from, 0); i < to && i + t.length <= data.length; i++)
      {
         for (int j = 0; j < t.length; j++)
            if (data[i + j] != t[j])
               continue outer;
         return i;
      }
      return -1;
   }

/**
 * Read one cross-reference section, a table with its trailer or a stream.
 * @return The trailer, or the cross-reference stream's dictionary.
 */
   private PdfDictionary readXref(int offset) throws ParseException
   {
      if (offset < 0 || base + offset >= data.length)
         throw new PdfParseException("Cross-reference offset " + offset + " outside the file", offset);
      PdfLexer lexer = new PdfLexer(data, base + offset, this);
      lexer.skipWhite();
      if (lexer.at("xref"))
      {
         lexer.token();
         while (true)
         {
            lexer.skipWhite();
            if (lexer.at("trailer"))
               break;
            int first = lexer.number();
            int count = lexer.number();
            for (int i = 0; i < count; i++)
            {
               int field2 = lexer.number();
               int gen = lexer.number();
               int type = lexer.token().equals("n") ? 1 : 0;
               xref.putIfAbsent(first + i, new int[] { type, field2, gen });
            }
         }
         lexer.token();
         PdfObject dict = lexer.readObject();
         if (!(dict instanceof PdfDictionary))
            throw new PdfParseException("No trailer dictionary", lexer.pos);
         return (PdfDictionary) dict;
      }
      PdfObject obj = lexer.readIndirect();
      if (!(obj instanceof PdfDictionary) || !"XRef".equals(String.valueOf(((PdfDictionary) obj).get("Type"))))
         throw new PdfParseException("No cross-reference data at offset " + offset, offset);
      PdfDictionary dict = (PdfDictionary) obj;
      byte[] rows = dict.getStreamBytes();
      int[] w = intArray(dict.get("W"));
      PdfElement index = dict.get("Index");
      int[] sections = index == null ? new int[] { 0, ((PdfNumber) dict.get("Size")).intValue() } : intArray(index);
      int rowLen = w[0] + w[1] + w[2];
      int p = 0;
      for (int s = 0; s + 1 < sections.length; s += 2)
         for (int i = 0; i < sections[s + 1] && p + rowLen <= rows.length; i++, p += rowLen)
         {
            // Without a type field every entry is an object at an offset.
            int type = w[0] == 0 ? 1 : field(rows, p, w[0]);
            xref.putIfAbsent(sections[s] + i, new int[] { type, field(rows, p + w[0], w[1]),
                  field(rows, p + w[0] + w[1], w[2]) });
         }
      return dict;
   }

   private static int[] intArray(PdfElement element) throws ParseException
   {
      if (!(element instanceof PdfArray))
         throw new PdfParseException("Array expected instead of " + element, 0);
      float[] values = ((PdfArray) element).toFloatArray();
      int[] result = new int[values.length];
      for (int i = 0; i < values.length; i++)
         result[i] = (int) values[i];
      return result;
   }

   private static int field(byte[] rows, int p, int width)
   {
      int value = 0;
      for (int i = 0; i < width; i++)
         value = (value << 8) | (rows[p + i] & 0xff);
      return value;
   }

/**
 * Return an object by its number; the generation is not checked.
 * @param objNo The object number.
 * @return The object, or a PdfNull if it is free or missing.
 * @throws ParseException if the object cannot be read.
 */
   public PdfElement getObject(int objNo) throws ParseException
   {
      PdfObject obj = cache.get(objNo);
      if (obj != null)
         return obj;
      int[] entry = xref.get(objNo);
      if (entry == null || entry[0] == 0 || entry[0] > 2)
         return new PdfNull();
      if (entry[0] == 1)
      {
         obj = new PdfLexer(data, base + entry[1], this).readIndirect();
         if (obj.getObjectNumber() != objNo)
            throw new PdfParseException("Object " + objNo + " expected at offset " + entry[1], entry[1]);
      }
      else
         obj = readCompressed(objNo, entry[1]);
      cache.put(objNo, obj);
      return obj;
   }

/**
 * Read an object from an object stream, whose header lists pairs of object
 * number and offset (counted from First).
 */
   private PdfObject readCompressed(int objNo, int streamNo) throws ParseException
   {
      PdfElement stream = getObject(streamNo);
      if (!(stream instanceof PdfDictionary))
         throw new PdfParseException("Object stream " + streamNo + " missing", 0);
      PdfDictionary dict = (PdfDictionary) stream;
      byte[] bytes = dict.getStreamBytes();
      if (bytes == null)
         throw new PdfParseException("Object stream " + streamNo + " has no stream", 0);
      PdfLexer lexer = new PdfLexer(bytes, 0, this);
      int n = ((PdfNumber) dict.getResolved("N")).intValue();
      int first = ((PdfNumber) dict.getResolved("First")).intValue();
      for (int i = 0; i < n; i++)
      {
         int num = lexer.number();
         int offset = lexer.number();
         if (num == objNo)
         {
            lexer.pos = first + offset;
            PdfObject obj = lexer.readObject();
            obj.setIdentity(objNo, 0);
            return obj;
         }
      }
      throw new PdfParseException("Object " + objNo + " not in object stream " + streamNo, 0);
   }

   private PdfDictionary getDictionary(PdfDictionary dict, String key) throws ParseException
   {
      PdfElement value = dict.getResolved(key);
      if (!(value instanceof PdfDictionary))
         throw new PdfParseException("No " + key + " dictionary", 0);
      return (PdfDictionary) value;
   }

/**
 * Return the resources for pages that have none of their own: those of the
 * page tree's root, else the interactive form's default resources.
 * @return The resource dictionary, or null if there is none.
 * @throws ParseException if the catalog or page tree cannot be read.
 */
   public PdfDictionary getDefaultResources() throws ParseException
   {
      PdfDictionary root = getDictionary(trailer, "Root");
      PdfElement resources = getDictionary(root, "Pages").getResolved("Resources");
      if (resources instanceof PdfDictionary)
         return (PdfDictionary) resources;
      PdfElement form = root.getResolved("AcroForm");
      if (form instanceof PdfDictionary)
         resources = ((PdfDictionary) form).getResolved("DR");
      return resources instanceof PdfDictionary ? (PdfDictionary) resources : null;
   }

/**
 * Collect the page dictionaries, the leaves of the page tree, in order.
 */
   private ArrayList<PdfDictionary> getPageDicts() throws ParseException
   {
      if (pageDicts == null)
      {
         ArrayList<PdfDictionary> list = new ArrayList<PdfDictionary>();
         collectPages(getDictionary(getDictionary(trailer, "Root"), "Pages"), list, new HashSet<Integer>());
         pageDicts = list;
         pages = new PdfPage[list.size()];
      }
      return pageDicts;
   }

   private void collectPages(PdfDictionary node, ArrayList<PdfDictionary> list, HashSet<Integer> visited)
         throws ParseException
   {
      if (node.getObjectNumber() != 0 && !visited.add(node.getObjectNumber()))
         throw new PdfParseException("Page tree loops at object " + node.getObjectNumber(), 0);
      if (!"Pages".equals(String.valueOf(node.get("Type"))))
      {
         list.add(node);
         return;
      }
      PdfElement kids = node.getResolved("Kids");
      if (!(kids instanceof PdfArray))
         throw new PdfParseException("Page tree node " + node.getObjectNumber() + " has no Kids", 0);
      for (int i = 0; i < ((PdfArray) kids).size(); i++)
      {
         PdfElement kid = ((PdfArray) kids).get(i);
         if (kid instanceof PdfIndirectReference)
            kid = ((PdfIndirectReference) kid).resolve(this);
         if (!(kid instanceof PdfDictionary))
            throw new PdfParseException("Page tree node " + node.getObjectNumber() + " has a kid " + kid, 0);
         collectPages((PdfDictionary) kid, list, visited);
      }
   }

/**
 * Return the number of pages.
 * @return The page count.
 * @throws ParseException if the page tree cannot be read.
 */
   public int getPageCount() throws ParseException
   {
      return getPageDicts().size();
   }

/**
 * Return a page.
 * @param index The page's index, from 0.
 * @return The page.
 * @throws ParseException if the page tree or the page cannot be read.
 */
   public PdfPage getPage(int index) throws ParseException
   {
      PdfDictionary dict = getPageDicts().get(index);
      if (pages[index] == null)
         pages[index] = new PdfPage(this, dict.getObjectNumber(), dict.getGeneration(), dict);
      return pages[index];
   }

}
