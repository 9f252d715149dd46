/*
 * Overlays Portuguese labels on the base mapping for no modifier, Shift (41) and AltGr (57), key
 * numbers as in the base.
 */
package nn.pp.rcsoftkbd;

/** the Portuguese keyboard: QWERTY with ç º and the guillemets */
public class KbdMapping_pt extends KbdMapping {
	public KbdMapping_pt() {
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = labelsFor(57);
		put(plain, 0, "\\");
		put(plain, 11, "' «");
		put(plain, 25, "+ ´");
		// Keys 38 to 40 (; ' \ in the base) get ç º ~, with Ç ª ^ under Shift.
		put(plain, 38, "ç º ~");
		put(plain, 42, "<");
		put(plain, 52, "-");
		put(shift, 0, "| ! \" # $ % & / ( ) = ? »");
		put(shift, 25, "* `");
		put(shift, 38, "Ç ª ^");
		put(shift, 42, ">");
		put(shift, 50, "; : _");
		put(altgr, 2, "@ £ §");
		put(altgr, 7, "{ [ ] }");
		put(altgr, 17, "€");
		put(altgr, 25, "¨");
	}
}
