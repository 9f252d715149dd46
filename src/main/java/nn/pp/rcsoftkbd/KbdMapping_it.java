/*
 * Overlays Italian labels on the base mapping for no modifier, Shift (41) and AltGr (57), starting
 * at the given key numbers.
 */
package nn.pp.rcsoftkbd;

/** the Italian keyboard: QWERTY with è ò à ù ì */
public class KbdMapping_it extends KbdMapping {
	public KbdMapping_it() {
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = labelsFor(57);
		put(plain, 0, "\\");
		put(plain, 11, "' ì");
		put(plain, 25, "è +");
		// Keys 38 to 40 hold ; ' \ in the base and become ò à ù.
		put(plain, 38, "ò à ù");
		put(plain, 42, "<");
		put(plain, 52, "-");
		put(shift, 0, "| ! \" £ $ % & / ( ) = ? ^");
		put(shift, 25, "é *");
		put(shift, 38, "ç ° §");
		put(shift, 42, ">");
		put(shift, 50, "; : _");
		put(altgr, 17, "€");
		put(altgr, 25, "[ ]");
		put(altgr, 38, "@ #");
	}
}
