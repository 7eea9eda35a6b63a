package seltato;

import java.io.InputStream;
import java.text.ParseException;

/**
 * Security handler which limits the inherited hex-encoded password to at most
 * 32 bytes.
 */

public class StandardSecurityHandler extends PdfStringBase
{

/**
 * Create a new instance of this class for the PDF document.
 * @param src  The input stream to read from
 * @param addDefaultPermissions  Passed on to the superclass
 */
   public StandardSecurityHandler(InputStream src, boolean addDefaultPermissions) throws ParseException
   {
      // The password must be set by the superclass before it is decoded here.
      super(src, addDefaultPermissions, true);
      byte[] bytes = ByteUtil.hexToBytes(password); // Decode password
      // Keeps only the first 32 bytes. For example 40 bytes, or 80 hex digits, become 64 hex
      // digits; shorter passwords stay unchanged.
      if (bytes.length > 32) // If longer: truncate
      {
         byte[] truncatedPwd = new byte[32];
         System.arraycopy(bytes, 0, truncatedPwd, 0, 32);
         password = ByteUtil.bytesToHex(truncatedPwd); // Reset pwd to new HEX string
      }
   }

}
