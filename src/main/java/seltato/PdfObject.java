package seltato;

/**
 * Abstract base of the PDF objects: names, numbers, strings, arrays,
 * dictionaries (and streams), references and null.
 */
public abstract class PdfObject extends PdfElement implements ObjectIdentity
{

/**
 * Set the object number and generation under which this object is stored as
 * an indirect object.
 * @param objectNumber The object number.
 * @param generation The generation.
 */
   public void setIdentity(int objectNumber, int generation)
   {
      // Writes the fields directly: a reference overrides the getters to return its target.
      this.objectNumber = objectNumber;
      this.generation = generation;
   }

/**
 * Write this object in PDF syntax.
 * @param out The stream to write to.
 * @param encrypt Whether strings and streams are to be encrypted; encryption
 * is not supported, so the flag has no effect.
 * @throws java.io.IOException if writing fails.
 */
   public abstract void writeTo(java.io.OutputStream out, boolean encrypt) throws java.io.IOException;

/**
 * Check whether this object is embedded directly in the surrounding object.
 * @return <code>true</code> unless the object was read as an indirect object.
 */
   public boolean isDirect()
   {
      return objectNumber == 0;
   }

   @Override
   public abstract PdfObject copy();

}
