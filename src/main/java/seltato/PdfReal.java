package seltato;

import java.math.BigDecimal;

/**
 * A PDF real number.
 */
public class PdfReal extends PdfNumber
{
   private final BigDecimal value;

/**
 * Create a real number.
 * @param value The value.
 */
   public PdfReal(BigDecimal value)
   {
      this.value = value;
   }

/**
 * Return the value truncated towards zero.
 */
   @Override
   public int intValue()
   {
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
      return value.toPlainString();
   }

   @Override
   public PdfReal copy()
   {
      PdfReal copy = new PdfReal(value);
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

/**
 * Two reals are equal when their values are, whatever their scale.
 */
   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof PdfReal && value.compareTo(((PdfReal) obj).value) == 0;
   }

}
