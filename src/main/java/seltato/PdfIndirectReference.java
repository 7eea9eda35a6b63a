package seltato;

/**
 * A PDF indirect reference is a reference to an indirect object.
 */

public class PdfIndirectReference extends PdfObject
{

/**
 * The object number where the indirect reference from this PDF object refers
 * to.
 * @see #refGeneration
 */
   private int refNumber;

/**
 * The object generation where the indirect reference from this PDF object
 * refers to.
 * @see #refNumber
 */
   private int refGeneration;

/**
 * Create a reference to the object with the given identity.
 */
   public PdfIndirectReference(ObjectIdentity identity)
   {
      // A null identity throws NullPointerException.
      this(identity.getObjectNumber(), identity.getGeneration());
   }

/**
 * Create a reference to the object with the given number and generation 0.
 */
   public PdfIndirectReference(int objectNumber)
   {
      this(objectNumber, 0);
   }

/**
 * Create a reference to the object with the given number and generation.
 */
   public PdfIndirectReference(int objectNumber, int generation)
   {
      this.refNumber = objectNumber;
      this.refGeneration = generation;
   }

   public PdfElement resolve(PdfDocument doc) throws java.text.ParseException
   {
      // Only the reference's object number is used for the lookup; its generation is ignored.
      return doc.getObject(refNumber);
   }

/**
 * Return the PDF object number that the indirect reference points to.
 * @return The referenced object's object number.
 * @see #getGeneration
 */
   @Override
   public int getObjectNumber()
   {
      return refNumber;
   }

/**
 * Return the PDF object generation number that the indirect reference points
 * to.
 * @return The referenced object's generation number.
 * @see #getObjectNumber
 */
   @Override
   public int getGeneration()
   {
      return refGeneration;
   }

   @Override
   public void writeTo(java.io.OutputStream out, boolean encrypt) throws java.io.IOException
   {
      out.write((refNumber + " " + refGeneration + " R").getBytes("UTF-8"));
   }

   @Override
   public String toString()
   {
      return refNumber + " " + refGeneration + " R";
   }

   @Override
   public boolean equals(Object obj)
   {
      // Two references are equal when their object numbers match; their generations are not
      // compared.
      if (obj == null || !(obj instanceof PdfIndirectReference))
         return false;
      else
         return ((PdfIndirectReference) obj).refNumber == refNumber;
   }

   @Override
   public PdfIndirectReference copy()
   {
      PdfIndirectReference copy = new PdfIndirectReference(refNumber, refGeneration);
      // The copy keeps the target number and generation, plus the identity of this reference
      // object itself.
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

   @Override
   public boolean isDirect()
   {
      return true;
   }

}
