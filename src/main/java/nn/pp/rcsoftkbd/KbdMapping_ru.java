/*
 * Replaces the base letter keys 15 to 52 with Cyrillic for no modifier and Shift (41); keys not
 * named keep the US labels, and no AltGr set is added.
 */
package nn.pp.rcsoftkbd;

/** the Russian keyboard: Cyrillic letters (ЙЦУКЕН) */
public class KbdMapping_ru extends KbdMapping {
	public KbdMapping_ru() {
		String[] plain = labelsFor(-1), shift = labelsFor(41);
		put(plain, 0, "ё");
		put(plain, 15, "й ц у к е н г ш щ з х ъ");
		put(plain, 29, "ф ы в а п р о л д ж э");
		put(plain, 43, "я ч с м и т ь б ю .");
		put(shift, 0, "Ё ! \" № ; % : ?");
		put(shift, 15, "Й Ц У К Е Н Г Ш Щ З Х Ъ");
		put(shift, 29, "Ф Ы В А П Р О Л Д Ж Э /");
		put(shift, 43, "Я Ч С М И Т Ь Б Ю ,");
	}
}
