package nn.pp.rcsoftkbd;

/** the Hebrew keyboard: Hebrew letters plain, the Latin capitals with Shift */
public class KbdMapping_iw extends KbdMapping {
	public KbdMapping_iw() {
		// Shift keeps the base's US labels, which show the Latin capitals.
		String[] plain = labelsFor(-1), shift = labelsFor(41);
		put(plain, 0, ";");
		put(plain, 15, "/ ' ק ר א ט ו ן ם פ");
		put(plain, 29, "ש ד ג כ ע י ח ל ך ף ,");
		put(plain, 43, "ז ס ב ה נ מ צ ת ץ .");
	}
}
