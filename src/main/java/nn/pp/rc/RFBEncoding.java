/*
 * Holds the tables of selectable RFB encoding settings (modes, presets, compression levels and
 * color depths) and tracks the current choice of each, plus a lossy flag. It turns that state into
 * the encoding numbers the client requests. Every table entry can be found by id, display name or
 * shortname; the constructors copy the init arrays into vectors before any lookup runs. The
 * five-argument constructor resolves configured shortnames and falls back to defaults, and in
 * preset mode applies the preset over the chosen compression, color and lossy values.
 * getRFBEncodings packs base encoding, color subencoding and zlib level into one int with the
 * RFBproto shift constants.
 */
package nn.pp.rc;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides the encoding settings (modes, presets, compression
 * and color depth) for the RFB protocol.
 */


public class RFBEncoding {
	/**
	 * Mode ids; modeAuto makes getRFBEncodings ignore the current compression and color, and
	 * changes the needsTrueColor result.
	 */
	protected final static int modeAuto				= 0;
	protected final static int modeFix				= 1;
	protected final static int modeAdvanced			= 2;
	protected final static int modeDefault			= modeAuto;

	/**
	 * Preset ids, one per row of init_fixEncs and equal to its position there.
	 */
	protected final static int fixVideoHi			= 0;
	protected final static int fixVideo				= 1;
	protected final static int fixLanHi				= 2;
	protected final static int fixLan				= 3;
	protected final static int fixDsl				= 4;
	protected final static int fixUmts				= 5;
	protected final static int fixIsdn				= 6;
	protected final static int fixModem				= 7;
	protected final static int fixGprs				= 8;
	protected final static int fixGsm				= 9;
	protected final static int fixDefault			= fixLanHi;

	/**
	 * Compression ids in init_comps order; comprVideo also sets the video optimization bit in
	 * getRFBEncodings.
	 */
	protected final static int comprVideo			= 0;
	protected final static int comprNone			= 1;
	protected final static int comprLevel1			= 2;
	protected final static int comprLevel2			= 3;
	protected final static int comprLevel3			= 4;
	protected final static int comprLevel4			= 5;
	protected final static int comprLevel5			= 6;
	protected final static int comprLevel6			= 7;
	protected final static int comprLevel7			= 8;
	protected final static int comprLevel8			= 9;
	protected final static int comprLevel9			= 10;
	protected final static int comprDefault			= comprNone;

	/**
	 * Color depth ids in init_colors order; only color16Bit is marked as needing true color.
	 */
	protected final static int color16Bit			= 0;
	protected final static int color8Bit			= 1;
	protected final static int color4Bit			= 2;
	protected final static int color4Grey			= 3;
	protected final static int color3Grey			= 4;
	protected final static int color2Grey			= 5;
	protected final static int color1Grey			= 6;
	protected final static int colorDefault			= color16Bit;

	/**
	 * Picks between the hardware LRLE path and the software path in getRFBEncodings,
	 * needsTrueColor, isColorPossible and setCompression.
	 */
	private boolean supportHw;
	/**
	 * Read only on the hardware LRLE path, to choose the lossy or lossless subencoding of the
	 * current color.
	 */
	private boolean lossy;

	/**
	 * Lookups scan these vectors in insertion order and return the first match.
	 */
	protected Vector modes;
	protected Vector fixEncs;
	protected Vector comps;
	protected Vector colors;

	/**
	 * Only the five-argument constructor sets these; the shorter constructors leave them null, so
	 * they must be set before any method reads them.
	 */
	protected encMode currentMode;
	protected encFix currentFix;
	protected encCompression currentComp;
	protected encColorDepth currentColor;

	/**
	 * Common table entry; name is the display string from T.__ and is what the name-based setters
	 * and lookups match against, while shortname is the configuration key.
	 */
	protected class encodingParam {
		public int id;
		public String shortname;
		public String name; // targeted through java L10N of the jar

		public encodingParam(int id, String name, String shortname) {
			this.id = id;
			this.name = name;
			this.shortname = shortname;
		}
		public String toString() {
			return new String("name="+name+"(short="+shortname+",id="+id+")");
		}

	}

	protected class encMode extends encodingParam {
		public encMode(int id, String name, String shortname) {
			super(id, name, shortname);
		}
	}

