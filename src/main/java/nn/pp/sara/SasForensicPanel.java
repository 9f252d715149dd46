package nn.pp.sara;

import java.net.URL;
import java.util.Locale;

import nn.pp.rc.ForensicPanel;
import nn.pp.rc.RCHandler;
import nn.pp.rc.SasEvent;
import nn.pp.rc.SpEvent;

/**
 * The forensic console: events of the device and the replay control.
 */
public class SasForensicPanel extends ForensicPanel {
	public RCHandler rcHandler;

	public SasForensicPanel(URL codeBase, String defkbd, Locale mapping) {
	}

	public void init(boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay) {
	}

	public void handleSasEvent(SasEvent evt) {
	}

	public void handleSpEvent(SpEvent evt) {
	}

	public void setRCHandler(RCHandler handler) {
		rcHandler = handler;
	}
}
