package seltato;

/**
 * Abstract class representing a number (integer or real) in a PDF.
 */

public abstract class PdfNumber extends PdfObject
{

/**
 * Parse a number. A string containing a decimal point yields a real number,
 * otherwise an integer.
 * @param str The string to parse.
 * @return The number, or <code>null</code> if the string is not a number.
 */
   public static PdfNumber parse(String str)
   {
      // An empty string yields null. A null string throws NullPointerException.
      if (str.length() < 1)
         return null;
      boolean decimal = false;
      int decPointIndex = str.indexOf('.');
      if (decPointIndex >= 0)
      {
         decimal = true;
         // A second decimal point yields null. For example "1.2.3" is rejected.
         if (str.length() > decPointIndex + 1 && str.indexOf('.', decPointIndex + 1) > 0)
            return null;
      }
      char first = str.charAt(0);
      // A sign or a decimal point is accepted only as the first character. Every later character
      // must be a digit, apart from the single decimal point.
      if (Character.isDigit(first) || first == '+' || first == '-' || first == '.')
      {
         for (int i = 1; i < str.length(); i++)
         {
            // Skips the digit check only at the position of the decimal point. If that point is
            // the first character, the loop starts after it anyway.
            if (!decimal || (i != decPointIndex))
               if (!Character.isDigit(str.charAt(i)))
                  return null;
         }
         PdfNumber out = null;
         // Lone sign strings such as "+", "-" or "." pass the loop; the BigDecimal or BigInteger
         // constructor then throws NumberFormatException, which yields null.
         try
         {
            if (decimal)
               out = new PdfReal(new java.math.BigDecimal(str));
            else
               out = new PdfInteger(new java.math.BigInteger(str));
         }
         catch (NumberFormatException ex)
         {
            return null;
         }
         return out;
      }
      return null;
   }

   public abstract int intValue();

   public abstract double doubleValue();

   @Override
   public void writeTo(java.io.OutputStream out, boolean encrypt) throws java.io.IOException
   {
      out.write(toString().getBytes("US-ASCII"));
   }

/**
 * Check, whether the number object is embedded directly in the surrounding
 * object.
 * @return Always true.
 */
@Override
public boolean isDirect()
   {
      return true;
   }

}
