/*
 * Paints a fixed scene of a gradient, an oval, a rectangle, a triangle, slanted lines and a title.
 * On top of it, a red outline marks the rectangle given to the constructor, with its position and
 * size written inside. The rectangle is kept by reference and read on every paint, so a change to
 * it shows at the next repaint.
 */
package smc.ext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A picture with some shapes and text that marks the rectangle it is given.
 */
public class DemoGraphicPanel extends JPanel {
	Rectangle rect;

	public DemoGraphicPanel(Rectangle rect) {
		this.rect = rect;
		// The fixed shapes reach at most x 310 and y 280, so at 400x300 they all fit.
		setPreferredSize(new Dimension(400, 300));
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		g2.setPaint(new GradientPaint(0, 0, new Color(220, 235, 255), w, h, new Color(255, 240, 200)));
		g2.fillRect(0, 0, w, h);
		g2.setColor(Color.orange);
		g2.fillOval(40, 30, 160, 110);
		g2.setColor(new Color(0, 140, 70));
		g2.fillRect(170, 120, 140, 90);
		g2.setColor(Color.blue);
		g2.fillPolygon(new int[] { 60, 140, 20 }, new int[] { 160, 280, 280 }, 3);
		g2.setColor(Color.darkGray);
		for (int x = 0; x < w; x += 25)
			g2.drawLine(x, h - 1, x + 60, 0);
		g2.setColor(Color.black);
		g2.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 26));
		g2.drawString("Demo Graphic", 170, 270);
		g2.setColor(Color.red);
		g2.setStroke(new BasicStroke(3));
		// drawRect covers width + 1 columns and height + 1 rows, so the minus one keeps the
		// outline on the rectangle's last column and row; a 10x10 rect at 0,0 is outlined from 0
		// to 9.
		g2.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
		g2.setFont(new Font("SansSerif", Font.PLAIN, 12));
		// The label sits 4 pixels in and 16 down from the corner, so the 12 point text lands
		// inside the outline.
		g2.drawString(rect.x + "," + rect.y + " " + rect.width + "x" + rect.height, rect.x + 4, rect.y + 16);
	}
}
