package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads PDF objects from bytes, starting at a position.
 */
class PdfLexer
{
/**
 * An escape #xx in a name, which stands for the byte of the two hex digits.
 */
   private static final Pattern NAME_ESCAPE = Pattern.compile("#([0-9A-Fa-f]{2})");

   private final byte[] buf;
   private final PdfDocument doc;

/**
 * The position of the next byte to read.
 */
   int pos;

/**
 * Create a lexer.
 * @param buf The bytes.
 * @param pos The position to start at.
 * @param doc The document that resolves references (stream lengths); may be null.
 */
   PdfLexer(byte[] buf, int pos, PdfDocument doc)
   {
      this.buf = buf;
      this.pos = pos;
      this.doc = doc;
   }

   private static boolean isWhite(int c)
   {
      return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
   }

   private static boolean isRegular(int c)
   {
      return !isWhite(c) && "()<>[]{}/%".indexOf(c) < 0;
   }

/**
 * Skip white space and comments.
 */
   void skipWhite()
   {
      while (pos < buf.length)
      {
         if (buf[pos] == '%')
            while (pos < buf.length && buf[pos] != 10 && buf[pos] != 13)
               pos++;
         else if (isWhite(buf[pos]))
            pos++;
         else
            return;
      }
   }

/**
 * Check whether the bytes at the current position spell the keyword.
 */
   boolean at(String keyword)
   {
      byte[] k = keyword.getBytes(StandardCharsets.ISO_8859_1);
      if (pos + k.length > buf.length)
         return false;
      for (int i = 0; i < k.length; i++)
         if (buf[pos + i] != k[i])
            return false;
      return true;
   }

/**
 * Read the next run of regular characters, after white space.
 * @return The token; empty at a delimiter or at the end.
 */
   String token()
   {
      skipWhite();
      return run();
   }

/**
 * Read the run of regular characters at the current position.
 */
   private String run()
   {
      int start = pos;
      while (pos < buf.length && isRegular(buf[pos]))
         pos++;
      return new String(buf, start, pos - start, StandardCharsets.ISO_8859_1);
   }

/**
 * Read the next token as a non-negative integer.
 */
   int number() throws ParseException
   {
      int start = pos;
      String t = token();
      try
      {
         return Integer.parseInt(t);
      }
      catch (NumberFormatException ex)
      {
         throw new PdfParseException("Number expected instead of \"" + t + "\"", start);
      }
   }

/**
 * Read an indirect object, "n g obj ... endobj", with its stream if it has one.
 * @return The object, with its number and generation set.
 * @throws ParseException if no object can be read.
 */
   PdfObject readIndirect() throws ParseException
   {
      int start = pos;
      int num = number();
      int gen = number();
      if (!token().equals("obj"))
         throw new PdfParseException("No object at offset " + start, start);
      PdfObject obj = readObject();
      skipWhite();
      if (obj instanceof PdfDictionary && at("stream"))
         obj = readStream((PdfDictionary) obj);
      obj.setIdentity(num, gen);
      return obj;
   }

