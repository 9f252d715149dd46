package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Graphics;

import smc.ext.OSDMessageManager;

/**
 * Draws the remote screen into the canvas.
 */
public interface RCRenderer {
	/**
	 * scalesize is used when scale is set.
	 */
	void paint(Graphics g, boolean scale, Dimension scalesize);
	void setInterpol(boolean interpol);
	void setRenderSize(Dimension size);
	/**
	 * The manager for the messages drawn over the screen.
	 */
	OSDMessageManager getOSDManager();
}
