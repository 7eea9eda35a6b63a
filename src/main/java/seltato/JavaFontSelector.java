package seltato;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/**
 * Selects a Java font as replacement for a PDF font and holds the
 * embedded font, if there is one.
 */
public class JavaFontSelector {
	/** An internal render context for layout calculations */
	private static FontRenderContext renderContext;
	static {
		// don't consider the screen, because dpi can be anything
		renderContext = new FontRenderContext(null, true, true);
	}
	/** the selected Java font */
	private java.awt.Font font;
	/**
	 * the embedded font, if any
	 */
	private EmbeddedFont embeddedFont;

	/**
	 * Store a new embedded font with this font.
	 * 
	 * @param embedded
	 *            definition of the embedded font, or null to remove it
	 */
	public void setEmbeddedFont(EmbeddedFont embedded) {
		if (embedded == null) {
			Logger.info("Remove embedded font");
			embeddedFont = null;
		} else
			embeddedFont = embedded;
	}

	/**
	 * Select a Java font that can be used for rendering text.
	 * 
	 * @param fontName
	 *            name of the font
	 * @param fontSize
	 *            size of the font
	 */
	public void selectFont(String fontName, int fontSize) {
		// Maps the short names used in form resources to full family names before the style is
		// split off.
		if (fontName.equals("Helv")) {
			fontName = "Helvetica";
		} else if (fontName.equals("HeBo")) {
			fontName = "Helvetica-BOLD";
		} else if (fontName.equals("ZaDb")) {
			fontName = "ZapfDingbats";
		} else
		if (fontName.startsWith("TimesNewRoman")) {
			// Keeps the suffix after "TimesNewRoman" (13 characters), so ",Bold" still reaches the
			// style parsing.
			fontName = "Times New Roman"+fontName.substring(13);
		} else
		if (fontName.startsWith("Times-")) {
			fontName = "Times New Roman"+fontName.substring(5);
		} else
		if (fontName.startsWith("Courier")) {
			fontName = "Courier New"+fontName.substring(7);
		}
		
		String familyName = fontName;
		// The style suffix starts at the first ',' or, if there is none, the first '-'; with
		// neither, the whole name is treated as the style.
		int start  = familyName.indexOf(",");
		if(start == -1){
			start=familyName.indexOf("-");
		}
		String style=familyName.substring(start+1);
		int fontStyle=styleFlags(familyName, style);
		if(start != -1){
			familyName=familyName.substring(0, start);
		}
		// A trailing "MT" is removed so "ArialMT" can match the installed family "Arial".
		if(familyName.endsWith("MT")){
			familyName=familyName.substring(0, familyName.length()-2);
		}
		boolean selected=false;
				
		String[] fonts= SystemFonts.getFontFamilyNames();
		if(fonts != null){
			fontName=familyName.toLowerCase();
			for(int i=0;i< fonts.length;++i){
				String family=fonts[i].toLowerCase();
				// style is never null here, so only an exact case-insensitive family match selects
				// the font.
				if(family.equals(fontName) || (style==null && fontName.startsWith(family))){
					selected=true;
					break;
				}
			}
		}
		if(selected){
			fontName=familyName;
		}else{
			if(familyName.startsWith("CMBX")){
				fontStyle|=Font.BOLD;
			}
			// Unmatched names fall back to Lucida Sans, keeping the parsed style, plus bold for
			// CMBX names.
			fontName="Lucida Sans";
		}
		font = new java.awt.Font(fontName, fontStyle, fontSize);
	}

	/**
	 * <p>
	 * Add styles to this Java font. Valid styles are <code>Font.BOLD</code> and
	 * <code>Font.ITALIC</code>.
	 * </p>
	 * <p>
	 * A derived copy of the internally used Java font is assigned to the
	 * internal font holder. The original reference does not change.
	 * </p>
	 * 
	 * @param style
	 *            the style to be added
	 */
	public void addStyle(int style) {
		// Other values are ignored; deriveFont(int) keeps the size and changes only the style.
		if (style == Font.BOLD || style == Font.ITALIC) {
			int styleEnhanced = font.getStyle() | style;
			font = font.deriveFont(styleEnhanced);
		}
	}

	/**
	 * Return the style enhancers to be used for Java fonts.
	 * @param fontName the PDF font's name
	 * @param styleString previous fontname extension
	 * @return bold and italic integer values to be added to the style value
	 */
	private final static int styleFlags(String fontName, String styleString) {
		// check for italic and bold
		String styleName = styleString.toLowerCase();
		if (styleName.endsWith("mt")) {
			styleName = styleName.substring(0, styleName.length() - 2);
		}
		int style = 0;
		if (styleName.indexOf("heavy") != -1) {
			style = Font.BOLD;
		} else if (styleName.indexOf("bold") != -1) {
			style = Font.BOLD;
		} else {
			if (styleName.indexOf("roman") != -1)
				style = Font.PLAIN;
			// The "bd"/"sb" suffixes mean bold only for names containing "Adobe".
			if ((styleName.endsWith("bd") || styleName.endsWith("sb"))
					&& fontName.indexOf("Adobe") > -1)
				style |= Font.BOLD;
		}
		if (styleName.indexOf("italic") != -1) {
			// Adding the italic value is safe because only BOLD or PLAIN were set before, never
			// ITALIC.
			style += Font.ITALIC;
		} else if (styleName.indexOf("oblique") != -1) {
			style += Font.ITALIC;
		}
		
		return style;
	}

	/**
	 * Release the embedded font that is held here. This is a method for the
	 * Garbage Collector to release as much memory as possible.
	 */
	public void releaseEmbedded() {
		if (embeddedFont != null)
			embeddedFont.release();
		embeddedFont = null;
	}

}