	/**
	 * compression and color hold ids that setFixEncoding resolves in comps and colors; lossy is
	 * copied into the outer lossy flag when the preset is applied.
	 */
	protected class encFix extends encodingParam {
		public int compression;
		public int color;
		public boolean useCache;
		public boolean lossy;

		public encFix(int id, String name, String shortname, int compression, int color, boolean lossy) {
			super(id, name, shortname);
			this.compression = compression;
			this.color = color;
			this.lossy = lossy;
		}
	}

	/**
	 * rfbEncoding is the base RFB encoding number and rfbCompressLevel goes into the zlib field;
	 * supportedColors limits the color choice only when hardware support is off.
	 */
	protected class encCompression extends encodingParam {
		public int rfbEncoding;
		public int rfbCompressLevel;
		public int[] supportedColors;

		public boolean useCache;
		public boolean useLRLE;
		public boolean needTrueColor;

		public encCompression(int id, String name, String shortname, int encoding,
				int compLevel, int[] colors, boolean dargoCache, boolean dargoLRLE) {
			super(id, name, shortname);
			this.rfbEncoding = encoding;
			this.rfbCompressLevel = compLevel;
			this.supportedColors = colors;
			this.useCache = dargoCache;
			this.useLRLE = dargoLRLE;
		}
	}

	/**
	 * subformat is used on the software path, and the two LRLE subencodings on the hardware path,
	 * chosen by the lossy flag.
	 */
	protected class encColorDepth extends encodingParam {
		public boolean needTrueColor;

		int subformat;
		int rfbLRLESubencLossy;
		int rfbLRLESubencLossless;

		public encColorDepth(int id, String name, String shortname, int subformat, int rfbLRLESubencLossy, int rfbLRLESubencLossless, boolean truecolor) {
			super(id, name, shortname);
			this.subformat = subformat;
			this.rfbLRLESubencLossy = rfbLRLESubencLossy;
			this.rfbLRLESubencLossless = rfbLRLESubencLossless;
			this.needTrueColor = truecolor;
		}
	}


	protected encMode init_modes[] = {
			new encMode(modeAuto, T.__("Automatic"), "auto"),
			new encMode(modeFix, T.__("Predefined"), "preconf"),
			new encMode(modeAdvanced, T.__("Advanced"), "manual")
	};

	/**
	 * Rows run from video and LAN presets through to GSM, with rising compression and falling
	 * color depth; only UMTS and the slower presets turn lossy on.
	 */
	protected encFix init_fixEncs[] = {
			new encFix(fixVideoHi, T.__("Video Optimized Hicolor"), "videohi", comprVideo, color16Bit, false),
			new encFix(fixVideo, T.__("Video Optimized"), "video", comprVideo, color8Bit, false),
			new encFix(fixLanHi, T.__("LAN Hicolor"), "lanhi", comprNone, color16Bit, false),
			new encFix(fixLan, T.__("LAN"), "lan", comprNone, color8Bit, false),
			new encFix(fixDsl, T.__("DSL"), "dsl", comprLevel2, color8Bit, false),
			new encFix(fixUmts, T.__("UMTS"), "umts", comprLevel4, color8Bit, true),
			new encFix(fixIsdn, T.__("ISDN"), "isdn", comprLevel6, color4Bit, true),
			new encFix(fixModem, T.__("Modem"), "modem", comprLevel7, color2Grey, true),
			new encFix(fixGprs, T.__("GPRS"), "gprs", comprLevel8, color2Grey, true),
			new encFix(fixGsm, T.__("GSM"), "gsm", comprLevel9, color1Grey, true)
	};

	/**
	 * The first element of each list is the fallback color in setCompression; for example,
	 * switching to "0 - none" while 4-bit color is selected falls back to color16Bit.
	 */
	protected int colorDepths16_8[] = { color16Bit, color8Bit };
	protected int colorDepths8421[] = { color8Bit, color4Bit, color4Grey, color2Grey, color1Grey };

