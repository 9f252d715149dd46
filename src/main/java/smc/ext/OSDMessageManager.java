package smc.ext;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Keeps a list of OSD messages and renders them onto a copy of each frame, so the frame passed in
 * stays untouched in backupedImage while replacedImage holds the overlaid copy. The list is used
 * under this object's lock, since messages time out on their own timer threads.
 */
public class OSDMessageManager {
	ArrayList<OSDMessage> osdMessages;
	// original image store
	Image backupedImage;
	// image to be substituted
	Image replacedImage;
	OSDView osdView;
	boolean osdOn = true;

	public OSDMessageManager() {
		this.osdMessages = new ArrayList<OSDMessage>();
	}

	public synchronized void addOSDMessage(OSDMessage osdMessage) {
		osdMessages.add(osdMessage);
		osdMessage.setOsdManager(this);
		// The manager is set before countDown starts, so a message can reach back to this manager.
		osdMessage.countDown();
		osdViewRepaint();
	}

	public synchronized boolean isContainOSDMessage(OSDMessage osdMessage) {
		return osdMessages.contains(osdMessage);
	}

	public synchronized void removeOSDMessage(OSDMessage osdMessage) {
		osdMessages.remove(osdMessage);
		osdMessage.stopCountDown();
		osdViewRepaint();
	}
	
	public synchronized void removeAllOSD(){
		for (OSDMessage m : osdMessages)
			m.stopCountDown();
		osdMessages.clear();
		osdViewRepaint();
	}

	private void osdViewRepaint() {
		if (osdView != null) {
			osdView.repaintOSD();
		}
	}

	/**
	 * Each message is drawn into a snapshot of its own rectangle, so what it leaves undrawn keeps
	 * the pixels underneath.
	 */
	private BufferedImage generateOSDImage(Image img, OSDMessage osdMessage) {
		// temporary graphics for determining font's Dimension
		Graphics tempG = img.getGraphics();
		Dimension fontDimension = osdMessage.getDrawDimension(tempG);

		tempG.dispose();
		Rectangle r = new Rectangle(osdMessage.x, osdMessage.y, fontDimension.width, fontDimension.height);
		BufferedImage clippedImage = makeClippedImage(img, r);
		Graphics g = clippedImage.createGraphics();
		osdMessage.drawOSD(g);
		g.dispose();

		return clippedImage;
	}

	private BufferedImage makeClippedImage(Image orgImage, Rectangle r) {
		int w = r.width;
		int h = r.height;
		int type = BufferedImage.TYPE_INT_RGB;
		// an empty message measures 0 wide, and an image needs at least one pixel
		BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), type);
		Graphics2D g2 = image.createGraphics();

		// Shifting by (-x,-y) puts the rectangle's corner at (0,0); for r=(100,100,150,150),
		// source pixel (100,100) lands at (0,0) in a 150x150 image.
		g2.translate(-r.x, -r.y);
		g2.drawImage(orgImage, 0, 0, null);

		g2.dispose();
		return image;
	}

	public synchronized void processOSDMessage(Image orgImage) {

		// With no messages or OSD off, both fields hold the same frame and no copy is made.
		if (osdMessages.size() == 0 || osdOn == false) {
			backupedImage = orgImage;
			replacedImage = orgImage;
			return;
		}
		backupedImage = orgImage;
		// make image without OSD Message( i.e. copy of original image)
		Rectangle r = new Rectangle(0, 0, orgImage.getWidth(null), orgImage.getHeight(null));
		// A full-size TYPE_INT_RGB copy, so drawing never changes orgImage; any alpha is dropped.
		BufferedImage copyImage = makeClippedImage(orgImage, r);
		Graphics g = copyImage.getGraphics();

		for (int i = 0; i < osdMessages.size(); i++) {
			OSDMessage osdMessage = osdMessages.get(i);
			// Each snapshot is taken from copyImage after earlier messages were drawn, so later
			// messages sit on top of earlier ones.
			BufferedImage osdImage = generateOSDImage(copyImage, osdMessage);

			// draw on the copied image
			g.drawImage(osdImage, osdMessage.x, osdMessage.y, null);
		}
		g.dispose();
		replacedImage = copyImage;
	}

	/**
	 * Paints straight onto g at each message's x,y with no copy and no osdOn check.
	 */
	public synchronized void drawOSDMessageDirectlyByGraphics(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		for (int i = 0; i < osdMessages.size(); i++) {
			OSDMessage osdMessage = osdMessages.get(i);
			osdMessage.drawOSD(g2, osdMessage.x, osdMessage.y);
		}

	}

	public Image getBackupedImage() {
		return backupedImage;
	}

	public Image getReplacedImage() {
		return replacedImage;
	}

	public boolean isOsdOn() {
		return osdOn;
	}

	public OSDView getOsdView() {
		return osdView;
	}

	public void setOsdOn(boolean osdOn) {
		this.osdOn = osdOn;
	}

	public void setOsdView(OSDView osdView) {
		this.osdView = osdView;
	}

	/**
	 * this method for test. add and remove an OSD Message periodically
	 */
	public void OSDTest() {
		Thread thread = new Thread() {
			public void run() {
				int count = 0;
				OSDMessage osdMessage = new OSDMessage("", 100, 100);
				osdMessage.timeout = 1;

				while (true) {
					osdMessage.message = "Supermicro " + count++;
					// The same instance is toggled, so it appears and disappears every 2 seconds.
					if (isContainOSDMessage(osdMessage))
						removeOSDMessage(osdMessage);
					else
						addOSDMessage(osdMessage);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}

			}
		};
		thread.start();
	}
}
