/*
 * Displays an image file in a scrolling label, and the frame disposes itself when its window is
 * closed.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Shows one quick shot in full size.
 */
public class ImageViewerFrame extends Frame {
	JLabel view = new JLabel();

	public ImageViewerFrame() {
		add(new JScrollPane(view), BorderLayout.CENTER);
		enableEvents(WindowEvent.WINDOW_EVENT_MASK);
	}

	public void openImage(String fileName) {
		// This only sets the icon; the frame is neither packed nor shown here.
		view.setIcon(new ImageIcon(fileName));
	}

	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			dispose();
		super.processWindowEvent(e);
	}
}
