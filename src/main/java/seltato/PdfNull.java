package seltato;

/**
 * An object of class PdfNull represents an explicit null object.
 */

public class PdfNull extends PdfObject
{

/**
 * Public constructor to initialize an object of class PdfNull.
 */
   public PdfNull()
   {
   }

   @Override
   public void writeTo(java.io.OutputStream out, boolean encrypt) throws java.io.IOException
   {
      // Writes the PDF keyword null; the encrypt flag has no effect.
      out.write("null".getBytes("UTF-8"));
   }

   @Override
   public PdfNull copy()
   {
      PdfNull copy = new PdfNull();
      // The copy keeps the original's object number and generation.
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

   @Override
   public boolean isDirect()
   {
      return true;
   }

   @Override
   public boolean equals(Object obj)
   {
      // Every PdfNull equals every other PdfNull, whatever its object identity.
      return (obj instanceof PdfNull);
   }

}
