package seltato;

/**
 * A PDF literal string, written in parentheses.
 */
public class PdfString extends PdfStringBase
{

/**
 * Create a literal string.
 * @param bytes The string's bytes (escapes already resolved).
 */
   public PdfString(byte[] bytes)
   {
      super(bytes);
   }

   @Override
   public PdfString copy()
   {
      PdfString copy = new PdfString(getBytes());
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

}