   private PdfDictionary readStream(PdfDictionary dict) throws ParseException
   {
      pos += 6;
      if (pos < buf.length && buf[pos] == 13)
         pos++;
      if (pos < buf.length && buf[pos] == 10)
         pos++;
      int start = pos;
      PdfElement len = dict.get("Length");
      if (len instanceof PdfIndirectReference && doc != null)
         len = ((PdfIndirectReference) len).resolve(doc);
      int end = len instanceof PdfNumber ? start + ((PdfNumber) len).intValue() : -1;
      pos = end;
      if (end >= start && end <= buf.length)
         skipWhite();
      if (end < start || end > buf.length || !at("endstream"))
      {
         // A missing or wrong Length: the data ends before the endstream keyword.
         pos = start;
         while (pos < buf.length && !at("endstream"))
            pos++;
         if (pos >= buf.length)
            throw new PdfParseException("Stream without endstream", start);
         end = pos;
         if (end > start && buf[end - 1] == 10)
            end--;
         if (end > start && buf[end - 1] == 13)
            end--;
      }
      pos += 9;
      byte[] data = new byte[end - start];
      System.arraycopy(buf, start, data, 0, data.length);
      PdfDictionary stream = new PdfDictionary(doc, data, true);
      for (Iterator<String> it = dict.keys(); it.hasNext();)
      {
         String key = it.next();
         stream.put(key, dict.get(key));
      }
      return stream;
   }

/**
 * Read a direct object: name, number, reference, string, array, dictionary,
 * boolean or null.
 * @return The object.
 * @throws ParseException for anything else.
 */
   PdfObject readObject() throws ParseException
   {
      skipWhite();
      if (pos >= buf.length)
         throw new PdfParseException("Unexpected end of data", pos);
      int c = buf[pos];
      if (c == '/')
      {
         pos++;
         return new PdfName("/" + NAME_ESCAPE.matcher(run()).replaceAll(
            m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16)))));
      }
      if (c == '(')
         return new PdfString(readLiteral());
      if (c == '<' && pos + 1 < buf.length && buf[pos + 1] == '<')
      {
         pos += 2;
         PdfDictionary dict = new PdfDictionary(doc);
         while (true)
         {
            skipWhite();
            if (at(">>"))
               break;
            PdfObject key = readObject();
            if (!(key instanceof PdfName))
               throw new PdfParseException("Dictionary key expected instead of " + key, pos);
            dict.put(((PdfName) key).getValue(), readObject());
         }
         pos += 2;
         return dict;
      }
      if (c == '<')
         return new PdfHexString(readHex());
      if (c == '[')
      {
         pos++;
         PdfArray array = new PdfArray(doc);
         while (true)
         {
            skipWhite();
            if (at("]"))
               break;
            array.add(readObject());
         }
         pos++;
         return array;
      }
      int start = pos;
      String t = token();
      if (t.equals("true") || t.equals("false"))
         return new PdfBoolean(t.equals("true"));
      if (t.equals("null"))
         return new PdfNull();
      PdfNumber number;
      try
      {
         number = PdfNumber.parse(t);
      }
      catch (NumberFormatException ex)
      {
         number = null;
      }
      if (number == null)
         throw new PdfParseException("Unexpected \"" + (t.isEmpty() ? (char) c : t) + "\"", start);
      if (number instanceof PdfInteger)
      {
         // "n g R" is a reference; otherwise the integer stands alone.
         int after = pos;
         String gen = token();
         if (!gen.isEmpty() && gen.chars().allMatch(Character::isDigit) && token().equals("R"))
            return new PdfIndirectReference(number.intValue(), Integer.parseInt(gen));
         pos = after;
      }
      return number;
   }

   private byte[] readLiteral() throws ParseException
   {
      int start = pos++;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int depth = 1;
      while (pos < buf.length)
      {
         int c = buf[pos++] & 0xff;
         if (c == '\\' && pos < buf.length)
         {
            c = buf[pos++] & 0xff;
            int esc = "nrtbf".indexOf(c);
            if (esc >= 0)
               out.write("\n\r\t\b\f".charAt(esc));
            else if (c >= '0' && c <= '7')
            {
               int value = c - '0';
               for (int i = 0; i < 2 && pos < buf.length && buf[pos] >= '0' && buf[pos] <= '7'; i++)
                  value = value * 8 + buf[pos++] - '0';
               out.write(value);
            }
            else if (c == 13 || c == 10)
            {
               // A backslash at the end of a line continues the string on the next.
               if (c == 13 && pos < buf.length && buf[pos] == 10)
                  pos++;
            }
            else
               out.write(c);
         }
         else if (c == 13)
         {
            // An end of line in the string reads as a line feed.
            if (pos < buf.length && buf[pos] == 10)
               pos++;
            out.write(10);
         }
         else
         {
            if (c == '(')
               depth++;
            else if (c == ')' && --depth == 0)
               return out.toByteArray();
            out.write(c);
         }
      }
      throw new PdfParseException("Unterminated string", start);
   }

   private byte[] readHex() throws ParseException
   {
      int start = pos++;
      StringBuilder digits = new StringBuilder();
      while (pos < buf.length && buf[pos] != '>')
      {
         int c = buf[pos++];
         if (Character.digit(c, 16) >= 0)
            digits.append((char) c);
         else if (!isWhite(c))
            throw new PdfParseException("Bad character in hex string", pos - 1);
      }
      if (pos++ >= buf.length)
         throw new PdfParseException("Unterminated hex string", start);
      // An odd last digit is followed by an implied 0.
      if (digits.length() % 2 != 0)
         digits.append('0');
      return ByteUtil.hexToBytes(digits.toString());
   }

}
