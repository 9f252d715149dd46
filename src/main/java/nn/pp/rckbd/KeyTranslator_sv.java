/*
 * Overlays Swedish mappings on the US tables; key codes 222 and '-' move to 40 and 52, replacing
 * the US targets 39 and 11. Among the repeated 0xfffd characters the last pair, 26, wins.
 */
package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_sv  extends KeyTranslator {

	public KeyTranslator_sv() {
		addKeyTranslation(codetable);
		addCharTranslation(chartable);
	}


	public Locale getLocale() {
	    return new Locale("sv","SE");
	}

	private static int [][]chartable = 

		{ {0xfffd,0}, {0xfffd,0}, {0xfffd,12}, {'`',12}, 

		{'å',25}, {'Å', 25},
		{0xfffd,26}, {'^',26}, {'~',26},
		{'ö',38}, {'Ö',38}, {'ä',39}, {'Ä',39},
		{'>',42}, {'<',42}, {'|',42}
		};

		private static int [][]codetable =
		{
			{521,11},{222,40}, {'-',52}
		}; 
}
