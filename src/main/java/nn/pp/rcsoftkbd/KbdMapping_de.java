/*
 * Overlays German labels on the base mapping for no modifier, Shift (41) and AltGr (57); each put
 * fills consecutive key numbers from its start.
 */
package nn.pp.rcsoftkbd;

/** the German keyboard: QWERTZ with ü ö ä ß */
public class KbdMapping_de extends KbdMapping {
	public KbdMapping_de() {
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = labelsFor(57);
		put(plain, 0, "^");
		put(plain, 11, "ß ´");
		// Key 20 holds y in the base labels, and z on 43 below completes QWERTZ.
		put(plain, 20, "z");
		put(plain, 25, "ü +");
		put(plain, 38, "ö ä #");
		put(plain, 42, "< y");
		put(plain, 52, "-");
		put(shift, 0, "° ! \" § $ % & / ( ) = ? `");
		put(shift, 20, "Z");
		put(shift, 25, "Ü *");
		put(shift, 38, "Ö Ä '");
		put(shift, 42, "> Y");
		put(shift, 50, "; : _");
		put(altgr, 2, "² ³");
		put(altgr, 7, "{ [ ] } \\");
		put(altgr, 15, "@");
		put(altgr, 17, "€");
		put(altgr, 26, "~");
		put(altgr, 42, "|");
		put(altgr, 49, "µ");
	}
}
