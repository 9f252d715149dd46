package nn.pp.rcsoftkbd;

/** the Norwegian keyboard: the Swedish one with ø æ, | and \ on their own keys */
public class KbdMapping_no extends KbdMapping_sv {
	public KbdMapping_no() {
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = labelsFor(57);
		put(plain, 0, "|");
		put(plain, 12, "\\");
		put(plain, 38, "ø æ");
		put(shift, 0, "§");
		put(shift, 38, "Ø Æ");
		// Clears the Swedish AltGr label so the key shows its plain one.
		altgr[11] = null;
		put(altgr, 12, "´");
	}
}
