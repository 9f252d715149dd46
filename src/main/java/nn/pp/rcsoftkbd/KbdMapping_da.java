package nn.pp.rcsoftkbd;

/** the Danish keyboard: the Swedish one with æ ø */
public class KbdMapping_da extends KbdMapping_sv {
	public KbdMapping_da() {
		// The Swedish constructor has already run, so these calls return its arrays.
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = labelsFor(57);
		put(plain, 0, "½");
		put(plain, 38, "æ ø");
		put(shift, 0, "§");
		put(shift, 38, "Æ Ø");
		// Without its AltGr label, the key shows its plain label.
		altgr[11] = null;
		put(altgr, 12, "|");
		put(altgr, 42, "\\");
	}
}
