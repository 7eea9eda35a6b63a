package seltato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A PDF page, holding the page dictionary, its contents, resources and
 * annotations.
 */

public class PdfPage extends PdfElement
{

/**
 * The page's media box. The media box specifies the page's dimension, i.e.
 * its height and width.
 * @see #getMediaBox
 */
   private PdfRectangle mediaBox;

/**
 * The page's crop box.
 * @see #getCropBox
 * @see #readCropBox
 */
   private PdfRectangle cropBox;

/**
 * The page's main dictionary.
 * @see #getPageDict
 */
   private PdfDictionary pageDict;

/**
 * The page's piece info dictionary.
 */
   private PdfDictionary pieceInfo;

/**
 * The page's content dictionary.
 * @see #getContents
 */
   private PdfDictionary contents;

/**
 * The page's resource dictionary.
 * @see #getResources
 */
   private PdfDictionary resources;

/**
 * A cache of inherited attributes.
 * @see #cacheValid
 * @see #clear
 */
   private HashMap<String, PdfDictionary> inheritedCache;

/**
 * Indicates whether the cache of inherited attributes is valid or not.
 * @see #inheritedCache
 * @see #clear
 */
   private boolean cacheValid = false;

/**
 * A list of the annotations' dictionaries.
 * @see #getAnnotations
 */
   private ArrayList<PdfDictionary> annotations;
   private PdfDocument reader;

