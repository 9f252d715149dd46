package nn.pp.rcsoftkbd;

/** the United Kingdom keyboard: # and ~ beside Enter, " on 2, £ on 3, @ on the quote key */
public class KbdMapping_en_GB extends KbdMapping {
	public KbdMapping_en_GB() {
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = labelsFor(57);
		// Key 40 carries the US backslash.
		put(plain, 40, "#");
		put(shift, 0, "¬ ! \" £");
		put(shift, 39, "@ ~");
		put(altgr, 0, "¦");
		put(altgr, 4, "€");
	}
}
