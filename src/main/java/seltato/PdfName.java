package seltato;

/**
 * An object of class PdfName represents a PDF name object. Each PDF object
 * name begins with the slash character (/). This class stores the name without
 * this prefix.
 */

public class PdfName extends PdfObject
{

/**
 * The PDF name object's string value. Note that this value does <b>not</b>
 * include the leading slash.
 * @see #getValue
 */
   private String value;

/**
 * Public constructor for this class.
 * @param name The name including its leading slash.
 * @throws java.text.ParseException if the name is null or does not start
 * with a slash.
 */
   public PdfName(String name) throws java.text.ParseException
   {
      // Checks for null before startsWith, so a null name raises ParseException and not
      // NullPointerException.
      if (name == null)
         throw new java.text.ParseException("Name must not be null", 0);
      if (!name.startsWith("/"))
         throw new java.text.ParseException("Name \"" + name + "\" does not start with /", 0);
      // Strips only the single leading slash, so "/" yields the empty value.
      value = name.substring(1);
   }
   
/**
 * Private constructor used for copying.
 */
private PdfName()
   {
   }

/**
 * Return the PDF name object's value. Note that this value does <b>not</b>
 * include the leading slash.
 * @return The PDF object name's value (without leading slash).
 * @see #value
 */
   public String getValue()
   {
      return value;
   }

/**
 * Test whether this PdfName starts with the passed string. The passed name
 * must not contain the leading slash. For example, if <code>getValue()</code>
 * returns <code>&quot;myName1&quot;</code>, then
 * <code>hasPrefix(&quot;myName&quot;)</code> will return <code>true</code>.
 * @param name The string prefix to check against.
 * @return <code>true</code> if the object's value starts with the passed
 * string, and <code>false</code> otherwise.
 */
public boolean hasPrefix(String name)
   {
      // Never true for a null value; the value is null only in a copy of an instance whose value
      // was null.
      if (value == null)
         return false;
      return (value.startsWith(name));
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      // A PdfName with a null value equals only itself.
      if (value == null)
         return false;
      // Also compares equal to a plain String holding the value without slash. The reverse
      // comparison from String is false, so this equality is not symmetric.
      if (obj instanceof PdfName)
         return value.equals(((PdfName) obj).getValue());
      else if (obj instanceof String)
         return value.equals(obj);
      return false;
   }

   @Override
   public int hashCode()
   {
      return value == null ? 0 : value.hashCode();
   }

   @Override
   public String toString()
   {
      return getValue();
   }

   @Override
   public void writeTo(java.io.OutputStream out, boolean encrypt) throws java.io.IOException
   {
      // Writes the slash back in front of the value, as the stored value omits it. Characters are
      // written as UTF-8 without escaping.
      out.write(("/" + value).getBytes("UTF-8"));
   }

   @Override
   public PdfName copy()
   {
      PdfName copy = new PdfName();
      copy.value = value;
      // The copy keeps the original's object number and generation.
      copy.setIdentity(objectNumber, generation);
      return copy;
   }

}
