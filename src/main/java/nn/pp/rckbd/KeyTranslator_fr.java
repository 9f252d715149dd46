/*
 * Overlays French mappings on the US tables: key codes Q, W, A, Z and M get new targets, and
 * characters, checked first, use the last pair when repeated, so '^' gives 25 rather than 9 and
 * 0xfffd gives 52.
 */
package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_fr  extends KeyTranslator {

		public KeyTranslator_fr() {
			addKeyTranslation(codetable);
			addCharTranslation(chartable);
		}
						
		public Locale getLocale() {
		    return new Locale("fr","Fr");
		}
		
	private static int [][]chartable = 
			{{0xfffd,0},{'~',2},{'#',3},{'{',4},{'[',5},{'|',6},{'-',6},
					{'`',7},{'_',8},{'\\',8},{'^',9},
					{'@',10}, {')',11},{0xfffd, 11},{']',11}, {'}',12},  {'^',25}, {0xfffd,25},
					{'$',26}, {0xfffd,26},  {0xfffd,26},  {0xfffd,40}, {'*',40}, {249,39}, {'%',39}, {',' , 49},
					{'?',49}, {';',50}, {'.',50}, {':' , 51}, {'/' , 51}, {'!',52}, {0xfffd,52},{'<',42} ,{'>',42}};
	private static int [][]codetable = {
			{'Q', 29}, {'W', 43}, {'A', 15}, {'Z' ,16}, {'M' , 38}
	};
}
