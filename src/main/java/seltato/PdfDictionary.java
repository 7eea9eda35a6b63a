package seltato;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A PDF dictionary, which may also be a stream. Keys are held without their
 * leading slash.
 */
public class PdfDictionary extends PdfObject
{
   private final PdfDocument doc;
   private final LinkedHashMap<String, PdfElement> entries = new LinkedHashMap<String, PdfElement>();

/**
 * The stream's bytes, or null if this is no stream.
 */
   private byte[] stream;

/**
 * Whether the stream's bytes still have to pass the filters named in the
 * dictionary.
 */
   private boolean filtered;

/**
 * Create an empty dictionary.
 * @param doc The document that resolves references; may be null.
 */
   public PdfDictionary(PdfDocument doc)
   {
      this.doc = doc;
   }

/**
 * Create a stream.
 * @param doc The document that resolves references; may be null.
 * @param data The stream's bytes.
 * @param filtered Whether the bytes are encoded by the filters that the
 * dictionary's Filter entry names; if not, they are returned unchanged.
 */
   public PdfDictionary(PdfDocument doc, byte[] data, boolean filtered)
   {
      this.doc = doc;
      this.stream = data;
      this.filtered = filtered;
   }

/**
 * Return a value as it stands; references are not resolved.
 * @param key The key without slash.
 * @return The value, or null if the key is missing.
 */
   public PdfElement get(String key)
   {
      return entries.get(key);
   }

/**
 * Return a value, following a reference to the object it points to.
 * @param key The key without slash.
 * @return The value, or null if the key is missing; a reference to a missing
 * object gives a PdfNull.
 * @throws ParseException if the referenced object cannot be read.
 */
   public PdfElement getResolved(String key) throws ParseException
   {
      PdfElement value = entries.get(key);
      if (value instanceof PdfIndirectReference && doc != null)
         return ((PdfIndirectReference) value).resolve(doc);
      return value;
   }

/**
 * Return a value, following a reference; the same as {@link #getResolved}.
 * @param key The key without slash.
 * @return The value, or null if the key is missing.
 * @throws ParseException if the referenced object cannot be read.
 */
   public PdfElement getDirect(String key) throws ParseException
   {
      return getResolved(key);
   }

/**
 * Set a value.
 * @param key The key without slash.
 * @param value The value.
 * @return The previous value, or null.
 */
   public PdfElement put(String key, PdfElement value)
   {
      return entries.put(key, value);
   }

/**
 * Return the keys, without slash, in the order they were read.
 * @return An iterator over the keys.
 */
   public Iterator<String> keys()
   {
      return entries.keySet().iterator();
   }

/**
 * Check whether a key is present.
 * @param key The key without slash.
 * @return <code>true</code> if the dictionary has the key.
 */
   public boolean containsKey(String key)
   {
      return entries.containsKey(key);
   }

/**
 * Return the stream's decoded bytes. FlateDecode (with or without PNG
 * predictors) is decoded; a stream without filter is returned as it is.
 * @return The decoded bytes, or null if this is no stream.
 * @throws ParseException for another filter or broken data.
 */
   public byte[] getStreamBytes() throws ParseException
   {
      if (stream == null || !filtered)
         return stream;
      PdfElement filter = getResolved("Filter");
      PdfElement parms = getResolved("DecodeParms");
      byte[] data = stream;
      int count = filter instanceof PdfArray ? ((PdfArray) filter).size() : filter == null ? 0 : 1;
      for (int i = 0; i < count; i++)
      {
         PdfElement name = filter instanceof PdfArray ? resolve(((PdfArray) filter).get(i)) : filter;
         PdfElement parm = parms instanceof PdfArray ? resolve(((PdfArray) parms).get(i)) : parms;
         if (!(name instanceof PdfName) || !(name.equals("FlateDecode") || name.equals("Fl")))
            throw new ParseException("Unsupported stream filter " + name + " in object " + objectNumber, 0);
         data = unpredict(inflate(data), parm instanceof PdfDictionary ? (PdfDictionary) parm : null);
      }
      return data;
   }

/**
 * Return the stream's decoded bytes; the same as {@link #getStreamBytes}.
 * @return The decoded bytes, or null if this is no stream.
 * @throws ParseException for an unsupported filter or broken data.
 */
   public byte[] getStreamData() throws ParseException
   {
      return getStreamBytes();
   }

   private PdfElement resolve(PdfElement value) throws ParseException
   {
      if (value instanceof PdfIndirectReference && doc != null)
         return ((PdfIndirectReference) value).resolve(doc);
      return value;
   }

