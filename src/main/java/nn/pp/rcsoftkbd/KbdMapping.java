package nn.pp.rcsoftkbd;

import java.util.Hashtable;
import java.util.StringTokenizer;

import nn.pp.rckbd.KeyDef;

/**
 * The soft keyboard's key labels per modifier. The base mapping has the US labels and their shift
 * labels; KbdFactory hands it out for every layout and locale that has no mapping of its own.
 */
public class KbdMapping {
	/** modifier key number (KeyDef.SHORTNOP for none) -> labels indexed by key number */
	protected Hashtable labels = new Hashtable();

	public KbdMapping() {
		// Shift is filled under key 41 and the same array is then registered under 53. Subclasses
		// that change labelsFor(41) therefore change both shift keys.
		String[] plain = labelsFor(-1), shift = labelsFor(41);
		// Tokens go to consecutive key numbers from 0: "Caps" lands on 28 and "a" on 29. A label
		// cannot hold a space, and skipping a key needs a separate put.
		put(plain, 0, "` 1 2 3 4 5 6 7 8 9 0 - = Bksp Tab q w e r t y u i o p [ ] Enter Caps a s d f g h j k l ; ' \\ Shift"
				+ " \\ z x c v b n m , . / Shift Ctrl Alt Space AltGr Ctrl Esc F1 F2 F3 F4 F5 F6 F7 F8 F9 F10 F11 F12"
				+ " Print Scroll Pause Ins Home PgUp Del End PgDn Up Left Down Right Num 7 8 9 + / 4 5 6 * 1 2 3 Enter - 0 .");
		put(plain, 105, "Win Menu");
		put(plain, 108, "NoConv Conv Kana");
		// Keys 108 to 114 only appear in the pc109 rows.
		put(plain, 112, "\u00a5");
		put(plain, 114, "\\");
		put(shift, 0, "~ ! @ # $ % ^ & * ( ) _ +");
		put(shift, 15, "Q W E R T Y U I O P { }");
		put(shift, 29, "A S D F G H J K L : \" |");
		put(shift, 42, "| Z X C V B N M < > ?");
		put(shift, 112, "|");
		put(shift, 114, "_");
		// The same array object, not a copy.
		labels.put(new Short((short) 53), shift);
	}

	/** the labels for the modifier's key number (-1: none), a new empty set where it had none */
	protected String[] labelsFor(int modifier) {
		// Hashtable compares keys with equals, so a new Short finds an existing entry.
		Short m = modifier < 0 ? KeyDef.SHORTNOP : new Short((short) modifier);
		if (!labels.containsKey(m))
			labels.put(m, new String[130]);
		return (String[]) labels.get(m);
	}

	/** sets the labels of consecutive key numbers from first on */
	protected static void put(String[] to, int first, String spaceSeparated) {
		StringTokenizer st = new StringTokenizer(spaceSeparated, " ");
		while (st.hasMoreTokens())
			to[first++] = st.nextToken();
	}

	public boolean hasMapping(Short modifier) {
		return labels.containsKey(modifier);
	}

	/** @return the label of the key with the modifier active, or null */
	public String getKeyString(Short key, Short modifier) {
		String[] l = (String[]) labels.get(modifier);
		int k = key.intValue();
		// null for a modifier without labels, a key out of range or a key with no label.
		// SoftKbdImpl then shows the plain label.
		return l == null || k < 0 || k >= l.length ? null : l[k];
	}
}
