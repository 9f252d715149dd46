package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_de_CH  extends KeyTranslator {

		public KeyTranslator_de_CH() {
			// Only the Y and Z swap is changed by key code; every other difference comes from
			// typed characters.
			addKeyTranslation(codetable);
			addCharTranslation(chartable);
		}
						
		public Locale getLocale() {
		    return new Locale("de", "CH");
		}
						
	/**
	 * Duplicate characters keep the last target, so among repeated 0xfffd rows only the final one,
	 * 40, takes effect.
	 */
	private static int [][]chartable = 
			{ {0xfffd,0}, {0xfffd,0}, {'\'',11}, {'?',11}, {0xfffd,11}, {'^',12}, {'`',12},{'~',12}, 
			{232,25}, {252,25}, {'[',25},
			{0xfffd,26}, {'!',26}, {']',26},
			{233,38}, {246,38}, {224,39}, {228,39}, {'{',39},
			{'$',40},{0xfffd,40},{'}',40},
			{'<',42}, {'>',42}, {'\\',42},
			{'-',52},{'_',52}
			};
	
	private static int [][]codetable =
					 {
						 {89,43},{90,20},  //y,z
					 };
}
