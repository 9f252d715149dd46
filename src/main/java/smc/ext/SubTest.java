/*
 * Shows four ways to take a rectangular region out of a painted panel, each in its own tab. The
 * entry point puts the panel, built with the rectangle, alone in a tabbed pane in a window. Once
 * the window is laid out, it adds tabs for the full rendered image, a small image rendered through
 * a shifted graphics, a full image drawn under a clip, and a sub-image.
 */
package smc.ext;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class SubTest {
	JTabbedPane tabbedPane;
	DemoGraphicPanel dgPanel;

	private void demonstrate(final Rectangle r) {
		tabbedPane.addTab("full image", new JPanel() {
			BufferedImage image = makeImage();

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(image, 0, 0, this);
			}
		});
		tabbedPane.addTab("clipped image", new JPanel() {
			BufferedImage image = makeClippedImage(r);

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(image, 0, 0, this);
			}
		});
		tabbedPane.addTab("clipped draw", new JPanel() {
			BufferedImage image = makeImage();

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The clip keeps the image at its own origin, so only the region shows, and in its
				// original place; the other tabs show the region starting at 0,0.
				g.setClip(r);
				g.drawImage(image, 0, 0, this);
			}
		});
		tabbedPane.addTab("subImage", new JPanel() {
			// For clip (100,100,150,150) the panel must be at least 250 by 250, or getSubimage
			// throws.
			BufferedImage image = makeImage().getSubimage(r.x, r.y, r.width, r.height);

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(image, 0, 0, this);
			}
		});
		// Repacks so the window can grow to fit the new tabs.
		SwingUtilities.windowForComponent(tabbedPane).pack();
	}

	private BufferedImage makeImage() {
		int w = dgPanel.getWidth();
		int h = dgPanel.getHeight();
		int type = BufferedImage.TYPE_INT_RGB;
		BufferedImage image = new BufferedImage(w, h, type);
		Graphics2D g2 = image.createGraphics();
		dgPanel.paint(g2);
		g2.dispose();
		return image;
	}

	private BufferedImage makeClippedImage(Rectangle r) {
		int w = r.width;
		int h = r.height;
		int type = BufferedImage.TYPE_INT_RGB;
		BufferedImage image = new BufferedImage(w, h, type);
		Graphics2D g2 = image.createGraphics();
		// Shift the image by (-r.x,-r.y) pixels
		// thus only pixel in the rectangular
		// (0,0)-(r.width,r.height) will be drawn
		g2.translate(-r.x, -r.y);
		dgPanel.paint(g2);
		g2.dispose();
		return image;
	}

	private JTabbedPane getContent(Rectangle r) {
		dgPanel = new DemoGraphicPanel(r);
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("original", dgPanel);
		return tabbedPane;
	}

	public static void main(String[] args) {
		final Rectangle clip = new Rectangle(100, 100, 150, 150);
		final SubTest test = new SubTest();
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().add(test.getContent(clip));
		f.pack();
		f.setLocation(200, 200);
		f.setVisible(true);
		// Deferred so the panel has been laid out; makeImage reads its size, and a zero width or
		// height makes BufferedImage throw.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				test.demonstrate(clip);
			}
		});
	}
}
