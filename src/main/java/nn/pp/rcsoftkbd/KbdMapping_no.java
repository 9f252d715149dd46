package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyDef;

/** the Norwegian keyboard: the Swedish one with ø æ, | and \ on their own keys */
public class KbdMapping_no extends KbdMapping_sv {
	public KbdMapping_no() {
		String[] plain = (String[]) labels.get(KeyDef.SHORTNOP), shift = (String[]) labels.get(new Short((short) 41)),
				altgr = (String[]) labels.get(new Short((short) 57));
		put(plain, 0, "|");
		put(plain, 12, "\\");
		put(plain, 38, "ø æ");
		put(shift, 0, "§");
		put(shift, 38, "Ø Æ");
		altgr[11] = null;
		put(altgr, 12, "´");
	}
}
