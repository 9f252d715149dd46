package nn.pp.rc;

import java.awt.Panel;

/**
 * The forensic console's panel, loaded by name by ServerConsoleFrame.
 */
public abstract class ForensicPanel extends Panel {
	/**
	 * Called once with the console's forensic options before events arrive.
	 */
	public abstract void init(boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay);
	public abstract void handleSasEvent(SasEvent evt);
	public abstract void handleSpEvent(SpEvent evt);
	public abstract void setRCHandler(RCHandler handler);
}
