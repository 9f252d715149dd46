/*
 * Adds only character mappings for the UK layout, so key codes still resolve through the US table.
 * Of the repeated 0xfffd rows only the last, target 4, takes effect.
 */
package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_en_GB  extends KeyTranslator {

		public KeyTranslator_en_GB() {
			addCharTranslation(chartable);
		}
						
		public Locale getLocale() {
		    return new Locale("en","GB");
		}
		
	private static int [][]chartable = 
		{ {'`',0},{0xfffd,0}, {0xfffd,0},
		{'!',1}, {'"',2},  {0xfffd,3}, {'$',4}, {0xfffd,4}, {'%',5},  {'^',6}, {'&',7},
			{'(',9}, {')',10}, {'_',11},{'[',25}, {'{',25},
			 { '\'',39}, { '@',39}, { '#',40},  {'~',40}, {'\\', 42},
			{'|',42}};
}
