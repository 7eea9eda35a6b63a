package seltato;

/**
 * Abstract class representing an element in a PDF document, identified by
 * its object number and generation.
 */

public abstract class PdfElement
{

/**
 * The object's number within the PDF.
 */
   protected int objectNumber;

/**
 * The object's generation.
 * @see #objectNumber
 */
   protected int generation;

/**
 * Return the PDF object's number.
 * @see #objectNumber
 */
   public int getObjectNumber()
   {
      return objectNumber;
   }

/**
 * Return the PDF object's generation.
 * @see #generation
 */
   public int getGeneration()
   {
      return generation;
   }

/**
 * Return a copy of this object.
 * @return The PDF object's copy.
 */
   public abstract PdfElement copy();

/**
 * Test whether this object is equal to another object.
 * @param obj The object to which this object is to be compared.
 * @return A boolean indicating whether the compared objects are equal
 * (<code>true</code>) or not (<code>false</code>).
 */
   @Override
   public abstract boolean equals(Object obj);

   @Override
   public int hashCode()
   {
      // Identity hash, while subclasses define equality by value. Equal elements may therefore
      // hash differently.
      return super.hashCode();
   }

}
