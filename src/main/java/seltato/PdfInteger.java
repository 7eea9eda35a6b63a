/*
 * Holds a PDF integer of any size as a BigInteger, gives it back as int, double or text, and
 * compares integers by value alone.
 */
package seltato;

import java.math.BigInteger;

/**
 * A PDF integer number.
 */
public class PdfInteger extends PdfNumber
{
   private final BigInteger value;

/**
 * Create an integer.
 * @param value The value.
 */
   public PdfInteger(BigInteger value)
   {
      this.value = value;
   }

   @Override
   public int intValue()
   {
      // Keeps only the low 32 bits, so a value outside the int range wraps instead of failing.
      return value.intValue();
   }

   @Override
   public double doubleValue()
   {
      return value.doubleValue();
   }

   @Override
   public String toString()
   {
      return value.toString();
   }

   @Override
   public PdfInteger copy()
   {
      PdfInteger copy = new PdfInteger(value);
      // The copy keeps this object's number and generation.
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

   @Override
   public boolean equals(Object obj)
   {
      // Object number and generation play no part, so equal values match.
      return obj instanceof PdfInteger && value.equals(((PdfInteger) obj).value);
   }

}
