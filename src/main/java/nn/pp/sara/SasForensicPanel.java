/*
 * Builds the event list, with an optional keyboard part, and an optional replay panel. It sends
 * SAS events either to the keyboard part or as text lines to the list, and passes SP events to the
 * replay panel. init must run before events show, because until then info is null and events are
 * dropped.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.net.URL;
import java.util.Locale;

import javax.swing.SwingUtilities;

import nn.pp.rc.ForensicPanel;
import nn.pp.rc.RCHandler;
import nn.pp.rc.SasEvent;
import nn.pp.rc.SpEvent;
import nn.pp.rc.T;

/**
 * The forensic console: events of the device and the replay control.
 */
public class SasForensicPanel extends ForensicPanel {
	/** kind and text of the SAS event types 1 to 12 (10, input, goes to the keyboard part) */
	private static final String[][] EVENT_TEXTS = {
		{"Session", "existing session"}, {"KVM", "existing KVM session"}, {"Login", "login failed"},
		{"Session", "session opened"}, {"Session", "session closed"}, {"KVM", "KVM session opened"},
		{"KVM", "KVM session closed"}, {"KVM", "exclusive access on"}, {"KVM", "exclusive access off"},
		null, {"KVM", "switched to port"}, {"Session", "sessions reset"}};

	public RCHandler rcHandler;
	URL codeBase;
	String defkbd;
	Locale mapping;
	InfoPanel info;
	KeyboardPanel keyboardPanel;
	ReplayPanel replayPanel;

	public SasForensicPanel(URL codeBase, String defkbd, Locale mapping) {
		setLayout(new BorderLayout());
		this.codeBase = codeBase;
		this.defkbd = defkbd;
		this.mapping = mapping;
	}

	public void init(boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay) {
		// init can run again: it clears the old children and references, so parts left out this
		// time stop getting events.
		removeAll();
		info = null;
		keyboardPanel = null;
		replayPanel = null;
		if (showEvents) {
			info = new InfoPanel(localOnly);
			if (!noKbd)
				info.addPart(keyboardPanel = new KeyboardPanel(info, mapping, defkbd));
			add(info, "Center");
		}
		if (showReplay)
			add(replayPanel = new ReplayPanel(codeBase, this), "South");
		validate();
	}

	public void handleSasEvent(SasEvent evt) {
		if (info == null)
			return;
		// Input events go only to the keyboard part, and are dropped when noKbd left it out.
		if (evt.inputEvent != null) {
			if (keyboardPanel != null)
				keyboardPanel.handlePartSasEvent(evt);
		} else if (evt.type >= 1 && evt.type <= EVENT_TEXTS.length) {
			// Type 5 takes EVENT_TEXTS[4], kind "Session" and text "session closed"; type 11
			// appends the port, e.g. "switched to port 3".
			String[] t = EVENT_TEXTS[evt.type - 1];
			info.newEvent(evt, t[0], T.__(t[1]) + (evt.type == 11 ? " " + evt.kvmPort : ""));
		}
	}

	public void handleSpEvent(SpEvent evt) {
		if (replayPanel != null)
			replayPanel.handleSpEvent(evt);
	}

	public void setRCHandler(RCHandler handler) {
		rcHandler = handler;
	}

	/** fits the window that holds c to a changed size */
	static void packWindow(Component c) {
		// Does nothing while c is not inside a window.
		Window w = SwingUtilities.getWindowAncestor(c);
		if (w != null)
			w.pack();
	}
}
