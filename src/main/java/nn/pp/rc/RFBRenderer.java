package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;

import smc.ext.OSDMessageManager;

/**
 * Decodes the RFB rectangles into an image and draws it into the canvas.
 */
public class RFBRenderer implements RCRenderer {
	RCCanvasPanel canvas;
	boolean trueColor;
	RFBproto proto;
	Dimension mysize = new Dimension(0, 0);
	OSDMessageManager osdManager = new OSDMessageManager();

	public RFBRenderer(RCCanvasPanel canvas, boolean trueColor) {
		this.canvas = canvas;
		this.trueColor = trueColor;
	}

	public void setRFBProto(RFBproto proto) {
		this.proto = proto;
	}

	public void sendPixelMsg() throws IOException {
	}

	public void sendUpdateMsg() throws IOException {
	}

	public void drawRawRect(int x, int y, int w, int h, boolean bigEndian) throws IOException {
	}

	public void drawCopyRect(int srcX, int srcY, int x, int y, int w, int h) throws IOException {
	}

	public void drawHextileRect(int x, int y, int w, int h, boolean bigEndian) throws IOException {
	}

	public void drawTightRect(int x, int y, int w, int h) throws IOException {
	}

	public void drawTightCachedRect(int x, int y, int w, int h) throws IOException {
	}

	public void drawRawVSCRect(int x, int y, int w, int h, boolean bigEndian) throws IOException {
	}

	public void drawLRLERect(int encoding, int x, int y, int w, int h) throws IOException {
	}

	public void drawJpegRect(int x, int y, int w, int h) throws IOException {
	}

	public void repaint() {
		canvas.repaint();
	}

	public void enableTightCache(boolean enable) {
	}

	public void setNewTightCacheSize() {
	}

	public void setOSDState(boolean blanking, String message, int timeout) {
	}

	public void setRenderSize(Dimension size) {
		mysize = size;
	}

	public void setInterpol(boolean interpol) {
	}

	public void paint(Graphics g, boolean scale, Dimension scalesize) {
	}

	public void paint(Graphics2D g, boolean scale, Dimension scalesize) {
		paint((Graphics)g, scale, scalesize);
	}

	public OSDMessageManager getOSDManager() {
		return osdManager;
	}
}
