/*
 * Adds German layout mappings on top of the US key-code table that the superclass constructor
 * registers first, so these pairs replace the US ones for the same keys; key code 89, for example,
 * now gives 43 instead of 20. The key-code table depends on whether the java.vendor property
 * starts with Microsoft, while the character table is registered either way and is consulted
 * before any key code.
 */
package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_de  extends KeyTranslator {

		public KeyTranslator_de() {
			String jv = System.getProperty("java.vendor");
			if (jv.startsWith("Microsoft"))
			    addKeyTranslation(codetable_ms);
			else
			    addKeyTranslation(codetable);
			addCharTranslation(chartable);
		}
						
		public Locale getLocale() {
		    return new Locale("de","DE");
		}
		
	private static int [][]chartable = {{'?',11},{'\\',11},{'_',52},{'<',42},{'>',42},{'|',42},{'~',26},
		{'#',40},{'\'',40},{246,38},{214,38},{228,39},{196,39},{252,25},{220,25},
		{223,11}, {180,12}, {'`',12}};
	
	private static int [][]codetable =
					 {
						 {89,43},{90,20}, {'-',52},
						 {520,40}, // number sign
						 {65406, 57},  //right alt
						 {130, 0},  //dead circumflex
						 {514, 0}, //circumflex
						 {129, 12}, //dead acute
						 {153, 42}, //<
						 {'\\', 0},
						 {93, 12},
						 {'=', 26},
						 {'/', 40},
						 {521, 26},//plus
						 {21,57},
						 {187, 12}
					 },
					codetable_ms = //microsoft java virtual key codes
					{
						{89,43},{90,20}, {'-',52},
						{520, 40}, {220, 0}, {219, 11}, {221, 12}, {187, 26}, {191, 40}, {226, 42}, {189, 52}, 
						{186,25}
					};
}
