package nn.pp.rcsoftkbd;

/** the Belgian keyboard: AZERTY with its own signs and AltGr labels */
public class KbdMapping_fr_BE extends KbdMapping_fr {
	public KbdMapping_fr_BE() {
		// The French plain and shift labels are inherited and only changed where listed.
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = new String[130];
		put(plain, 6, "§");
		put(plain, 8, "!");
		put(plain, 12, "-");
		put(plain, 40, "µ");
		put(plain, 52, "=");
		put(shift, 0, "³");
		put(shift, 12, "_");
		put(shift, 26, "*");
		put(shift, 40, "£");
		put(shift, 52, "+");
		put(altgr, 1, "| @ #");
		put(altgr, 6, "^");
		put(altgr, 9, "{ }");
		put(altgr, 17, "€");
		put(altgr, 25, "[ ]");
		put(altgr, 39, "´ `");
		put(altgr, 42, "\\");
		put(altgr, 52, "~");
		labels.put(new Short((short) 57), altgr); // its own AltGr labels, none of its parent's
	}
}