	/**
	 * Video uses raw VSC and "none" uses Hextile, both limited to 16 or 8 bit; levels 1 to 9 use
	 * Tight with the matching zlib level, and only levels 6 to 9 turn the Tight cache on.
	 */
	protected encCompression init_comps[] = {
			new encCompression(comprVideo, T.__("Video Optimized"), "video", RFBproto.EncodingRawVSC, 0, colorDepths16_8, false, true),
			new encCompression(comprNone, T.__("0 - none"), "uncompressed", RFBproto.EncodingHextile, 0, colorDepths16_8, false, true),
			new encCompression(comprLevel1, T.__("1 - fastest"), "comp1", RFBproto.EncodingTight, 1, colorDepths8421, false, true),
			new encCompression(comprLevel2, T.__("2"), "comp2", RFBproto.EncodingTight, 2, colorDepths8421, false, true),
			new encCompression(comprLevel3, T.__("3"), "comp3", RFBproto.EncodingTight, 3, colorDepths8421, false, true),
			new encCompression(comprLevel4, T.__("4"), "comp4", RFBproto.EncodingTight, 4, colorDepths8421, false, true),
			new encCompression(comprLevel5, T.__("5"), "comp5", RFBproto.EncodingTight, 5, colorDepths8421, false, true),
			new encCompression(comprLevel6, T.__("6"), "comp6", RFBproto.EncodingTight, 6, colorDepths8421, true, true),
			new encCompression(comprLevel7, T.__("7"), "comp7", RFBproto.EncodingTight, 7, colorDepths8421, true, true),
			new encCompression(comprLevel8, T.__("8"), "comp8", RFBproto.EncodingTight, 8, colorDepths8421, true, true),
			new encCompression(comprLevel9, T.__("9 - best"), "comp9", RFBproto.EncodingTight, 9, colorDepths8421, true, true)
	};

	/**
	 * 16 bit has subformat 0 and is the only entry needing true color.
	 */
	protected encColorDepth init_colors[] = {
			new encColorDepth(color16Bit, T.__("16 Bit Hicolor"), "color_16bpp", 0, RFBproto.LRLESubenc15bitDirectLossy, RFBproto.LRLESubenc15bitDirectLossless, true),
			new encColorDepth(color8Bit, T.__("8 Bit - 256 Colors"), "color_8bpp", RFBproto.Tight8Bit256Colors, RFBproto.LRLESubenc7bitDirectLossy, RFBproto.LRLESubenc7bitDirectLossless, false),
			new encColorDepth(color4Bit, T.__("4 Bit - 16 Colors"), "color_4bpp", RFBproto.Tight4Bit16Colors, RFBproto.LRLESubenc4bitPaletteLossy, RFBproto.LRLESubenc4bitPaletteLossless, false),
			new encColorDepth(color4Grey, T.__("4 Bit - Grayscale"), "grey_4bpp", RFBproto.Tight4BitGrayscale, RFBproto.LRLESubenc4bitGreyLossy, RFBproto.LRLESubenc4bitGreyLossless, false),
			new encColorDepth(color2Grey, T.__("2 Bit - Grayscale"), "grey_2bpp", RFBproto.Tight2BitGrayscale, RFBproto.LRLESubenc2bitGreyLossy, RFBproto.LRLESubenc2bitGreyLossless, false),
			new encColorDepth(color1Grey, T.__("1 Bit - Black/White"), "grey_1bpp", RFBproto.Tight1BitBlackWhite, RFBproto.LRLESubenc1bitGreyLossy, RFBproto.LRLESubenc1bitGreyLossless, false),
	};


	/**
	 * Assumes hardware support.
	 */
	public RFBEncoding() {
		this(true);
	}
	/**
	 * Builds the lookup vectors but leaves every current selection null.
	 */
	public RFBEncoding(boolean supportHw) {
		this.supportHw = supportHw;
		lossy = false;

		initCompressionTypes();
	}
	/**
	 * A null or unknown shortname finds no match, since String.equals(null) is false, and falls
	 * back to that group's default id.
	 */
	public RFBEncoding(boolean supportHw, String selEnc, String fixEnc, String encAdvCR, String encAdvCD) {
		this(supportHw);

		currentMode = lookupModeFromShortname(selEnc);
		if(currentMode == null) {
			currentMode = lookupModeFromID(modeAuto);
		}
		currentFix = lookupFixFromShortname(fixEnc);
		if(currentFix == null) {
			currentFix = lookupFixFromID(fixDefault);
		}
		currentColor = lookupColorFromShortname(encAdvCD);
		if(currentColor == null) {
			currentColor = lookupColorFromID(colorDefault);
		}
		currentComp = lookupCompFromShortname(encAdvCR);
		if(currentComp == null) {
			currentComp = lookupCompFromID(comprDefault);
		}
		// The preset is applied by display name, so it overrides the encAdvCR and encAdvCD choices
		// and sets lossy from the preset.
		if(currentMode.id == modeFix) {
			setFixEncoding(currentFix.name); // note that this will reset the use of lossy
		}
	}

