/*
 * Shows incoming keyboard events in two ways: a soft keyboard that mirrors key state, and a text
 * line logged to the InfoPanel. handlePartSasEvent splits each key code into a press flag and a
 * key number. It then drives the KeyEventHandler so the soft keyboard reflects the key, and
 * reports a readable key name. Key number 127 instead toggles a "Filtered keys" label.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.Locale;

import nn.pp.rc.SasEvent;
import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

class KeyboardPanel extends InfoPanelPart
{
    Label filteredLabel;
    boolean hasSource;
	SoftKbd kbd;
	KbdFactory kbdFactory = KbdFactory.getInstance();
	KeyEventHandler keh;

    KeyboardPanel(InfoPanel info, Locale mapping, String defkbd)
    {
        super(info, true);

        // A layout name that is null or shorter than two characters falls back to "pc104".
        if (defkbd == null || defkbd.length() < 2) 
        {
            defkbd = "pc104"; // default fallback
        }
        keh = new KeyEventHandler(kbdFactory.getKbdLayout(defkbd));
        kbd = kbdFactory.getSoftKbd(keh, mapping, "", false);
    }

	String getHeader()
	{
		return "Keyboard Events";
	}

	void addPartLayout()
	{
		Panel p = new Panel(new BorderLayout());
		Panel p2 = new Panel(new BorderLayout());
		// filteredLabel exists only after this runs, so the layout must be added before any key
		// 127 event arrives.
		p2.add(filteredLabel = new Label(), "Center");
		p.add(kbd.getAsPanel(), "Center");
		p.add(p2, "South");
		add(p, "Center");
	}

	private String getKeyName(Short keyno)
	{
		if (keyno.shortValue() == 127) return "(filtered)"; // key number 127 marks filtered keys
		String s = keh.getKeyString(keyno);
		// Known keys come back quoted, as 'A'; an unnamed key is written in hex, so key 30 without
		// a name gives "0x1e".
		if (s != null) return '\'' + s + '\'';
		else return "0x" + Integer.toHexString(keyno.intValue());
	}

	void handlePartSasEvent(SasEvent evt)
	{
		int keyno = evt.inputEvent.keycode;
		// Bit 7 is the press flag and the low seven bits are the key number: 0x9E is key 30
		// pressed, 0x1E is key 30 released.
		boolean down = ((keyno & 0x80) == 0x80);
		keyno &= 0x7f;

		Short sKeyno = new Short((short)keyno);

		// key number 127 marks the start and end of filtered keys
		if (keyno == 127)
		{
			if (down) filteredLabel.setText("Filtered keys");
			else filteredLabel.setText("");
		}
		else
		{
			if (down) keh.internalPressed(sKeyno, KeyEventHandler.KEYBOARD);
			else keh.released(sKeyno, KeyEventHandler.KEYBOARD);
		}

		String s = "Key " + getKeyName(sKeyno) + " ";
		if (down) s += "pressed";
		else s += "released";

		info.newEvent(evt, "Keyboard", s);
	}

	public void newKbdMapping(Locale locale)
	{
		kbd.setMapping(locale);
	}

    public void newKbdLayout(String layout)
    {
        kbd.setLayout(layout);
        // Repack so the info window takes the size of the new keyboard layout.
        info.pack();
    }
}
