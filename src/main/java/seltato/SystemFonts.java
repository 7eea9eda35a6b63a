package seltato;

import java.awt.GraphicsEnvironment;

/**
 * Locate system fonts.
 */
public class SystemFonts extends FontLookupBase
{
private static String[] fontFamilies = null;

/**
 * Get the font names of all available font families.
 * @return An array of all available font family names
 */
public static String[] getFontFamilyNames()
  {
    // The names are computed once and cached. The check is not synchronized, so concurrent first
    // calls may each compute them.
    if (fontFamilies == null)
    {
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      // If no environment is obtained, null is returned and the lookup is retried on the next
      // call.
      if (env != null)
          fontFamilies = env.getAvailableFontFamilyNames();
    }
    return fontFamilies;
  }

}
