/*
 * Overlays Swedish labels on the base mapping for no modifier, Shift (41) and AltGr (57); the
 * Danish, Norwegian and Finnish mappings start from these.
 */
package nn.pp.rcsoftkbd;

/** the Swedish keyboard: QWERTY with å ö ä */
public class KbdMapping_sv extends KbdMapping {
	public KbdMapping_sv() {
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = labelsFor(57);
		put(plain, 0, "§");
		put(plain, 11, "+ ´");
		put(plain, 25, "å ¨");
		put(plain, 38, "ö ä '");
		put(plain, 42, "<");
		put(plain, 52, "-");
		put(shift, 0, "½ ! \" # ¤ % & / ( ) = ? `");
		put(shift, 25, "Å ^");
		put(shift, 38, "Ö Ä *");
		put(shift, 42, ">");
		put(shift, 50, "; : _");
		// AltGr on keys 2 to 5 (digits 2 to 5) gives @ £ $ €.
		put(altgr, 2, "@ £ $ €");
		put(altgr, 7, "{ [ ] } \\");
		put(altgr, 17, "€");
		put(altgr, 26, "~");
		put(altgr, 42, "|");
		put(altgr, 49, "µ");
	}
}
