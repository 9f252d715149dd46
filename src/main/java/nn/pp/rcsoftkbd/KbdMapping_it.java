package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyDef;

/** the Italian keyboard: QWERTY with è ò à ù ì */
public class KbdMapping_it extends KbdMapping {
	public KbdMapping_it() {
		String[] plain = (String[]) labels.get(KeyDef.SHORTNOP), shift = (String[]) labels.get(new Short((short) 41)),
				altgr = new String[130];
		put(plain, 0, "\\");
		put(plain, 11, "' ì");
		put(plain, 25, "è +");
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
		labels.put(new Short((short) 57), altgr);
	}
}
