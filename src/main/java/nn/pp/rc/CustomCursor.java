package nn.pp.rc;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * A named mouse cursor for the console's canvas: the LOCAL_CURSOR names "Default", "Crosshair",
 * "Hand", "Dot", and "Transparent" (no local cursor; single mouse mode shows the device's only).
 * The instance the console makes from LOCAL_CURSOR is the current cursor.
 */
public class CustomCursor {
	public Cursor cursor;

	/** @param name a cursor name; unknown names and null give "Default" */
	public CustomCursor(String name) {
		if ("Crosshair".equals(name))
			cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		else if ("Hand".equals(name))
			cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		else if ("Dot".equals(name) || "Transparent".equals(name)) {
			// A 16x16 ARGB image starts fully transparent, which is all "Transparent" needs.
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			if (name.equals("Dot"))
				img.setRGB(0, 0, 2, 2, new int[] {-1, -16777216, -16777216, -1}, 0, 2);
			cursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0), name);
		} else
			cursor = Cursor.getDefaultCursor();
	}

	/**
	 * Returns a new cursor and leaves this one as it is.
	 */
	public CustomCursor getCursor(String name) {
		return new CustomCursor(name);
	}

	public CustomCursor getCurrentCursor() {
		return this;
	}
}
