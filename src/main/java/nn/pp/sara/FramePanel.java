package nn.pp.sara;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import nn.pp.rc.T;

/**
 * A part of the forensic panel with its own frame button: the button moves the part's
 * mainPanel into a frame of its own (titled getFrameName) and back.
 */
abstract class FramePanel extends Panel {
	protected Panel mainPanel;
	private Frame frame;
	private Button frameButton;

	/** takes what ReplayPanel hands on; the parts keep what they need of it themselves */
	FramePanel(URL codeBase, SasForensicPanel parentPanel) {
	}

	protected abstract String getFrameName();

	/**
	 * Must be called before showInitial or showInFrame, which relabel frameButton.
	 */
	protected Panel getFrameButtonPanel() {
		Panel p = new Panel();
		frameButton = new Button(T.__("Undock"));
		frameButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A non-null frame means mainPanel is undocked.
				if (frame == null)
					showInFrame();
				else
					showInitial();
			}
		});
		p.add(frameButton);
		return p;
	}

	/** shows mainPanel in this panel, closing its own frame if it had one */
	protected void showInitial() {
		if (frame != null) {
			// The frame is dropped before mainPanel returns here.
			frame.dispose();
			frame = null;
		}
		add(mainPanel, "Center");
		frameButton.setLabel(T.__("Undock"));
		SasForensicPanel.packWindow(this);
	}

	private void showInFrame() {
		// mainPanel is taken out here before the frame adds it.
		remove(mainPanel);
		frame = new Frame(T.__(getFrameName()));
		frame.add(mainPanel);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the frame docks mainPanel back instead of discarding it.
				showInitial();
			}
		});
		frameButton.setLabel(T.__("Dock"));
		frame.pack();
		frame.setVisible(true);
		// Refits the host window, now that mainPanel has left it.
		SasForensicPanel.packWindow(this);
	}
}
