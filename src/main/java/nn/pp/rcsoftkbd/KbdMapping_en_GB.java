package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyDef;

/** the United Kingdom keyboard: # and ~ beside Enter, " on 2, £ on 3, @ on the quote key */
public class KbdMapping_en_GB extends KbdMapping {
	public KbdMapping_en_GB() {
		String[] plain = (String[]) labels.get(KeyDef.SHORTNOP), shift = (String[]) labels.get(new Short((short) 41)),
				altgr = new String[130];
		put(plain, 40, "#");
		put(shift, 0, "¬ ! \" £");
		put(shift, 39, "@ ~");
		put(altgr, 0, "¦");
		put(altgr, 4, "€");
		labels.put(new Short((short) 57), altgr);
	}
}