   private byte[] inflate(byte[] data) throws ParseException
   {
      Inflater inflater = new Inflater();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      inflater.setInput(data);
      try
      {
         // Stops at the end of the data even without the zlib trailer, as truncated streams occur.
         while (!inflater.finished() && !inflater.needsInput() && !inflater.needsDictionary())
         {
            int n = inflater.inflate(buf);
            out.write(buf, 0, n);
         }
      }
      catch (DataFormatException ex)
      {
         throw new ParseException("Bad FlateDecode data in object " + objectNumber + ": " + ex.getMessage(), 0);
      }
      finally
      {
         inflater.end();
      }
      return out.toByteArray();
   }

   private int parm(PdfDictionary parms, String key, int dflt) throws ParseException
   {
      PdfElement value = parms.getResolved(key);
      return value instanceof PdfNumber ? ((PdfNumber) value).intValue() : dflt;
   }

/**
 * Undo a PNG predictor (10 to 15): each row starts with its own filter type
 * (none, sub, up, average, Paeth).
 */
   private byte[] unpredict(byte[] data, PdfDictionary parms) throws ParseException
   {
      int predictor = parms == null ? 1 : parm(parms, "Predictor", 1);
      if (predictor == 1)
         return data;
      if (predictor < 10)
         throw new ParseException("Unsupported predictor " + predictor + " in object " + objectNumber, 0);
      int bits = parm(parms, "Colors", 1) * parm(parms, "BitsPerComponent", 8);
      int bpp = Math.max(1, bits / 8);
      int rowLen = (parm(parms, "Columns", 1) * bits + 7) / 8;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] prev = new byte[rowLen];
      for (int pos = 0; pos < data.length; pos += rowLen + 1)
      {
         byte[] row = new byte[rowLen];
         System.arraycopy(data, pos + 1, row, 0, Math.max(0, Math.min(rowLen, data.length - pos - 1)));
         int type = data[pos];
         for (int i = 0; i < rowLen; i++)
         {
            int left = i >= bpp ? row[i - bpp] & 0xff : 0;
            int up = prev[i] & 0xff;
            int upLeft = i >= bpp ? prev[i - bpp] & 0xff : 0;
            int add;
            if (type == 0)
               add = 0;
            else if (type == 1)
               add = left;
            else if (type == 2)
               add = up;
            else if (type == 3)
               add = (left + up) / 2;
            else if (type == 4)
            {
               int p = left + up - upLeft;
               int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
               add = pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
            }
            else
               throw new ParseException("Bad PNG row type " + type + " in object " + objectNumber, pos);
            row[i] = (byte) (row[i] + add);
         }
         out.write(row, 0, rowLen);
         prev = row;
      }
      return out.toByteArray();
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder("<<");
      for (Map.Entry<String, PdfElement> e : entries.entrySet())
         sb.append('/').append(e.getKey()).append(' ').append(e.getValue());
      return sb.append(">>").toString();
   }

/**
 * Write the dictionary, and the stream as it is held, with its Length set.
 */
   @Override
   public void writeTo(java.io.OutputStream out, boolean encrypt) throws java.io.IOException
   {
      out.write("<<".getBytes("US-ASCII"));
      for (Map.Entry<String, PdfElement> e : entries.entrySet())
      {
         if (stream != null && e.getKey().equals("Length"))
            continue;
         out.write(("/" + e.getKey() + " ").getBytes("UTF-8"));
         ((PdfObject) e.getValue()).writeTo(out, encrypt);
      }
      if (stream != null)
         out.write(("/Length " + stream.length).getBytes("US-ASCII"));
      out.write(">>".getBytes("US-ASCII"));
      if (stream != null)
      {
         out.write("stream\n".getBytes("US-ASCII"));
         out.write(stream);
         out.write("\nendstream".getBytes("US-ASCII"));
      }
   }

/**
 * Return a copy that holds copies of the values and the same stream bytes.
 */
   @Override
   public PdfDictionary copy()
   {
      PdfDictionary copy = new PdfDictionary(doc, stream, filtered);
      for (Map.Entry<String, PdfElement> e : entries.entrySet())
         copy.entries.put(e.getKey(), e.getValue().copy());
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

/**
 * Two dictionaries are equal when they hold equal entries and equal stream
 * bytes.
 */
   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof PdfDictionary))
         return false;
      PdfDictionary other = (PdfDictionary) obj;
      return entries.equals(other.entries) && java.util.Arrays.equals(stream, other.stream);
   }

}
