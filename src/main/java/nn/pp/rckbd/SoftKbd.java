/*
 * Declares what the on-screen keyboard offers: init with a handler, locale and board name, then
 * layout, mapping, pressed-key and modifier updates, and label lookups by key and modifier.
 */
package nn.pp.rckbd;

import java.awt.Panel;
import java.util.Locale;

/**
 * The on-screen keyboard, loaded by KbdFactory.getSoftKbd.
 */
public interface SoftKbd {
	void init(KeyEventHandler keh, Locale mapping, String boardname, boolean interactive);
	Panel getAsPanel();
	void setLayout(KbdLayout layout);
	void setLayout(String layout);
	void setMapping(Locale mapping);
	void setClicked(Short keynr, boolean clicked);
	void changeModifier(Short modifier);
	boolean hasMapping(Short modifier);
	String getKeyString(Short key, Short modifier);
}
