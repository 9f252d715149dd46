/*
 * Overlays Japanese mappings on the US tables, picking the key-code table by whether java.vendor
 * starts with Microsoft, and adjusts the result of each translation for one key.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeyTranslator_ja  extends KeyTranslator {

		public KeyTranslator_ja() {
			String jv = System.getProperty("java.vendor");
			if (jv.startsWith("Microsoft"))
			    addKeyTranslation(codetable_ms);
			else
			    addKeyTranslation(codetable);
			addCharTranslation(chartable);
		}
	
	    /**
	     * The base lookup runs first; only for the alphanumeric key code is the result replaced,
	     * giving 28 on press and 110 on release, and any other event ID keeps the base result,
	     * which may be null.
	     */
	    public Short translateKeyEvent(KeyEvent evt) {
	        Short r = super.translateKeyEvent(evt);
	        // the alphanumeric key maps to different keys on press and on release
	        if (evt.getKeyCode() == KeyEvent.VK_ALPHANUMERIC) {
	            if (evt.getID() == KeyEvent.KEY_PRESSED)
	                r = new Short((short) 28);
	            else if (evt.getID() == java.awt.event.KeyEvent.KEY_RELEASED)
	                r = new Short((short) 110);
	        }
	        return r;
	    }
		
	    public Locale getLocale() {
	        return new Locale("ja","JP");
	    }
		
		private static int [][]chartable = {{'_',114},{'|',112}};
		
		/**
		 * Several key codes share a target: 241, 242 and 245 all give 110, and 243 and 244 give 0.
		 */
		private static int [][]codetable =
					 {
						 {28, 109},{29,108},{241,110},{242,110},{243,0},{244,0},{245,110},
						 {512,25},{513,39},{514,12},
						 {'[',26},
						 {'\\',112},
						 {']' ,40}
					 },
					 codetable_ms =
					{
						{220, 112}, {222,12}, {192,25}, {219,26},
						{187,38}, {186,39}, {221,40}, {226 , 112}
					};
}
