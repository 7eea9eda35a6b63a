package seltato;

/**
 * Base of the system font lookup.
 */
public class FontLookupBase
{

/**
 * Check whether a font family of the given name is installed, ignoring case.
 * @param fontName The family name.
 * @return <code>true</code> if the system has a family of that name.
 */
   public static boolean isInstalled(String fontName)
   {
      String[] families = SystemFonts.getFontFamilyNames();
      if (families == null || fontName == null)
         return false;
      for (String family : families)
         if (family.equalsIgnoreCase(fontName))
            return true;
      return false;
   }

}
