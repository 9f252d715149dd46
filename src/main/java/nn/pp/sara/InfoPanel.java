package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.text.SimpleDateFormat;

import nn.pp.rc.SasEvent;
import nn.pp.rc.T;

/**
 * The forensic console's event list, with its parts (the keyboard) below it.
 */
public class InfoPanel extends Panel {
	List events = new List(8);
	private Panel parts = new Panel(new BorderLayout());
	/**
	 * Each panel has its own format, since SimpleDateFormat is not thread-safe.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	InfoPanel(boolean localOnly) {
		super(new BorderLayout());
		add(new Label(T.__("Events") + (localOnly ? " (" + T.__("local sessions only") + ")" : "")), "North");
		add(events, "Center");
		add(parts, "South");
	}

	void addPart(InfoPanelPart part) {
		part.initLayout();
		// Only one part can hold the center. A later part takes its place in the layout.
		parts.add(part, "Center");
	}

	public void newEvent(SasEvent evt, String kind, String text) {
		// kind is translated here; the caller translates text.
		events.add(timeFormat.format(evt.time) + "  " + T.__(kind) + "  #" + evt.sessionId + " " + evt.user + "@"
			+ evt.address + ": " + text);
		// Scrolls to the newest event.
		events.makeVisible(events.getItemCount() - 1);
	}

	/** fits the window that holds the info to a changed size */
	public void pack() {
		SasForensicPanel.packWindow(this);
	}
}