	/**
	 * Replaces the vectors on every call, so repeated calls reset the tables to the init arrays.
	 */
	protected void initCompressionTypes() {
		modes = new Vector(init_modes.length);
		fixEncs = new Vector(init_fixEncs.length);
		comps = new Vector(init_comps.length);
		colors = new Vector(init_colors.length);
		for (int i = 0; i < init_modes.length; i++)
			modes.addElement(init_modes[i]);
		for (int i = 0; i < init_fixEncs.length; i++)
			fixEncs.addElement(init_fixEncs[i]);
		for (int i = 0; i < init_comps.length; i++)
			comps.addElement(init_comps[i]);
		for (int i = 0; i < init_colors.length; i++)
			colors.addElement(init_colors[i]);
	}

	/**
	 * Returns null when no entry has the id; callers cast the result to the entry type held by the
	 * vector.
	 */
	protected encodingParam lookupParamFromID(int id, Vector v) {
		Enumeration el = v.elements();
		encodingParam entry;
		while (el.hasMoreElements()) {
			entry = (encodingParam) el.nextElement();
			if ( entry.id == id ) {
				return entry;
			}
		}
		return null;
	}
	/**
	 * Matches the localized display name exactly, so callers must pass the same string the name
	 * getters return.
	 */
	protected encodingParam lookupParamFromName(String name, Vector v) {
		Enumeration el = v.elements();
		encodingParam entry;
		while (el.hasMoreElements()) {
			entry = (encodingParam) el.nextElement();
			if ( entry.name.equals(name) ) {
				return entry;
			}
		}
		return null;
	}
	/**
	 * A shortname that is null or unknown returns null rather than throwing.
	 */
	protected encodingParam lookupParamFromShortname(String shortname, Vector v) {
		Enumeration el = v.elements();
		encodingParam entry;
		while (el.hasMoreElements()) {
			entry = (encodingParam) el.nextElement();
			if ( entry.shortname.equals(shortname) ) {
				return entry;
			}
		}
		return null;
	}

	protected encMode lookupModeFromID(int id) {
		return (encMode)lookupParamFromID(id, modes);
	}
	protected encFix lookupFixFromID(int id) {
		return (encFix)lookupParamFromID(id, fixEncs);
	}
	protected encCompression lookupCompFromID(int id) {
		return (encCompression)lookupParamFromID(id, comps);
	}
	protected encColorDepth lookupColorFromID(int id) {
		return (encColorDepth)lookupParamFromID(id, colors);
	}

	protected encMode lookupModeFromName(String name) {
		return (encMode)lookupParamFromName(name, modes);
	}
	protected encFix lookupFixFromName(String name) {
		return (encFix)lookupParamFromName(name, fixEncs);
	}
	protected encCompression lookupCompFromName(String name) {
		return (encCompression)lookupParamFromName(name, comps);
	}
	protected encColorDepth lookupColorFromName(String name) {
		return (encColorDepth)lookupParamFromName(name, colors);
	}

	protected encMode lookupModeFromShortname(String shortname) {
		return (encMode)lookupParamFromShortname(shortname, modes);
	}
	protected encFix lookupFixFromShortname(String shortname) {
		return (encFix)lookupParamFromShortname(shortname, fixEncs);
	}
	protected encCompression lookupCompFromShortname(String shortname) {
		return (encCompression)lookupParamFromShortname(shortname, comps);
	}
	protected encColorDepth lookupColorFromShortname(String shortname) {
		return (encColorDepth)lookupParamFromShortname(shortname, colors);
	}


	public String toString() {
		return new String("RFBEncoding mode=" + currentMode
			+ ", fix=" + currentFix
			+ ", compression=" + currentComp
			+ ", color=" + currentColor
			+ ", lossy=" + lossy
		);
	}

