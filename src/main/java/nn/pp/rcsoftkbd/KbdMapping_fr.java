/*
 * Overlays French AZERTY labels on the base mapping for no modifier, Shift (41) and AltGr (57);
 * plain digits become signs.
 */
package nn.pp.rcsoftkbd;

/** the French keyboard: AZERTY, the digits shifted */
public class KbdMapping_fr extends KbdMapping {
	public KbdMapping_fr() {
		String[] plain = labelsFor(-1), shift = labelsFor(41), altgr = labelsFor(57);
		put(plain, 0, "² & é \" ' ( - è _ ç à ) =");
		// Keys 15 and 16 hold q and w in the base; with q on 29 and w on 43 this gives AZERTY.
		put(plain, 15, "a z");
		put(plain, 25, "^ $");
		put(plain, 29, "q");
		put(plain, 38, "m ù *");
		put(plain, 42, "< w");
		put(plain, 49, ", ; : !");
		// Key 0 gets no Shift label, so SoftKbdImpl.changeModifier shows its plain ² instead.
		shift[0] = null;
		put(shift, 1, "1 2 3 4 5 6 7 8 9 0 ° +");
		put(shift, 15, "A Z");
		put(shift, 25, "¨ £");
		put(shift, 29, "Q");
		put(shift, 38, "M % µ");
		put(shift, 42, "> W");
		put(shift, 49, "? . / §");
		put(altgr, 2, "~ # { [ | ` \\ ^ @ ] }");
		put(altgr, 17, "€");
		put(altgr, 26, "¤");
	}
}
