package seltato;

/**
 * A PDF hexadecimal string, written in angle brackets.
 */
public class PdfHexString extends PdfStringBase
{

/**
 * Create a hexadecimal string.
 * @param bytes The string's bytes.
 */
   public PdfHexString(byte[] bytes)
   {
      super(bytes);
   }

/**
 * Return the string's bytes in an encoding.
 * @param encoding The charset name; null for {@link #getValue}.
 * @return The text.
 * @throws java.io.UnsupportedEncodingException for an unknown encoding.
 */
   public String decode(String encoding) throws java.io.UnsupportedEncodingException
   {
      return decode(false, encoding);
   }

   @Override
   public void writeTo(java.io.OutputStream out, boolean encrypt) throws java.io.IOException
   {
      out.write(('<' + password + '>').getBytes("US-ASCII"));
   }

   @Override
   public PdfHexString copy()
   {
      PdfHexString copy = new PdfHexString(getBytes());
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

}