	/**
	 * returns the needed rfbEncodings. sequence is 0=newEncoding(s); 1=cacheEncoding
	 * @param honorAuto		Determine if to honor auto mode (otherwise treat as preconfigured mode)
	 * @return 		int[] of encodings
	 */
	public int[] getRFBEncodings(boolean honorAuto) {
		// Fixed length 4, but at most two slots are filled; unused trailing slots stay 0.
		int encodings[] = new int[4];
		int e = 0;
		// Auto mode always asks for level 5 with 8-bit color, whatever is selected; slot 0 gets
		// the hardware or software auto marker and slot 1 the packed encoding.
		if(honorAuto && (currentMode.id == modeAuto)) {
			encCompression autoComp = lookupCompFromID(comprLevel5);
			encColorDepth autoColor = lookupColorFromID(color8Bit);

			int compound;
			if(supportHw) {
				compound = RFBproto.EncodingLRLEHard;
				// Packing is base | (subencoding << EncodingParamSubencShift) | (level <<
				// EncodingParamZLIBShift); here level is 5 and the subencoding is the 8-bit
				// lossless LRLE value.
				compound |= autoColor.rfbLRLESubencLossless << RFBproto.EncodingParamSubencShift;
				compound |= autoComp.rfbCompressLevel << RFBproto.EncodingParamZLIBShift;

				encodings[e++] = RFBproto.EncodingAutomaticHW;
			} else {
				compound = autoComp.rfbEncoding;
				compound |= autoColor.subformat << RFBproto.EncodingParamSubencShift;
				compound |= autoComp.rfbCompressLevel << RFBproto.EncodingParamZLIBShift;

				encodings[e++] = RFBproto.EncodingAutomaticSW;
			}
			encodings[e++] = compound;
		} else {
			// Every compression entry allows LRLE, so with hardware support this branch is always
			// taken and the Tight cache slot is never added.
			if(supportHw && currentComp.useLRLE) {
				int compound = RFBproto.EncodingLRLEHard;

				// add color
				if(lossy) {
					compound |= currentColor.rfbLRLESubencLossy << RFBproto.EncodingParamSubencShift;
				} else {
					compound |= currentColor.rfbLRLESubencLossless << RFBproto.EncodingParamSubencShift;
				}
				// add compression
				compound |= currentComp.rfbCompressLevel << RFBproto.EncodingParamZLIBShift;

				if(currentComp.id == comprVideo) {
					compound |= RFBproto.EncodingParamVideoOptMask;
				}
				encodings[e++] = compound;
			} else {
				int compound = currentComp.rfbEncoding;

				// add color
				compound |= currentColor.subformat << RFBproto.EncodingParamSubencShift;
				// add compression
				compound |= currentComp.rfbCompressLevel << RFBproto.EncodingParamZLIBShift;

				if(currentComp.id == comprVideo) {
					compound |= RFBproto.EncodingParamVideoOptMask;
				}
				encodings[e++] = compound;
				// The Tight cache request follows the packed encoding in slot 1, only on the
				// software path and only for levels 6 to 9.
				if(currentComp.useCache) {
					encodings[e++] = RFBproto.EncodingUseTightCache;
				}
			}
		}
		return encodings;
	}
	/**
	 * Reports the table flag of the current compression, whatever the mode or hardware support.
	 */
	public boolean isTightCacheUsed() {
		return currentComp.useCache;
	}

	public boolean isModeAuto() {
		return currentMode.id == modeAuto;
	}

	/**
	 * With hardware support, true color is needed for LRLE or auto mode; without it, auto mode
	 * needs none, and otherwise only the 16-bit color does.
	 */
	public boolean needsTrueColor() {
		if(supportHw) {
			if(currentComp.useLRLE || (currentMode.id == modeAuto)) {
				return true;
			}
		} else {
			if(currentMode.id != modeAuto) {
				return currentColor.needTrueColor;
			}
		}
		return false;
	}