   /**
    * Create new PDF page from a parsed dictionary.
    * @param reader The document containing the page.
    * @param objno The page's object number.
    * @param gen The page's generation.
    * @param dict The page dictionary.
    */
   public PdfPage(PdfDocument reader, int objno, int gen, PdfDictionary dict) throws java.text.ParseException
   {
      // The identity fields are set first, so the exception messages below can name the object
      // number.
      objectNumber = objno;
      generation = gen;
      pageDict = dict;
      this.reader = reader;
      inheritedCache = new HashMap<String, PdfDictionary>();
      annotations = new ArrayList<PdfDictionary>();
      PdfElement obj = null;
      // This cast throws ClassCastException if Type holds anything other than a name.
      PdfName type = (PdfName) pageDict.get("Type");
      if (type == null)
         throw new java.text.ParseException("PDF page object " + objno + " has no type.", 0);
      if (!type.getValue().equals("Page"))
         throw new java.text.ParseException("PDF page object " + objno + " is not of type Page, but " + type, 0);
      pieceInfo = (PdfDictionary) pageDict.getResolved("PieceInfo");
      obj = pageDict.getResolved("Contents");
      if (obj != null)
      {
         if (obj instanceof PdfDictionary)
            contents = (PdfDictionary) obj;
         else if (obj instanceof PdfArray)
            concatContents((PdfArray) obj);
         else
            throw new java.text.ParseException("Unknwon object for Contents: " + obj.getClass().getName(), 0);
      }
      // Resources is read unresolved here and resolved by hand below.
      obj = pageDict.get("Resources");
      if (obj == null)
      {
         // use the document's default resources if available
         resources = reader.getDefaultResources();
         if (resources == null)
            resources = new PdfDictionary(reader);
      }
      else
      {
         // Only one level of indirection is followed. A reference to a reference still fails the
         // dictionary check.
         if (obj instanceof PdfIndirectReference)
            obj = reader.getObject(((PdfIndirectReference) obj).getObjectNumber());
         if (obj instanceof PdfDictionary)
            resources = (PdfDictionary) obj;
         else
            throw new java.text.ParseException("Unknwon object for Resources: " + obj.getClass().getName(), 0);
      }
      // Read annotations
      obj = pageDict.getResolved("Annots");
      if (obj != null)
      {
         if (obj instanceof PdfArray)
         {
            PdfArray array = (PdfArray) obj;
            for (int i = 0; i < array.size(); i++)
            {
               PdfElement content = array.get(i);
               if (content instanceof PdfIndirectReference)
               {
                  // Assumes that every referenced annotation is a dictionary; any other type
                  // raises ClassCastException.
                  PdfDictionary annotation = (PdfDictionary) reader.getObject(((PdfIndirectReference) content).getObjectNumber());
                  annotations.add(annotation);
               }
               else if (content instanceof PdfDictionary)
                  annotations.add((PdfDictionary) content);
               else if (content == null)
                  Logger.warning("null object in annotation array.");
               else
                  Logger.warning("unknown type of object in annotation array. type is " + content.getClass().getName());
            }
         }
         else
            Logger.warning("Unknown object type for Annots: " + obj.getClass().getName() + ". Expected a PDFArray.");
      }
      // Runs last and is not guarded. A page without a resolvable MediaBox, either on the page or
      // on one of its ancestors, fails construction with ParseException.
      readMediaBox();
   }

/**
 * Concatenate the content streams referenced by the array, separated by a
 * blank, into a new content dictionary.
 */
      private final void concatContents(PdfArray array) throws java.text.ParseException
   {
      // Each stream is preceded by one blank, so that tokens at stream borders stay apart. For
      // example, streams "q" and "Q" become " q Q", 4 bytes.
      byte[] bytes = new byte[0];
      PdfDictionary dict;
      PdfIndirectReference ref;
      int blankLength = 0;
      int dictLength = 0;
      for (int i = 0; i < array.size(); i++)
      {
         // Every array element must be an indirect reference to a stream dictionary; any other
         // element throws ClassCastException.
         ref = (PdfIndirectReference) array.get(i);
         dict = (PdfDictionary) reader.getObject(ref.getObjectNumber());
         byte[] content = dict.getStreamBytes();
         // Grows by the blank first and then by the stream bytes. A stream with no bytes still
         // adds its blank.
         blankLength = bytes.length + 1;
         dictLength = content == null ? 0 : content.length;
         byte[] newBytes = new byte[blankLength];
         System.arraycopy(bytes, 0, newBytes, 0, newBytes.length - 1);
         newBytes[newBytes.length - 1] = 0x20;
         bytes = new byte[blankLength + dictLength];
         System.arraycopy(newBytes, 0, bytes, 0, blankLength);
         if (content != null)
            System.arraycopy(content, 0, bytes, blankLength, dictLength);
      }
      // An empty array yields a content dictionary with zero bytes, not null contents.
      contents = new PdfDictionary(reader, bytes, false);
   }

/**
 * Return the page's content bytes. If the PDF page has an array of content
 * streams, they have been concatenated when the page was created.
 * @return The page's content bytes, or <code>null</code> if the page has no
 * contents.
 */
   public byte[] getContentBytes() throws java.text.ParseException
   {
      if (contents == null)
         return null;
      else
         return contents.getStreamBytes();
   }

/**
 * Get the rotation of the page. It is not verified whether it is a multiple
 * of 90 degree.
 * @return The rotation of the page as an integer value, or 0 if none is set.
 */
public int getRotation()
  {
    PdfNumber number = null;
    try
      {
        // Rotate is inherited from the page tree. A ParseException is logged and treated as no
        // rotation. A non-number Rotate throws ClassCastException.
        PdfElement rotate = getInheritableAttribute("Rotate");
        if (rotate instanceof PdfIndirectReference)
          rotate = ((PdfIndirectReference) rotate).resolve(reader);
        number = (PdfNumber) rotate;
      }
    catch (java.text.ParseException ex)
      {
        Logger.logError(ex, "Cannot access/read rotation of pdf page.");
      }
    if (number == null)
      return 0;
    else
      return number.intValue();
  }

/**
 * Get the crop box's width.
 * @return The crop box's (unrotated) width, or 0 if the crop box cannot be
 * read.
 */
public int getCropBoxWidth()
  {
    PdfRectangle rect = getCropBox();
    if (rect == null)
      return 0;
    return rect.width;
  }

/**
 * Get the page width according to its rotation, i.e. the crop box's width in
 * the case of a &quot;portrait&quot; orientation, and its height in case of a
 * &quot;landscape&quot; orientation.
 * @return The page's rotated width, or 0 if the crop box cannot be read.
 */
public int getRotatedWidth()
  {
    PdfRectangle rect = getCropBox();
    if (rect != null)
      {
        // Math.abs makes negative angles work. For example -270 and 90 both give 90 after modulo
        // 180 and swap width and height.
        if (Math.abs(getRotation()) % 180 == 90)
          return rect.height;
        else
          return rect.width;
      }
    else
      return 0;
  }

/**
 * Get the page height according to its rotation, i.e. the crop box's height
 * in the case of a &quot;portrait&quot; orientation, and its width in case of
 * a &quot;landscape&quot; orientation.
 * @return The page's rotated height, or 0 if the crop box cannot be read.
 */
public int getRotatedHeight()
  {
    PdfRectangle rect = getCropBox();
    if (rect != null)
      {
        if (Math.abs(getRotation()) % 180 == 90)
          return rect.width;
        else
          return rect.height;
      }
    else
      return 0;
  }

/**
 * Return the media box's rectangle. If it has not been read yet, it is read
 * and cached in the {@link #mediaBox media box field}.
 * @return The page's media box.
 * @see #mediaBox
 * @see #readMediaBox
 */
public PdfRectangle getMediaBox()
  {
    // The media box is normally read in the constructor. This retry matters only after a failed
    // read, and on failure it returns null.
    if (mediaBox == null)
      {
        try
          {
            readMediaBox();
          }
        catch (java.text.ParseException ex)
          {
            Logger.logException(ex);
          }
      }
    return mediaBox;
  }

/**
 * Return the crop box's rectangle. The crop box is calculated lazily in the
 * first call to this method and its value cached in the {@link #cropBox crop
 * box field} for subsequent calls.
 * @return The page's crop box.
 * @see #cropBox
 * @see #readCropBox
 */
public PdfRectangle getCropBox()
  {
    // A failed read is logged and leaves cropBox null, so the next call tries again.
    if (cropBox == null)
      {
        try
          {
            readCropBox();
          }
        catch (java.text.ParseException ex)
          {
            Logger.logException(ex);
          }
      }
    return cropBox;
  }

/**
 * Get an iterator on the page's annotation dictionaries.
 * @return An iterator on the annotation dictionaries. If the page doesn't have
 * any annotations, the iterator is empty.
 */
public Iterator<PdfDictionary> getAnnotations()
  {
   return annotations.iterator();
  }

/**
 * Check, whether the page has annotations.
 * @return <code>true</code> if the page has at least one annotation,
 * otherwise it returns <code>false</code>.
 */
public boolean hasAnnotations()
  {
    return annotations.size() > 0;
  }

