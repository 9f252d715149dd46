package nn.pp.rcsoftkbd;

/** the Japanese keyboard (pc109): its signs beside the letters and the shifted digits */
public class KbdMapping_ja extends KbdMapping {
	public KbdMapping_ja() {
		String[] plain = labelsFor(-1), shift = labelsFor(41);
		put(plain, 0, "Hankaku");
		put(plain, 12, "^");
		put(plain, 25, "@ [");
		put(plain, 39, ": ]");
		// A null shifted label makes the key show its plain label.
		shift[0] = null;
		put(shift, 2, "\"");
		put(shift, 6, "& ' ( )");
		shift[10] = null;
		put(shift, 11, "= ~");
		put(shift, 25, "` {");
		put(shift, 38, "+ * }");
	}
}
