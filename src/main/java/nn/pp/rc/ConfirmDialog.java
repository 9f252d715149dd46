package nn.pp.rc;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * Asks the user to confirm; ok tells the answer.
 */
public class ConfirmDialog extends Dialog {
	public boolean ok = false;

	public ConfirmDialog(String text, String title, int type, boolean modal) {
		super(new Frame(), title, modal);
	}
}
