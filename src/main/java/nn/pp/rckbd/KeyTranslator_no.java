package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_no  extends KeyTranslator {

		public KeyTranslator_no() {
			// The 222 and '-' entries override the US mappings for those key codes; 521 is added.
			addKeyTranslation(codetable);
			addCharTranslation(chartable);
		}
						
		public Locale getLocale() {
		    return new Locale("no","NO");
		}
						
	/**
	 * For 0xfffd only the last row counts, so it maps to 26.
	 */
	private static int [][]chartable = 
			{ {0xfffd,0}, {'|',0}, {'\\',12}, {0xfffd,12}, {'`',12}, 
		
			{'å',25}, {'Å', 25},
			{0xfffd,26}, {'^',26}, {'~',26},
			{'ø',38}, {'Ø',38}, {'æ',39}, {'Æ',39},
			{'>',42}, {'<',42}
			};
	
	private static int [][]codetable =
					 {
						 {521,11},{222,40}, {'-',52}
					 }; 
}
