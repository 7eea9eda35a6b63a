package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * A PDF string, kept as its bytes in hexadecimal digits. A security handler
 * reads its password as such a string.
 */
public class PdfStringBase extends PdfObject
{

/**
 * The string's bytes as hexadecimal digits, two a byte; for a security
 * handler, its password.
 */
   protected String password;

/**
 * The permission bits (as in an encryption dictionary's P entry) granted by a
 * security handler; -4 grants all, 0 none.
 */
   protected int permissions;

/**
 * Create a string of the given bytes.
 * @param bytes The string's bytes.
 */
   protected PdfStringBase(byte[] bytes)
   {
      password = ByteUtil.bytesToHex(bytes);
   }

/**
 * Read a string from a stream.
 * @param src The stream, read to its end.
 * @param addDefaultPermissions Whether all permissions are granted (-4),
 * otherwise none.
 * @param raw Whether the stream's bytes are the string itself; otherwise the
 * stream holds a PDF string in literal or hexadecimal form.
 * @throws ParseException if the stream cannot be read or holds no PDF string.
 */
   public PdfStringBase(InputStream src, boolean addDefaultPermissions, boolean raw) throws ParseException
   {
      byte[] data;
      try
      {
         data = src.readAllBytes();
      }
      catch (IOException ex)
      {
         throw new ParseException("Cannot read string: " + ex.getMessage(), 0);
      }
      if (!raw)
      {
         PdfObject obj = new PdfLexer(data, 0, null).readObject();
         if (!(obj instanceof PdfStringBase))
            throw new ParseException("Not a PDF string: " + obj, 0);
         data = ((PdfStringBase) obj).getBytes();
      }
      password = ByteUtil.bytesToHex(data);
      permissions = addDefaultPermissions ? -4 : 0;
   }

/**
 * Return the string's bytes.
 * @return A new array of the bytes.
 */
   public byte[] getBytes()
   {
      return ByteUtil.hexToBytes(password);
   }

/**
 * Return the string as text: UTF-16BE after a byte order mark FE FF,
 * otherwise one character a byte.
 * @return The text.
 */
   public String getValue()
   {
      byte[] bytes = getBytes();
      if (bytes.length >= 2 && bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)
         return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
      return new String(bytes, StandardCharsets.ISO_8859_1);
   }

/**
 * Return the string in an encoding.
 * @param text Whether a leading byte order mark FE FF makes it UTF-16BE
 * whatever the encoding.
 * @param encoding The charset name; null for {@link #getValue}.
 * @return The text.
 * @throws java.io.UnsupportedEncodingException for an unknown encoding.
 */
   public String decode(boolean text, String encoding) throws java.io.UnsupportedEncodingException
   {
      byte[] bytes = getBytes();
      if ((text && bytes.length >= 2 && bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) || encoding == null)
         return getValue();
      return new String(bytes, encoding);
   }

   @Override
   public String toString()
   {
      return getValue();
   }

/**
 * Write the string in literal form, escaping backslashes and parentheses.
 */
   @Override
   public void writeTo(java.io.OutputStream out, boolean encrypt) throws IOException
   {
      out.write('(');
      for (byte b : getBytes())
      {
         if (b == '(' || b == ')' || b == '\\')
            out.write('\\');
         out.write(b);
      }
      out.write(')');
   }

   @Override
   public PdfStringBase copy()
   {
      PdfStringBase copy = new PdfStringBase(getBytes());
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

/**
 * Two strings are equal when they are of the same class and hold the same
 * bytes.
 */
   @Override
   public boolean equals(Object obj)
   {
      return obj != null && obj.getClass() == getClass() && password.equalsIgnoreCase(((PdfStringBase) obj).password);
   }

}
