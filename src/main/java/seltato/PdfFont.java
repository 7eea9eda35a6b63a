package seltato;

import java.awt.Shape;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class represents a font defined by a PDF file.
 * It wraps common PDF font objects, so that the internal
 * objects can easily be accessed when processing text operations.
 */
public class PdfFont implements FontMarker {
	/** name of the font */
	private String fontName;
	/** real name (might differ from fontName) */
	private String baseFontName;
	/** encoding type of the font */
	private int encodingType;
	/** glyph names by char code */
	private String[] glyphNames;
	/** glyph shapes by char code */
	private HashMap<Integer, Shape> glyphShapes = null;
	/** quick acces to the cid to gid mapping */
	private byte[] cidToGidMap;
	/** quick acces to the char procedures of a PDF font */
	private HashMap<String, byte[]> charProcs;
	/** the type of font */
	private int fontType = 2; // default: TrueType;
	/** flag if the font file is embedded inside the pdf */
	private boolean embedded;
	/** flag if text must be written vertically */
	private boolean vertical;
	/** flag if a CID font is used */
	private boolean cid;
	/** flag if the font has a specific encoding */
	private boolean hasEncoding;
	/** flag if the font uses the font's own symbols */
	private boolean symbolic;
	/** flag if the font is installed on the system */
	private boolean standard;
	/** default glyph width for CID fonts */
	private float defaultWidth = 1;
	private float missingWidth = -1;
	/** Java font used to render this font */
	private JavaFontSelector awtFont;
	/** map of char codes in unicode form */
	private String[] unicodeMap;
	/** Hashmap that maps a unicode char to an integer */
	private HashMap<Character, Integer> charToCode;
	/** the font dictionary of a PDF font */
	private PdfDictionary fontDict;
	/** the dictionary containing additional font information */
	private PdfDictionary fontDescriptor;
	/** dictionary with encoding information */
	private PdfDictionary encodingDict;
	/** font scaling */
	private float[] fontMatrix = { 0.001f, 0f, 0f, 0.001f, 0f, 0f };
	/** glyph widths by char code */
	private float[] widths;

	/** Create a default font. */
	PdfFont() {
		// Builds a placeholder font with no PDF dictionary behind it; only fontName and awtFont
		// are set here, so every other field keeps its default.
		fontName = "Lucida Sans";
		awtFont = new JavaFontSelector();
		awtFont.selectFont(fontName, 1);
	}

	/**
	 * Create a new font from the given tree.
	 * 
	 * @param doc
	 *            the document holding the font objects
	 * @param fontDict
	 *            a dictionary holding the font data
	 * @throws ParseException
	 *             if reading the font dict failed
	 */
	public PdfFont(PdfDocument doc, PdfDictionary fontDict) throws ParseException {
		this.fontDict = fontDict;
		// Order matters: loadFontInfo sets fontType, fontMatrix and the descriptor, which
		// loadCharProcs and loadWidths read afterwards.
		loadFontInfo(doc);										// Font name
		loadCharProcs();												// char procedures
		loadWidths(doc);										// Widths
		try {
			// A broken ToUnicode table is logged and skipped so the font stays usable; unicodeMap
			// may then be partly filled or null.
			parseToUnicode(doc);
		} catch (Exception e) {
			Logger.error("Cannot parse unicode map of font " + fontName
					+ " from dictionary object "
					+ fontDict.getObjectNumber());
			Logger.trace(e);
		}
	}