	/**
	 * Names come in table order, matching what setMode accepts.
	 */
	public String[] getModeNames() {
		String names[] = new String[modes.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((encMode) modes.elementAt(i)).name;
		}
		return names;
	}
	public String getCurrentModeName() {
		return currentMode.name;
	}
	/**
	 * Returns false for an unknown name or the current mode; switching to preset mode here does
	 * not apply the current preset.
	 */
	public boolean setMode(String name) {
		encMode mode = lookupModeFromName(name);
		if(mode == null || currentMode == mode) {
			return false;
		}
		currentMode = mode;
		return true;
	}

	/**
	 * Names come in table order and are the strings setFixEncoding expects.
	 */
	public String[] getFixNames() {
		String names[] = new String[fixEncs.size()];
		int i = 0;
		Enumeration el = fixEncs.elements();
		while (el.hasMoreElements()) {
			encFix entry = (encFix) el.nextElement();
			names[i++] = entry.name;
		}
		return names;
	}
	/**
	 * Names come in table order and are the strings setCompression expects.
	 */
	public String[] getCompressionNames() {
		String names[] = new String[comps.size()];
		int i = 0;
		Enumeration el = comps.elements();
		while (el.hasMoreElements()) {
			encCompression entry = (encCompression) el.nextElement();
			names[i++] = entry.name;
		}
		return names;
	}
	/**
	 * Names come in table order and are the strings setColorDepth and isColorPossible expect.
	 */
	public String[] getColorNames() {
		String names[] = new String[colors.size()];
		int i = 0;
		Enumeration el = colors.elements();
		while (el.hasMoreElements()) {
			encColorDepth entry = (encColorDepth) el.nextElement();
			names[i++] = entry.name;
		}
		return names;
	}
	public String getCurrentFixName() {
		return currentFix.name;
	}
	public String getCurrentCompName() {
		return currentComp.name;
	}
	public String getCurrentColorName() {
		return currentColor.name;
	}

	/**
	 * With hardware support any name is accepted, even an unknown one; otherwise the color must be
	 * listed in the current compression's supportedColors, so "4 Bit - 16 Colors" is rejected
	 * while "0 - none" is selected.
	 */
	public boolean isColorPossible(String name) {
		if(supportHw) {
			return true;
		} else {
			encColorDepth color = lookupColorFromName(name);
			if(color == null) {
				return false;
			}
			for(int i=0;i<currentComp.supportedColors.length;i++) {
				if(currentComp.supportedColors[i] == color.id) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isHwSupported() {
		return supportHw;
	}

	public boolean isLossy() {
		return lossy;
	}

	/**
	 * currentFix is replaced before the comparison, so false can also mean only the preset changed
	 * while compression, color and lossy were already equal; currentMode is left as it is.
	 */
	public boolean setFixEncoding(String name) {
		encFix fix = lookupFixFromName(name);
		if(fix == null) {
			return false;
		}
		currentFix = fix;

		encCompression comp = lookupCompFromID(fix.compression);
		encColorDepth color = lookupColorFromID(fix.color);

		if(comp == null || color == null || (currentComp == comp && currentColor == color && fix.lossy == lossy)) {
			return false;
		}

		currentComp = comp;
		currentColor = color;

		lossy = fix.lossy;
		return true;
	}

	/**
	 * Returns false for an unknown or unchanged compression.
	 */
	public boolean setCompression(String name) {
		encCompression comp = lookupCompFromName(name);
		if(comp == null || currentComp == comp) {
			return false;
		}

		currentComp = comp;
		// Without hardware support the current color must stay valid for the new compression; if
		// it is not listed, the first supported color is taken.
		if(!supportHw) {
			boolean found = false;
			for(int i=0;i<currentComp.supportedColors.length;i++) {
				if(currentComp.supportedColors[i] == currentColor.id) {
					found = true;
				}
			}
			// need to pick new color now.
			if(!found) {
				currentColor = lookupColorFromID(currentComp.supportedColors[0]);
			}
		}
		return true;
	}

	/**
	 * Does not check supportedColors, so callers use isColorPossible first when hardware support
	 * is off.
	 */
	public boolean setColorDepth(String name) {
		encColorDepth color = lookupColorFromName(name);
		if(color == null || (currentColor == color)) {
			return false;
		}
		currentColor = color;
		return true;
	}

	/**
	 * Returns true only when the flag actually changes.
	 */
	public boolean setLossyState(boolean lossy) {
		if(this.lossy == lossy) {
			return false;
		}
		this.lossy = lossy;
		return true;
	}
}
