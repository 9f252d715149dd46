package nn.pp.sara;

import java.awt.Panel;

import nn.pp.rc.SasEvent;

/**
 * The forensic console's event list.
 */
public class InfoPanel extends Panel {
	public void newEvent(SasEvent evt, String kind, String text) {
	}

	public void pack() {
	}
}