	/**
	 * Get font name, type, encoding and font descriptor.
	 * 
	 * @throws ParseException
	 *             if reading the font dict failed
	 */
	private final void loadFontInfo(PdfDocument doc) throws ParseException {

		PdfElement baseFontObj = fontDict.get("BaseFont");
		if (baseFontObj instanceof PdfIndirectReference)
			baseFontObj = doc.getObject(((PdfIndirectReference) baseFontObj)
					.getObjectNumber());
		String baseFont = null;
		if (baseFontObj == null) {
			// Hier ein Test auf FontName
			PdfName fontNameObj = (PdfName) fontDict.get("FontName");
			baseFont = fontNameObj == null ? null : fontNameObj.getValue();
		} else if (baseFontObj instanceof PdfName)
			baseFont = ((PdfName) baseFontObj).getValue();
		else
			baseFont = ((PdfStringBase) baseFontObj).getValue();
		if (baseFont == null)
			fontName = String.valueOf(fontDict.get("Name"));
		else {
			baseFontName = baseFont;
			// check for standard subset font name
			int plus = baseFontName.indexOf("+");
			// A subset tag is six characters plus '+', so "ABCDEF+Arial" gives "Arial"; a '+' at
			// any other index keeps the whole name.
			if (plus == 6) // length of a std subset identifier)
				fontName = baseFontName.substring(plus + 1);
			else
				fontName = baseFontName;
		}
		// A space (the name escape "#20", decoded when read) is dropped here, so "Times#20New" becomes
		// "TimesNew".
		if (fontName.indexOf(" ") > -1) {
			fontName = fontName.replaceAll(" ", "");
		}
		standard = SystemFonts.isInstalled(fontName);
		// Start from 1 and change it only for the encoding names recognised below; any other name
		// keeps 1.
		encodingType = 1;
		// get encoding
		PdfElement enc = fontDict.get("Encoding");
		if (enc != null) {
			if (enc instanceof PdfIndirectReference)
				enc = doc.getObject(((PdfIndirectReference) enc)
						.getObjectNumber());
			if (enc instanceof PdfName) {
				PdfName encNameObj = ((PdfName) enc);
				encodingDict = new PdfDictionary(doc);
				encodingDict.put("Name", encNameObj);
				String encodingName = encNameObj.getValue();
				if (encodingName != null) {
					if (encodingName.equals("WinAnsiEncoding"))
						encodingType = 2;
					else if (encodingName.equals("MacRomanEncoding"))
						encodingType = 0;
					else if (encodingName.equals("Identity-H")
							|| encodingName.equals("Identity-V"))
						encodingType = 7;
					vertical = encodingName.equals("Identity-V");
				}
			} else if (enc instanceof PdfDictionary) {
				encodingDict = (PdfDictionary) enc;
				// Parse the Base Encoding NAME
				PdfElement baseEncRef = encodingDict.get("BaseEncoding");
				if (baseEncRef != null && baseEncRef instanceof PdfName) {
					String baseEncName = ((PdfName) baseEncRef).getValue();
					// Two separate ifs, but they test for different names, so at most one of them
					// applies.
					if (baseEncName.equals("WinAnsiEncoding"))
						encodingType = 2;
					if (baseEncName.equals("MacRomanEncoding"))
						encodingType = 0;
				}
			}
		}
		if (encodingDict != null) {
			// see if differences exist
			if (encodingDict.get("Differences") != null)
				loadDifferences(doc);
		} else { // no encoding seen so far
			PdfElement cidMapRef = fontDict.getDirect("CIDToGIDMap");
			// The fallback runs only when no Encoding entry produced an encodingDict, and it
			// treats an Identity CIDToGIDMap as Identity-H (type 7).
			if (cidMapRef != null && cidMapRef.equals("Identity")) {
				Logger
						.warn("Font "
								+ getFontName()
								+ " does not contain an Encoding entry. Assuming 'Identity-H' by CIDToGIDMap value.");
				encodingDict = new PdfDictionary(doc);
				encodingDict.put("Name", new PdfName("/Identity-H"));
				encodingType = 7;
			}

		}
		// here comes the ugly part
		// look up if we have a CID entry
		PdfName subtypeObj = (PdfName) fontDict.get("Subtype");
		if (subtypeObj != null && subtypeObj.getValue().startsWith("CIDFont"))
			cid = true;
		// This is set whenever the key exists, even when the value was not one of the recognised
		// encodings.
		if (fontDict.get("Encoding") != null
				|| fontDict.get("BaseEncoding") != null) {
			hasEncoding = true;
		}
		// get font descriptor dictionary
		PdfDictionary dict = fontDict;
		PdfElement descRef = fontDict.getDirect("FontDescriptor");
		if (descRef != null) {
			if (descRef instanceof PdfDictionary)
				fontDescriptor = (PdfDictionary) descRef;
			else
				throw new ParseException("Unknown object for FontDescriptor: "
						+ descRef.getClass().getName(), 0);
		} else { // check for descendants of type 0 font
			PdfElement descendants = fontDict.get("DescendantFonts");
			if (descendants != null) {
				if (descendants instanceof PdfIndirectReference)
					descendants = doc.getObject(((PdfIndirectReference) descendants).getObjectNumber());
				if (!(descendants instanceof PdfDictionary)) {
					if (descendants instanceof PdfArray) {
						PdfArray descArray = (PdfArray) descendants;
						for (int index = 0; index < descArray.size(); index++) {
							PdfElement element = descArray.get(index);
							if (element instanceof PdfIndirectReference)
								element = doc.getObject(((PdfIndirectReference) element)
										.getObjectNumber());
							if (element instanceof PdfDictionary) {
								dict = (PdfDictionary) element;
								PdfName descSubtype = (PdfName) dict.get("Subtype");
								// A descendant counts as a CID font only if its Subtype starts
								// with "CIDFont".
								if (descSubtype != null && descSubtype.getValue().startsWith("CIDFont")) {
									// we have found one descendant
									cid = true;
									// is it CIDFontType0 or CIDFontType2
									if (descSubtype.equals("CIDFontType0"))
										fontType = 4;
									else {
										fontType = 5;
										// get CIDToGIDMap entry for TrueType
										PdfElement mapValue = dict.get("CIDToGIDMap");
										if (mapValue != null) {
											if (mapValue instanceof PdfName) {
												String cidMapName = ((PdfName) mapValue).getValue();
												// The only name accepted for a CIDToGIDMap is
												// Identity; any other name aborts construction with
												// a ParseException.
												if (!"Identity".equals(cidMapName))
													throw new ParseException("Name value of CIDToGIDMap is "+cidMapName, 0);
											} else {
												PdfDictionary cidMapDict;
												if (mapValue instanceof PdfIndirectReference)
													cidMapDict = (PdfDictionary) doc.getObject(((PdfIndirectReference) mapValue).getObjectNumber());
												else
													cidMapDict = (PdfDictionary) mapValue;
												// A stream-valued CIDToGIDMap is kept as raw bytes
												// for lookups by CID.
												cidToGidMap = cidMapDict.getStreamData();
											}
										}
									}
								}
								PdfElement descriptorRef = dict.get("FontDescriptor");
								if (descriptorRef != null) {
									if (descriptorRef instanceof PdfIndirectReference)
										fontDescriptor = (PdfDictionary) doc.getObject(((PdfIndirectReference) descriptorRef).getObjectNumber());
									else if (descriptorRef instanceof PdfDictionary)
										fontDescriptor = (PdfDictionary) descriptorRef;
								}
							}
						}
					}
				}
			}
		}
		awtFont = new JavaFontSelector();
		awtFont.selectFont(fontName, 1);
		// FONT TYPE (hidden in fontFile)
		if (fontDescriptor != null) {
			// font flags switches the symbolic entry
			int index = 0;
			PdfElement flagsRef = fontDescriptor.get("Flags");
			if (flagsRef != null && flagsRef instanceof PdfNumber) {
				int flags = ((PdfNumber) flagsRef).intValue();
				symbolic = false;
				// Bit 3 of the descriptor Flags (mask 4) is the symbolic flag; symbolic stays
				// false when Flags is missing or not a number.
				if ((flags & (1 << 2)) == (1 << 2))
					symbolic = true;
			}
			// check for italic fonts
			if (fontDescriptor.get("ItalicAngle") instanceof PdfNumber
					&& ((PdfNumber) fontDescriptor.get("ItalicAngle")).intValue() < 0)
				awtFont.addStyle(java.awt.Font.ITALIC);

			fontType = fontTypeOf((PdfName) dict.get("Subtype"));
			embedded = false;
			String fontFileKey = "";
			PdfDictionary fontFileDict = null;
			// The first key found wins, checked in the order FontFile, FontFile2, FontFile3.
			if (null != fontDescriptor.get("FontFile")) {
				embedded = true;
				fontFileKey = "FontFile";
			} else if (null != fontDescriptor.get("FontFile2")) {
				embedded = true;
				fontFileKey = "FontFile2";
			} else if (null != fontDescriptor.get("FontFile3")) {
				embedded = true;
				fontFileKey = "FontFile3";
			}
			PdfElement missingWidthRef = fontDescriptor.get("MissingWidth");
			if (missingWidthRef != null && missingWidthRef instanceof PdfNumber)
				missingWidth = ((PdfNumber) missingWidthRef).intValue();
			// When no font file key is present, fontFileKey is empty and this lookup is expected
			// to return null.
			PdfElement fontFileRef = fontDescriptor.get(fontFileKey);
			if (fontFileRef != null) {
				if (fontFileRef instanceof PdfIndirectReference)
					fontFileDict = (PdfDictionary) doc
							.getObject(((PdfIndirectReference) fontFileRef)
									.getObjectNumber());
				else if (fontFileRef instanceof PdfDictionary)
					fontFileDict = (PdfDictionary) fontFileRef;
				else
					throw new ParseException("Unknown object for "
							+ fontFileKey + ": "
							+ fontFileRef.getClass().getName(), 0);
			}
			// read the embedded font program
			if (null != fontFileDict) {
				PdfElement fileSubtype = fontFileDict.get("Subtype");
				// The Subtype of the font file stream takes precedence over the Subtype of the
				// font dictionary.
				if (null != fileSubtype && fileSubtype instanceof PdfName)
					fontType = fontTypeOf((PdfName) fileSubtype);
				// get the embedded font
				try {
					Logger.debug("Reading embedded definition for: "
							+ getFontName() + " of type "
							+ PdfFont.typeName(fontType) + " in " + fontFileKey
							+ " of font obj " + fontDict.getObjectNumber());

					byte[] data = fontFileDict.getStreamData();

					EmbeddedFont embeddedFont = EmbeddedFont.create(this,
							fontType, hasEncoding, symbolic, fontFileKey, data);
					awtFont.setEmbeddedFont(embeddedFont);
				} catch (Exception e) {
					Logger.severe("PDF embedded font could not be read: "+e.getMessage());
					Logger.trace(e);
					// If the embedded program cannot be read, the font falls back to the selected
					// system font and is reported as not embedded.
					embedded = false;
					awtFont.setEmbeddedFont(null);
				}
			}
		} else { // font descriptor is missing, so read fontType from dict
			fontType = guessFontType();
		}
		// Type 3 fonts use FontMatrix to scale glyph widths.
		PdfElement matrixRef = fontDict.getDirect("FontMatrix");
		if (matrixRef != null)
			if (matrixRef instanceof PdfArray)
				fontMatrix = ((PdfArray) matrixRef).toFloatArray();
			else
				throw new ParseException("Unknown object for Widths: "
						+ matrixRef.getClass().getName(), 0);
	}

