package nn.pp.rcsoftkbd;

import java.awt.Panel;
import java.util.Locale;

import nn.pp.rckbd.KbdLayout;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

/**
 * The on-screen keyboard.
 */
public class SoftKbdImpl extends Panel implements SoftKbd {
	public void init(KeyEventHandler keh, Locale mapping, String boardname, boolean interactive) {}
	public Panel getAsPanel() { return this; }
	public void setLayout(KbdLayout layout) {}
	public void setLayout(String layout) {}
	public void setMapping(Locale mapping) {}
	public void setClicked(Short keynr, boolean clicked) {}
	public void changeModifier(Short modifier) {}
	public boolean hasMapping(Short modifier) { return false; }
	public String getKeyString(Short key, Short modifier) { return null; }
}
