/*
 * Holds a PDF boolean that is written as the ASCII keyword true or false; a copy keeps the object
 * number and generation, and equality compares only the value.
 */
package seltato;

/**
 * A PDF boolean object, true or false.
 */
class PdfBoolean extends PdfObject
{
   private final boolean value;

   PdfBoolean(boolean value)
   {
      this.value = value;
   }

   @Override
   public String toString()
   {
      return String.valueOf(value);
   }

   @Override
   public void writeTo(java.io.OutputStream out, boolean encrypt) throws java.io.IOException
   {
      // String.valueOf gives the lowercase keywords that PDF syntax uses.
      out.write(toString().getBytes("US-ASCII"));
   }

   @Override
   public PdfBoolean copy()
   {
      PdfBoolean copy = new PdfBoolean(value);
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof PdfBoolean && ((PdfBoolean) obj).value == value;
   }

}
