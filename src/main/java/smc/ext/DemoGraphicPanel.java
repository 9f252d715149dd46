package smc.ext;

import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * A picture with some shapes and text that marks the rectangle it is given.
 */
public class DemoGraphicPanel extends JPanel {
	Rectangle rect;

	public DemoGraphicPanel(Rectangle rect) {
		this.rect = rect;
	}
}
