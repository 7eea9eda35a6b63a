package seltato;

/**
 * A font program embedded in a PDF font (FontFile, FontFile2 or FontFile3).
 */
public class EmbeddedFont
{

/**
 * The font type, in the codes of {@link PdfFont#typeName}.
 */
   protected int fontType;

/**
 * The font's name.
 */
   protected String name;

/**
 * The font program's bytes; null after {@link #release}.
 */
   protected byte[] fontData;

/**
 * Create an embedded font.
 * @param fontType The font type (see {@link PdfFont#typeName}).
 * @param name The font's name.
 * @param fontData The font program.
 */
   public EmbeddedFont(int fontType, String name, byte[] fontData)
   {
      this.fontType = fontType;
      this.name = name;
      this.fontData = fontData;
   }

/**
 * Read the font program of a PDF font. The program must start as its font
 * file key requires: FontFile holds Type 1 (PostScript text "%!" or PFB),
 * FontFile2 TrueType, FontFile3 CFF, or OpenType for the font type 8.
 * Encoding and symbolic flag govern glyph mapping at rendering time and are
 * not kept here.
 * @param font The PDF font.
 * @param fontType The font type (see {@link PdfFont#typeName}).
 * @param hasEncoding Whether the PDF font has an Encoding entry.
 * @param symbolic Whether the font is symbolic.
 * @param fontFileKey FontFile, FontFile2 or FontFile3.
 * @param data The decoded font program.
 * @return The embedded font.
 * @throws java.text.ParseException if the program does not fit its key.
 */
   public static EmbeddedFont create(PdfFont font, int fontType, boolean hasEncoding, boolean symbolic,
         String fontFileKey, byte[] data) throws java.text.ParseException
   {
      if (data == null || data.length < 4)
         throw new java.text.ParseException("No font program in " + fontFileKey, 0);
      String head = new String(data, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
      boolean trueType = head.equals("\0\1\0\0") || head.equals("true") || head.equals("ttcf");
      boolean valid;
      if (fontFileKey.equals("FontFile"))
         valid = head.startsWith("%!") || head.startsWith("\u0080\u0001");
      else if (fontFileKey.equals("FontFile2"))
         valid = trueType;
      else if (fontFileKey.equals("FontFile3"))
         valid = fontType == 8 ? trueType || head.equals("OTTO") : data[0] == 1;
      else
         valid = false;
      if (!valid)
         throw new java.text.ParseException("Font program in " + fontFileKey + " is not of type "
               + PdfFont.typeName(fontType), 0);
      return new NamedBytesEntry(fontType, font.getFontName(), data);
   }

/**
 * Drop the font program.
 */
   public void release()
   {
      fontData = null;
   }

}
