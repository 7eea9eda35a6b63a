package seltato;

import java.util.ArrayList;

/**
 * A PDF array.
 */
public class PdfArray extends PdfObject
{
   private final PdfDocument doc;
   private final ArrayList<PdfElement> items = new ArrayList<PdfElement>();

/**
 * Create an empty array.
 * @param doc The document that resolves references in the array; may be null.
 */
   public PdfArray(PdfDocument doc)
   {
      this.doc = doc;
   }

/**
 * Append an element.
 * @param element The element.
 */
   public void add(PdfElement element)
   {
      items.add(element);
   }

/**
 * Return the number of elements.
 * @return The array's size.
 */
   public int size()
   {
      return items.size();
   }

/**
 * Return an element as it stands in the array; references are not resolved.
 * @param index The index.
 * @return The element.
 */
   public PdfElement get(int index)
   {
      return items.get(index);
   }

/**
 * Return the array's numbers, resolving referenced numbers.
 * @return The numbers as floats.
 * @throws java.text.ParseException if an element is not a number.
 */
   public float[] toFloatArray() throws java.text.ParseException
   {
      float[] result = new float[items.size()];
      for (int i = 0; i < result.length; i++)
      {
         PdfElement item = items.get(i);
         if (item instanceof PdfIndirectReference && doc != null)
            item = doc.getObject(item.getObjectNumber());
         if (!(item instanceof PdfNumber))
            throw new java.text.ParseException("Array element " + i + " is not a number: " + item, 0);
         result[i] = (float) ((PdfNumber) item).doubleValue();
      }
      return result;
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder("[");
      for (PdfElement item : items)
         sb.append(sb.length() > 1 ? " " : "").append(item);
      return sb.append(']').toString();
   }

   @Override
   public void writeTo(java.io.OutputStream out, boolean encrypt) throws java.io.IOException
   {
      out.write('[');
      for (int i = 0; i < items.size(); i++)
      {
         if (i > 0)
            out.write(' ');
         ((PdfObject) items.get(i)).writeTo(out, encrypt);
      }
      out.write(']');
   }

/**
 * Return a copy that holds copies of the elements.
 */
   @Override
   public PdfArray copy()
   {
      PdfArray copy = new PdfArray(doc);
      for (PdfElement item : items)
         copy.add(item.copy());
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof PdfArray && items.equals(((PdfArray) obj).items);
   }

}