   private final PdfRectangle resolveRectangle(PdfElement obj, String name) throws java.text.ParseException
   {
      // Follows one level of indirection.
      if (obj instanceof PdfIndirectReference)
     obj = reader.getObject(((PdfIndirectReference) obj).getObjectNumber());
      if (obj instanceof PdfArray)
        return toRectangle((PdfArray)obj);
      else
   throw new java.text.ParseException("Cannot extract " + name + " from page dictionary", -1);
   }

   public static final PdfRectangle toRectangle(PdfArray array) throws java.text.ParseException
   {
    float[] coords = array.toFloatArray();
      if (coords.length != 4)
         throw new java.text.ParseException(
            "PDF rectangle has " + coords.length + " coordinates instead of 4.",
            0);
      // Coordinates are rounded to whole units. For example [0.4 0 612.6 792] gives width 613.
      int x1 = Math.round(coords[0]);
      int y1 = Math.round(coords[1]);
      int x2 = Math.round(coords[2]);
      int y2 = Math.round(coords[3]);
      // The corners may be given in any order, hence use the minimum as
      // lower left corner and absolute values for width and height:
      return new PdfRectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math.abs(y1 - y2));
   }

private final void readMediaBox() throws java.text.ParseException
   {
    mediaBox = resolveRectangle(getInheritableAttribute("MediaBox"), "MediaBox");
   }

private final void readCropBox() throws java.text.ParseException
   {
       PdfElement cropBoxObj = getInheritableAttribute("CropBox");
       // Without a crop box on the page or any ancestor, the media box itself is shared, not
       // copied.
       if (cropBoxObj == null)
     // if no crop box is set, the media box is used
     cropBox = getMediaBox();
   else
        cropBox = resolveRectangle(cropBoxObj, "CropBox");
   }

/**
 * Get an attribute from the page dictionary or, if it is not set there, from
 * the nearest parent in the page tree that has it.
 */
private final PdfElement getInheritableAttribute(String name) throws java.text.ParseException
   {
    // An attribute set on the page itself takes precedence over any ancestor.
    PdfElement attr = pageDict.get(name);
    if (attr==null) { // not found -> traverse up the page tree
      boolean loop = true;

      PdfElement inherited = null;
      PdfDictionary prev = pageDict;
      // The loop stops at the first ancestor that has the attribute, or where Parent is missing or
      // null. A cyclic Parent chain without the attribute would never end.
      while (inherited == null && loop) {
        PdfElement parent = prev.getResolved("Parent");
        if (parent == null || parent instanceof PdfNull) {
          loop = false; // end reached
        } else {
          // Throws ClassCastException if Parent does not resolve to a dictionary.
          PdfDictionary parentDict = (PdfDictionary) parent;
          inherited = parentDict.get(name);
          prev = parentDict;
        }
      }
      return inherited;
    }
    else
      return attr;
   }

/**
 * Clear a page's cache of inherited PDF attributes.
 * @see #inheritedCache
 * @see #cacheValid
 */
   final void clear()
   {
      inheritedCache.clear();
      cacheValid = false;
   }

   public PdfDictionary getContents()
   {
      return contents;
   }

   public PdfDictionary getResources()
   {
      return resources;
   }

   public PdfDictionary getPageDict()
   {
     return pageDict;
   }

   @Override
   public PdfElement copy()
   {
     // Pages cannot be copied; this always returns null.
     return null;
   }

   @Override
   public boolean equals(Object obj)
   {
     // Pages are equal only by identity.
     return (this == obj);
   }

   /**
    * After release every accessor except the cached boxes either returns null or throws; the page
    * must not be used again.
    */
   final void release()
   {
     clear();
     inheritedCache = null;
     reader = null;
     pageDict = null;
     pieceInfo = null;
     contents = null;
     resources = null;
     annotations.clear();
     annotations = null;
   }
}
