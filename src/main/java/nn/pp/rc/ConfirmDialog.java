/*
 * Shows a text with OK, plus Cancel for type 1, in a dialog owned by a new frame. Every button and
 * the close box hide it, and only OK sets ok to true.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Asks the user to confirm; ok tells the answer once show() returns (modal).
 */
public class ConfirmDialog extends Dialog implements ActionListener {
	/**
	 * ok stays false when the window is closed without pressing a button, so closing counts as
	 * cancel.
	 */
	public boolean ok = false;
	Button okButton = new Button(T.__("OK"));

	/** @param type 1: OK and Cancel, otherwise OK only */
	public ConfirmDialog(String text, String title, int type, boolean modal) {
		super(new Frame(), title, modal);
		add(new Label(text), BorderLayout.CENTER);
		Panel p = new Panel(new FlowLayout(FlowLayout.CENTER));
		p.add(okButton);
		okButton.addActionListener(this);
		if (type == 1) {
			Button cancel = new Button(T.__("Cancel"));
			cancel.addActionListener(this);
			p.add(cancel);
		}
		add(p, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		ok = e.getSource() == okButton;
		setVisible(false);
	}
}