	/**
	 * Gets the font type for a subtype name.
	 * 
	 * @param name
	 *            the subtype name of the font
	 * @return an int-conform number describing the file type
	 */
	private final int fontTypeOf(PdfName name) throws ParseException {
		if (name.equals("TrueType"))
			return 2;
		if (name.equals("Type0"))
			return 0;
		if (name.equals("Type1") || name.equals("MMType1"))
			return 1;
		if (name.equals("Type1C"))
			return 6;
		if (name.equals("Type3") || name.equals("Type4"))
			return 3;
		// CID fonts
		if (name.equals("CIDFontType0"))
			return 4;
		if (name.equals("CIDFontType0C")) {
			return 7;
		}
		if (name.equals("CIDFontType2"))
			return 5;
		// new OpenType
		if (name.equals("OpenType"))
			return 8;
		// Any other subtype is rejected, so a font with an unknown Subtype fails to load.
		throw new ParseException("unknown type of font: " + name, 0);
	}

	/**
	 * Get the name of the font type.
	 * 
	 * @param type
	 *            the font type number
	 * @return the type of the font
	 */
	public static String typeName(int type) { // TODO: This is Hard Coded Table
		// of Values
		if (type == 2)
			return "TrueType";
		if (type == 0)
			return "Type0";
		if (type == 1)
			return "Type1";
		if (type == 6)
			return "Type1C";
		if (type == 3)
			return "Type3";
		if (type == 4)
			return "CIDFontType0";
		if (type == 7)
			return "CIDFontType0C";
		if (type == 5)
			return "CIDFontType2";
		if (type == 8)
			return "OpenType";
		return "Unknown Font: " + type;
	}

	
	/**
	 * Load font differences for standard encoding.
	 * 
	 * @throws ParseException
	 *             if reading the font dict failed
	 */
	private final void loadDifferences(PdfDocument doc) throws ParseException {
		PdfElement diffRef = encodingDict.get("Differences");
		if (diffRef instanceof PdfIndirectReference)
			diffRef = doc.getObject(((PdfIndirectReference) diffRef).getObjectNumber());
		if (diffRef instanceof PdfArray) {
			PdfArray diffArray = (PdfArray) diffRef;
			glyphNames = new String[256];
			// A number in Differences sets the next code, and each name after it takes that code
			// and increments it. For example [32 /a /b] maps 32 to a and 33 to b.
			int code = 0;
			for (int index = 0; index < diffArray.size(); index++) {
				PdfElement item = diffArray.get(index);
				if (item instanceof PdfNumber)
					code = ((PdfNumber) item).intValue();
				else if (item instanceof PdfName) {
					// Codes outside 0..255 are skipped, but the counter still advances.
					if (code >= 0 && code < glyphNames.length)
						glyphNames[code] = ((PdfName) item).getValue();
					code++;
				}
			}
		}
	}

