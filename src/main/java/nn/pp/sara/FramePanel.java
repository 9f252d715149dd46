package nn.pp.sara;

import java.awt.Panel;
import java.net.URL;

/**
 * A part of the forensic panel with its own frame button.
 */
abstract class FramePanel extends Panel {
	protected Panel mainPanel;
	protected SasForensicPanel parentPanel;
	protected URL codeBase;

	FramePanel(URL codeBase, SasForensicPanel parentPanel) {
		this.codeBase = codeBase;
		this.parentPanel = parentPanel;
	}

	protected abstract String getFrameName();

	protected Panel getFrameButtonPanel() {
		return new Panel();
	}

	protected void showInitial() {
	}
}
