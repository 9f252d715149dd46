package nn.pp.rc;

import java.awt.Panel;

/**
 * A panel that a console frame shows on demand and closes with it.
 */
public abstract class CloseablePanel extends Panel {
	/**
	 * Called with the window that shows the panel; close() ends whatever the panel has open.
	 */
	public abstract void open(DriveRedirectionContainer container);
	public abstract void close();
}
