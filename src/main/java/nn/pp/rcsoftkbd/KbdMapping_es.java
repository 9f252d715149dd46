/*
 * Overlays Spanish labels on the base mapping for no modifier, Shift (41) and AltGr (57), key
 * numbers counted as in the base row string.
 */
package nn.pp.rcsoftkbd;

/** the Spanish keyboard: QWERTY with ñ ç and the inverted signs */
public class KbdMapping_es extends KbdMapping {
	public KbdMapping_es() {
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = labelsFor(57);
		put(plain, 0, "º");
		put(plain, 11, "' ¡");
		put(plain, 25, "` +");
		// Keys 38 to 40 hold ; ' \ in the base, so ñ takes the semicolon key.
		put(plain, 38, "ñ ´ ç");
		put(plain, 42, "<");
		put(plain, 52, "-");
		put(shift, 0, "ª ! \" · $ % & / ( ) = ? ¿");
		put(shift, 25, "^ *");
		put(shift, 38, "Ñ ¨ Ç");
		put(shift, 42, ">");
		put(shift, 50, "; : _");
		put(altgr, 0, "\\ | @ # ~");
		put(altgr, 6, "¬");
		put(altgr, 17, "€");
		put(altgr, 25, "[ ]");
		put(altgr, 39, "{ }");
	}
}