	/**
	 * Load character procedures for Type 3 fonts.
	 * 
	 * @throws ParseException
	 *             if reading the font dict failed
	 */
	private final void loadCharProcs() throws ParseException {
		// Runs after loadFontInfo, so only fonts already classified as type 3 get char procedures.
		if (fontType != 3)
			return;
		PdfElement charProcsRef = fontDict.getDirect("CharProcs");
		if (charProcsRef != null) {
			// create hashmap for better access to content streams
			PdfDictionary charProcsDict = (PdfDictionary) charProcsRef;
			charProcs = new HashMap<String, byte[]>();
			Iterator iterator = charProcsDict.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				PdfElement value = charProcsDict.getDirect(key);
				charProcs.put(key, ((PdfDictionary) value).getStreamData());
			}
		}
	}

	/**
	 * Load character widths.
	 * 
	 * @throws ParseException
	 *             if reading the font dict failed
	 */
	private final void loadWidths(PdfDocument doc) throws ParseException {

		// lastChar is exclusive (LastChar + 1); if both entries are missing, the loop below does
		// not run.
		int firstChar = 1;
		PdfInteger firstCharObj = (PdfInteger) fontDict.get("FirstChar");
		if (firstCharObj != null) {
			firstChar = firstCharObj.intValue();
		}
		int lastChar = 1;
		PdfInteger lastCharObj = (PdfInteger) fontDict.get("LastChar");
		if (lastCharObj != null) {
			lastChar = lastCharObj.intValue() + 1;
		}
		PdfArray widthsArray = null;
		PdfElement widthsRef = fontDict.getDirect("Widths");
		if (widthsRef != null) {
			if (widthsRef instanceof PdfArray)
				widthsArray = (PdfArray) widthsRef;
			else
				throw new ParseException("Unknown object for Widths: "
					+ widthsRef.getClass().getName(), 0);
		}

		if (widthsArray != null) { // use font widths from dictionary
			initWidths(256); // TODO Maybe for CID too?

			// get the matrix entry for the widths
			float scale = Math.abs(1/fontMatrix[0]);

			// index into the Widths array
			int i = 0;
			
			for (int charcode = firstChar; charcode < lastChar; charcode++) {
				// Stops early when the Widths array is shorter than the FirstChar..LastChar range.
				if (i >= widthsArray.size())
					break;
				PdfNumber width = (PdfNumber) widthsArray.get(i++);
				float value = (float) width.doubleValue();
				float w0;
				if (fontType == 3) {
					w0 = value/scale;
				}
				else {
					// other fonts have scaling inside fontMatrix
					w0 = value * fontMatrix[0];
				}
				
				if (charcode >= 0 && charcode < widths.length)
					widths[charcode] = w0;
			}
		} else {
			//TODO: widths default to -1. Where can they be replace by
			// glyph widths from embedded font?
			initWidths(65536);
			// CID Font
			PdfElement descendantsRef = fontDict.getDirect("DescendantFonts");
			if (descendantsRef != null) {
				if (!(descendantsRef instanceof PdfArray))
					throw new ParseException("wrong type of DescendantFonts: "
							+ descendantsRef.getClass().getName(), 1);
				PdfElement cidRef = ((PdfArray) descendantsRef).get(0);
				if (cidRef instanceof PdfIndirectReference)
					cidRef = doc.getObject(((PdfIndirectReference) cidRef).getObjectNumber());
				if (!(cidRef instanceof PdfDictionary))
					throw new ParseException("wrong type of CID dictionary: "
							+ cidRef.getClass().getName(), 1);
				PdfDictionary cidDict = (PdfDictionary) cidRef;
				// Default width can be overridden by widths entry
				PdfElement dwRef = cidDict.getDirect("DW");
				if (null != dwRef) // it is found
					defaultWidth = ((PdfInteger) dwRef).intValue() / 1000f;

				for (int charcode = 0; charcode < widths.length; charcode++)
					widths[charcode] = defaultWidth;
				// read W entry
				PdfElement wRef = cidDict.getDirect("W");
				if (null != wRef) {
					if (!(wRef instanceof PdfArray))
						throw new ParseException("wrong type of W in CID dictionary: "+wRef.getClass().getName(), 1);
					PdfArray wArray = (PdfArray) wRef;
					int pos = 0;
					while (pos < wArray.size()) {
						// next CID, either a single or the beginning of a range
						int cid = ((PdfInteger) wArray.get(pos++)).intValue();
						// next is an int or array (not PdfNumber in fact!!!)
						PdfElement entryRef = wArray.get(pos++);
						if (entryRef instanceof PdfInteger) {
							int lastCid = ((PdfInteger) entryRef).intValue();
							float glyphWidth = (float) (((PdfNumber) wArray.get(pos++)).doubleValue() / 1000);
							for (int ch = Math.max(cid, 0); ch <= lastCid && ch < widths.length; ch++)
								widths[ch] = glyphWidth;
						} else {
							PdfArray list = (PdfArray) entryRef;
							for (int charIdx = 0; charIdx < list.size(); charIdx++) {
								float w = (float) (((PdfNumber) list.get(charIdx)).doubleValue() / 1000);
								// long arithmetic keeps cid + charIdx from overflowing int before
								// the bounds check.
								long target = (long) cid + charIdx;
								if (target >= 0 && target < widths.length)
									widths[(int) target] = w;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Initialize the widths with init value -1
	 */
	private final void initWidths(int size) {
		widths = new float[size];
		for (int index = 0; index < size; index++)
			widths[index] = -1;
	}


	/**
	 * Extract unicode information from the ToUnicode table. Creates object for
	 * unicodeMap.
	 * 
	 * @throws ParseException
	 *             if parsing the table fails
	 */
	private final void parseToUnicode(PdfDocument doc) throws ParseException {
		PdfElement toUnicodeRef = fontDict.get("ToUnicode");
		PdfDictionary toUnicode = null;
		if (null == toUnicodeRef)
			return;
		else if (toUnicodeRef instanceof PdfIndirectReference)
			toUnicode = (PdfDictionary) doc.getObject(((PdfIndirectReference) toUnicodeRef)
					.getObjectNumber());
		else {
			Logger.warn("ToUnicode entry of font ignored, since it is no obj ref.");
			return;
		}
		byte[] data;
		try {
			data = toUnicode.getStreamData();
		} catch (Exception e) {
			// stream data could not be read
			return;
		}
		// convert to a UTF-8 string
		String table;
		try {
			table = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ParseException("UTF-8 unknown", 0);
		}
		// cut out necessary lines
		int state = 0;
		int charNum = -1;
		int unicodeNum = -1;
		// The table is indexed by char codes 0..65535; codes outside that range are ignored.
		unicodeMap = new String[65536];
		charToCode = new HashMap<Character, Integer>();
		StringTokenizer tokenizer = new StringTokenizer(table, "\r\n");
		String rangeStr = "";

		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();
			// get state switch information
			if (line.indexOf("endbf") != -1)
				state = 0;
			if (state == 1) { // read entries
				StringTokenizer tokens = new StringTokenizer(line, " <>[]");
				String token = tokens.nextToken();
				try {
					charNum = Integer.parseInt(token, 16);
				} catch (NumberFormatException e) {
					throw new ParseException("Char num " + token
							+ " is no integer in Unicode mapping", 0);
				}
				if (!tokens.hasMoreTokens())
					throw new ParseException("Missing Unicode number for char "
							+ token, 0);
				String unicode = tokens.nextToken();
				try {
					unicodeNum = Integer.parseInt(unicode, 16);
				} catch (NumberFormatException e) {
					Logger.error("Unicode num " + unicode
							+ " is no integer in Unicode mapping");
					continue;
				}
				if (charNum >= 0 && charNum < unicodeMap.length) {
					// A code maps to a single UTF-16 unit; the value is narrowed to char, so a
					// multi-unit destination keeps only its first four hex digits.
					unicodeMap[charNum] = String.valueOf((char) unicodeNum);
					charToCode.put((char) unicodeNum, charNum);
				}
			} else if (line.indexOf("beginbfchar") != -1)
				state = 1;
			else if (line.indexOf("beginbfrange") != -1) {
				boolean endFound = false;
				while (tokenizer.hasMoreTokens() && !endFound) {
					String tmp = tokenizer.nextToken();
					if (tmp.indexOf("endbfrange") == -1)
						rangeStr += tmp.trim();
					else
						endFound = true;
				}
				StringTokenizer tokens = new StringTokenizer(rangeStr, " <>");
				while (tokens.hasMoreTokens()) {
					int firstChar = Integer.parseInt(tokens.nextToken(), 16);
					int lastChar = Integer.parseInt(tokens.nextToken(), 16);
					// check if next token is a hex number or bracket
					String token = tokens.nextToken();
					if (token.charAt(0) == '[') {
						// separate mappings
						for (int idx = firstChar; idx < lastChar + 1; idx++) {
							if (!tokens.hasMoreTokens())
								break;
							int unicodeSingle = Integer.parseInt(tokens
									.nextToken(), 16);
							if (idx >= 0 && idx < unicodeMap.length) {
								unicodeMap[idx] = String
										.valueOf((char) unicodeSingle);
								charToCode.put((char) unicodeSingle, idx);
							}
						}
						// ignore closing bracket
						tokens.nextToken();

					} else { // consecutive unicode values from a start value
						int beginInUnicode = Integer.parseInt(token, 16);
						int start = Math.max(firstChar, 0);
						// The offset wraps at 256, so the destination only ever increases its low
						// byte. For example, a start of 0x41 gives 0x41, 0x42 and so on, and the
						// 257th code returns to 0x41.
						int unicodeAdd = (int) (((long) start - firstChar) % 256);
						for (int idx = start; idx <= lastChar && idx < unicodeMap.length; idx++) {
							unicodeMap[idx] = String
									.valueOf((char) (beginInUnicode + unicodeAdd));
							charToCode.put((char) (beginInUnicode + unicodeAdd), idx);
							unicodeAdd++;
							if (unicodeAdd > 255)
								unicodeAdd = 0;
						}
					}
				}
				state = 0;
			}
		}
	}

	/**
	 * Get embedded font status.
	 * 
	 * @return true if embedded
	 */
	public boolean isEmbedded() {
		return embedded;
	}

	/**
	 * Get vertical writing status.
	 * 
	 * @return true if vertical
	 */
	public boolean isVertical() {
		return vertical;
	}

	/**
	 * Get the type of the font.
	 * 
	 * @return the font type
	 */
	public int getFontType() {
		return fontType;
	}

	/**
	 * Get the name of the font.
	 * 
	 * @return the font name
	 */
	public String getFontName() {
		return fontName;
	}

	/**
	 * Guess font type from subtype name.
	 * This method compares the Subtype name with the guess table for
	 * some font types.
	 *
	 */
	private final int guessFontType() {
		PdfName subtype = (PdfName) fontDict.get("Subtype");
		if (subtype == null)
			return fontType;
		if (subtype.equals("CIDFontType0"))
			return 4;
		if (subtype.equals("Type0"))
			return 0;
		if (subtype.equals("Type3"))
			return 3;
		return fontType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return fontName + " (type=" + typeName(getFontType()) + " emb=" + isEmbedded()
				+ ")";
	}

	/**
	 * Get the encoding type number.
	 * 
	 * @return the number for mapping the glyphs to chars
	 */
	public int getEncodingType() {
		return encodingType;
	}

	/**
	 * Set the font matrix.
	 * 
	 * @param matrix
	 *            the font matrix
	 */
	public void setFontMatrix(double[] matrix) {
		if (matrix == null || matrix.length != fontMatrix.length)
			return;
		// The length check above already ensures exactly 6 entries are copied.
		for (int index = 0, length = Math.min(matrix.length, 6); index < length; index++)
			fontMatrix[index] = (float) matrix[index];
	}

	/**
	 * Check if this font is a CID font.
	 * 
	 * @return true if font is a CID font
	 */
	public boolean isCID() {
		return cid;
	}

	/**
	 * Check if this font is a standard font that can be loaded by the system.
	 * 
	 * @return true if this is a common font
	 */
	public boolean isStandard() {
		return standard;
	}

	/**
	 * Get the symbolic flag.
	 * 
	 * @return true if glyphs do not use Standard encoding 
	 */
	public boolean isSymbolic() {
		// This reads Flags again from the descriptor instead of using the symbolic field; it
		// returns false when there is no descriptor.
		return (getFlags() & (1 << 2)) == (1 << 2);
	}

	/**
	 * Get font flags. The value is an unsigned 32-bit integer containing flags
	 * specifying various characteristics of the font, taken from the font
	 * descriptor.
	 * 
	 * @return the font flags value, 0 if not present
	 */
	private final int getFlags() {
		PdfDictionary descriptor = getFontDescriptor();
		if (descriptor != null) {
			PdfInteger flags = (PdfInteger) descriptor.get("Flags");
			if (flags != null)
				return flags.intValue();
		}
		return 0;
	}

	/**
	 * Get the font dictionary.
	 * 
	 * @return the font dictionary
	 */
	final PdfDictionary getFontDict() {
		return fontDict;
	}

	/**
	 * Get the encoding dictionary.
	 * 
	 * @return the encoding dictionary
	 */
	final PdfDictionary getEncodingDict() {
		return encodingDict;
	}

	/**
	 * Get the font descriptor.
	 * 
	 * @return the font descriptor dictionary
	 */
	final PdfDictionary getFontDescriptor() {
		return fontDescriptor;
	}

	/**
	 * Check if unicode map exists.
	 * 
	 * @return true when a unicode map is found
	 */
	public boolean hasUnicodeMap() {
		return unicodeMap != null;
	}

	/**
	 * Check if procedures to render this font as type 3 font exist.
	 * 
	 * @return true if the char procedures are loaded
	 */
	public boolean hasCharProcs() {
		return charProcs != null;
	}

	/**
	 * Set the glyph name for this charcode when no encoding is set.
	 * 
	 * @param charcode
	 *            the char code
	 * @param glyphName
	 *            the glyph name
	 */
	public final void setGlyphName(int charcode, String glyphName) {
		if (glyphNames == null) {
			// Once the array exists its size is fixed, so codes beyond 255 are dropped for a font
			// that was not yet marked CID when the first name was set.
			glyphNames = new String[isCID() ? 65536 : 256];
		}
		if (charcode < 0 || charcode >= glyphNames.length)
			return;
		// The first name stored for a code wins, so names from Differences are never overwritten.
		if (glyphNames[charcode] == null)
			glyphNames[charcode] = glyphName;
	}

	/**
	 * Release all objects to support the Garbage Collector.
	 */
	final void dispose() {
		
		if (awtFont != null) {
			// The embedded font is released before the selector is dropped.
			awtFont.releaseEmbedded();
		}
		awtFont = null;
		fontDict = null;
		fontDescriptor = null;
		encodingDict = null;
		if (charProcs != null) {
			charProcs.clear();
			charProcs = null;
		}
		glyphNames = null;
		widths = null;
		unicodeMap = null;
 		cidToGidMap = null;
		charToCode = null;

		fontDict = null;
		fontDescriptor = null;
		encodingDict = null;
	}
}
