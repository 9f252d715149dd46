package nn.pp.rcsoftkbd;

/** the Swiss German keyboard: the German letters, its own signs and AltGr labels */
public class KbdMapping_de_CH extends KbdMapping_de {
	public KbdMapping_de_CH() {
		// The German plain and shift labels are kept unless overwritten here, for example z on key
		// 20.
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = new String[130];
		put(plain, 0, "§");
		put(plain, 11, "' ^");
		put(plain, 26, "¨");
		put(plain, 40, "$");
		put(shift, 1, "+ \" * ç");
		put(shift, 25, "è !");
		put(shift, 38, "é à £");
		put(altgr, 1, "¦ @ #");
		put(altgr, 6, "¬ | ¢");
		put(altgr, 11, "´ ~");
		put(altgr, 17, "€");
		put(altgr, 25, "[ ]");
		put(altgr, 39, "{ }");
		put(altgr, 42, "\\");
		labels.put(new Short((short) 57), altgr); // its own AltGr labels, none of its parent's
	}
}
