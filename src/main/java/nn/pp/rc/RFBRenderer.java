/*
 * Turns RFB rectangle payloads read from proto.is into 0xRRGGBB pixels in a BufferedImage and
 * paints that image on the canvas. Each draw method converts console pixels through pixel and rgb,
 * then writes them through put into fb, the int array that backs img. setRenderSize must run
 * before any draw, because put and drawCopyRect read img and fb. Tight payloads share the four
 * Inflater streams in zs across rectangles until a control byte resets them, and can store tiles
 * in tightCache. paint passes the picture through osdManager and uses a black image instead while
 * blanking is set.
 */
package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import smc.ext.OSDMessage;
import smc.ext.OSDMessageManager;

/**
 * Decodes the RFB rectangles (payloads as in RFBproto_01_16's table) into the picture and draws it
 * into the canvas. rdr16 asks for 16 bpp RGB565, rdr8 for 8 bpp BGR233, both little endian.
 */
public class RFBRenderer implements RCRenderer {
	/** the 16 colours of the 4-bit LRLE and tight sub-formats */
	public static final int[] VGA = { 0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0xC0C0C0,
			0x808080, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF };
	/**
	 * Red, green and blue field maxima and shifts of RGB565, in that order, which is the order rgb
	 * assembles bytes in.
	 */
	public static final int[] MAX565 = { 31, 63, 31 }, SHIFT565 = { 11, 5, 0 };

	RCCanvasPanel canvas;
	RFBproto proto;
	Dimension mysize = new Dimension(0, 0);
	OSDMessageManager osdManager = new OSDMessageManager();
	BufferedImage img;
	int[] fb;
	boolean interpol, blanking;
	OSDMessage osdMsg;
	int bpp;
	int[] max, shift;
	Inflater[] zs = new Inflater[4];
	int[][] tightCache;

	/**
	 * Without true colour the format is one byte with red in bits 0-2, green in bits 3-5 and blue
	 * in bits 6-7.
	 */
	public RFBRenderer(RCCanvasPanel canvas, boolean trueColor) {
		this.canvas = canvas;
		bpp = trueColor ? 2 : 1;
		max = trueColor ? MAX565 : new int[] { 7, 7, 3 };
		shift = trueColor ? SHIFT565 : new int[] { 0, 3, 6 };
		osdManager.setOsdView(canvas);
	}

	public void setRFBProto(RFBproto proto) {
		this.proto = proto;
	}

	public void sendPixelMsg() throws IOException {
		// Depth equals the pixel size, the format is little endian and true colour, which is the
		// layout that pixel() later decodes.
		proto.writeSetPixelFormat(bpp * 8, bpp * 8, false, true, max[0], max[1], max[2], shift[0], shift[1], shift[2]);
	}

	public void sendUpdateMsg() throws IOException {
		proto.writeFullFramebufferUpdateRequest();
	}

	/**
	 * Each channel is scaled to 0..255 with rounding as (v*255 + max/2)/max; for RGB565 p=0xF800,
	 * red 31 gives (7905+15)/31=255, so the result is 0xFF0000.
	 */
	static int rgb(int p, int[] max, int[] shift) {
		int c = 0;
		for (int i = 0; i < 3; i++)
			c = c << 8 | (((p >> shift[i]) & max[i]) * 255 + max[i] / 2) / max[i];
		return c;
	}

	/**
	 * A 2-bit level 2 gives 2*255/3=170, copied into all three bytes as 0xAAAAAA.
	 */
	static int grey(int v, int bits) {
		return v * 255 / ((1 << bits) - 1) * 0x10101;
	}

	/** reads n pixels in the console's format */
	int[] readPixels(DataInputStream in, int n, boolean bigEndian) throws IOException {
		byte[] b = new byte[n * bpp];
		in.readFully(b);
		return toRGB(b, n, bigEndian);
	}

	int[] toRGB(byte[] b, int n, boolean bigEndian) {
		int[] px = new int[n];
		for (int i = 0; i < n; i++)
			px[i] = rgb(pixel(b, i, bigEndian), max, shift);
		return px;
	}

	/**
	 * With little endian the low byte comes first, so the bytes 0x00, 0xF8 give 0xF800.
	 */
	int pixel(byte[] b, int i, boolean bigEndian) {
		if (bpp == 1)
			return b[i] & 0xff;
		int lo = b[2 * i + (bigEndian ? 1 : 0)] & 0xff, hi = b[2 * i + (bigEndian ? 0 : 1)] & 0xff;
		return hi << 8 | lo;
	}

	/** puts w*h RGB pixels into the picture, clipped to it */
	void put(int x, int y, int w, int h, int[] px) {
		// Columns past the right edge are dropped while the source row stride stays w; with W=800,
		// x=790 and w=16, 10 pixels per row are copied. Rows below the bottom end the loop.
		int W = img.getWidth(), n = Math.min(w, W - x);
		for (int j = 0; j < h && y + j < img.getHeight() && n > 0; j++)
			System.arraycopy(px, j * w, fb, (y + j) * W + x, n);
	}

	void fill(int x, int y, int w, int h, int c) {
		int[] px = new int[w * h];
		Arrays.fill(px, c);
		put(x, y, w, h, px);
	}

	public void drawRawRect(int x, int y, int w, int h, boolean bigEndian) throws IOException {
		put(x, y, w, h, readPixels(proto.is, w * h, bigEndian));
	}

	public void drawCopyRect(int srcX, int srcY, int x, int y, int w, int h) throws IOException {
		// The source is copied out before anything is written, so an overlapping source and
		// destination still read the old pixels.
		int[] px = new int[w * h];
		for (int j = 0; j < h; j++)
			System.arraycopy(fb, (srcY + j) * img.getWidth() + srcX, px, j * w, w);
		put(x, y, w, h, px);
	}

	public void drawHextileRect(int x, int y, int w, int h, boolean bigEndian) throws IOException {
		DataInputStream in = proto.is;
		// bg and fg carry over from tile to tile within the rectangle, because a tile may omit
		// them, and they start as black.
		int bg = 0, fg = 0;
		for (int ty = y; ty < y + h; ty += RFBproto.tileHeight) {
			int th = Math.min(RFBproto.tileHeight, y + h - ty);
			for (int tx = x; tx < x + w; tx += RFBproto.tileWidth) {
				int tw = Math.min(RFBproto.tileWidth, x + w - tx);
				int sub = in.readUnsignedByte();
				if ((sub & RFBproto.HextileRaw) != 0) {
					put(tx, ty, tw, th, readPixels(in, tw * th, bigEndian));
					continue;
				}
				if ((sub & RFBproto.HextileBackgroundSpecified) != 0)
					bg = readPixels(in, 1, bigEndian)[0];
				// The whole tile gets the background first, and subrectangles are painted over it.
				fill(tx, ty, tw, th, bg);
				if ((sub & RFBproto.HextileForegroundSpecified) != 0)
					fg = readPixels(in, 1, bigEndian)[0];
				int n = (sub & RFBproto.HextileAnySubrects) != 0 ? in.readUnsignedByte() : 0;
				for (int i = 0; i < n; i++) {
					int c = (sub & RFBproto.HextileSubrectsColoured) != 0 ? readPixels(in, 1, bigEndian)[0] : fg;
					int xy = in.readUnsignedByte(), wh = in.readUnsignedByte();
					// xy packs x in its high nibble and y in its low nibble, and wh packs width-1
					// and height-1; xy=0x23 with wh=0x31 fills a 4x2 block at (2,3).
					fill(tx + (xy >> 4), ty + (xy & 15), (wh >> 4) + 1, (wh & 15) + 1, c);
				}
			}
		}
	}

	public void drawTightRect(int x, int y, int w, int h) throws IOException {
		put(x, y, w, h, readTight(w, h));
	}

	/** one tight payload; the device's own control values 10 to 15 carry the X-bit sub-formats */
	int[] readTight(int w, int h) throws IOException {
		DataInputStream in = proto.is;
		int ctl = in.readUnsignedByte();
		// Each low control bit resets its zlib stream before any data is read; streams not yet
		// created are skipped, since readTightData makes them on first use.
		for (int i = 0; i < 4; i++)
			if ((ctl & (1 << i)) != 0 && zs[i] != null)
				zs[i].reset();
		ctl >>= 4;
		int[] px = new int[w * h];
		if (ctl == RFBproto.TightFill) {
			// Tight pixels are read little endian whatever byte order the other encodings use.
			Arrays.fill(px, readPixels(in, 1, false)[0]);
		} else if (ctl == RFBproto.TightFillXBit) {
			int fmt = in.readUnsignedByte();
			Arrays.fill(px, xbitColour(fmt, in.readUnsignedByte()));
		} else if (ctl > RFBproto.TightCheckForXBitFullColor) {
			int bits = ctl == RFBproto.Tight1BitFullColorBlackWhite ? 1 : ctl == RFBproto.Tight2BitFullColorGrayscale ? 2 : 4;
			// Rows are rounded up to whole bytes, so w=5 at 2 bits is 10 bits, which is 2 bytes.
			int rowBytes = (w * bits + 7) / 8;
			byte[] d = readTightData(RFBproto.TightStreamId, rowBytes * h);
			// Codes are taken MSB first; with bits=2 and i=1 the code sits in byte 0 shifted by 4.
			// The mask removes any sign extension of the signed byte.
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
					px[j * w + i] = xbitColour(ctl, d[j * rowBytes + i * bits / 8] >> (8 - bits - i * bits % 8) & ((1 << bits) - 1));
		} else {
			// The filter byte is sent only when bit 2 is set; otherwise the data is copied as it
			// is.
			int filter = (ctl & 4) != 0 ? in.readUnsignedByte() : RFBproto.TightFilterCopy;
			if (filter == RFBproto.TightFilterPalette) {
				int[] pal = readPixels(in, in.readUnsignedByte() + 1, false);
				// A two-colour palette packs 1 bit per pixel MSB first, so w=10 takes 2 bytes a
				// row; other palettes use one index byte per pixel.
				int rowBytes = pal.length == 2 ? (w + 7) / 8 : w;
				// The basic sub-formats pick their zlib stream with the low two control bits.
				byte[] d = readTightData(ctl & 3, rowBytes * h);
				for (int j = 0; j < h; j++)
					for (int i = 0; i < w; i++)
						px[j * w + i] = pal[pal.length == 2 ? d[j * rowBytes + i / 8] >> (7 - i % 8) & 1 : d[j * w + i] & 0xff];
			} else if (filter == RFBproto.TightFilterGradient) {
				byte[] d = readTightData(ctl & 3, w * h * bpp);
				int[] p = new int[w * h];
				for (int j = 0; j < h; j++)
					for (int i = 0; i < w; i++) {
						// p holds the rebuilt pixels in the console format, so neighbours can be
						// predicted channel by channel before converting to RGB.
						int k = j * w + i, diff = pixel(d, k, false);
						for (int c = 0; c < 3; c++) {
							int left = i > 0 ? p[k - 1] >> shift[c] & max[c] : 0;
							int up = j > 0 ? p[k - w] >> shift[c] & max[c] : 0;
							int ul = i > 0 && j > 0 ? p[k - w - 1] >> shift[c] & max[c] : 0;
							// The prediction left+up-upleft is clamped to the channel range, so
							// with max 31, left 30, up 20 and upleft 10 the result is 31. Adding
							// diff is then masked, which wraps it modulo max+1.
							int pred = Math.max(0, Math.min(max[c], left + up - ul));
							p[k] |= ((pred + (diff >> shift[c])) & max[c]) << shift[c];
						}
						px[k] = rgb(p[k], max, shift);
					}
			} else if (filter == RFBproto.TightFilterCopy) {
				px = toRGB(readTightData(ctl & 3, w * h * bpp), w * h, false);
			} else
				throw new IOException("Tight: unknown filter " + filter);
		}
		return px;
	}

	/**
	 * Maps a code of one X-bit format to RGB; an unknown format throws IOException.
	 */
	static int xbitColour(int fmt, int code) throws IOException {
		switch (fmt) {
			case RFBproto.Tight1BitFullColorBlackWhite: return grey(code, 1);
			case RFBproto.Tight2BitFullColorGrayscale: return grey(code, 2);
			case RFBproto.Tight4BitFullColorGrayscale: return grey(code, 4);
			case RFBproto.Tight4BitFullColor16Colors: return VGA[code];
		}
		throw new IOException("Tight: unknown subencoding " + fmt);
	}

	/** n bytes of tight data: raw below TightMinToCompress, else compact length and zlib */
	byte[] readTightData(int stream, int n) throws IOException {
		byte[] d = new byte[n];
		// Data shorter than TightMinToCompress comes without a length and is not compressed.
		if (n < RFBproto.TightMinToCompress) {
			proto.is.readFully(d);
			return d;
		}
		byte[] z = new byte[proto.readCompactLen()];
		proto.is.readFully(z);
		// Each stream's Inflater is kept between rectangles, so its dictionary continues until a
		// control byte resets it.
		if (zs[stream] == null)
			zs[stream] = new Inflater();
		zs[stream].setInput(z);
		try {
			for (int off = 0; off < n;) {
				int k = zs[stream].inflate(d, off, n - off);
				// No output while the inflater needs input means the compressed bytes ended before
				// n bytes came out; this check keeps the loop from spinning.
				if (k == 0 && zs[stream].needsInput())
					throw new IOException("Tight: short zlib data");
				off += k;
			}
		} catch (DataFormatException e) {
			throw new IOException("Tight: " + e.getMessage());
		}
		return d;
	}

	public void drawTightCachedRect(int x, int y, int w, int h) throws IOException {
		// The mode applies to every tile; each tile then sends a byte whose masked bits pick a
		// slot in tightCache.
		int mode = proto.is.readUnsignedByte() & RFBproto.TightCacheTag;
		int t = RFBproto.TightTileDimension;
		for (int ty = y; ty < y + h; ty += t)
			for (int tx = x; tx < x + w; tx += t) {
				int tw = Math.min(t, x + w - tx), th = Math.min(t, y + h - ty);
				int b = proto.is.readUnsignedByte(), idx = b & RFBproto.TightCacheClientIndex;
				// && binds tighter than ||, so All always uses the cache, and Mix uses it only for
				// tiles flagged cached.
				if (mode == RFBproto.TightCacheAll || mode == RFBproto.TightCacheMix && (b & RFBproto.TightTileCached) != 0)
					put(tx, ty, tw, th, tightCache[idx]);
				else
					put(tx, ty, tw, th, tightCache[idx] = readTight(tw, th));
			}
	}

	public void drawRawVSCRect(int x, int y, int w, int h, boolean bigEndian) throws IOException {
		int flags = proto.is.readUnsignedByte();
		// The server's own format is u16 RGB565 read big endian, whatever bpp is.
		if ((flags & RFBproto.RawVscUseServersPixelFormat) != 0) {
			int[] px = new int[w * h];
			for (int i = 0; i < px.length; i++)
				px[i] = rgb(proto.is.readUnsignedShort(), MAX565, SHIFT565);
			put(x, y, w, h, px);
		} else
			put(x, y, w, h, readPixels(proto.is, w * h, (flags & RFBproto.RawVscBigEndian) != 0));
	}

	/** LRLE: runs of codes whose width the encoding word's Subenc names, zlib when its ZLIB level is set */
	public void drawLRLERect(int encoding, int x, int y, int w, int h) throws IOException {
		int sub = (encoding & RFBproto.EncodingParamSubencMask) >> RFBproto.EncodingParamSubencShift;
		boolean zlib = (encoding & RFBproto.EncodingParamZLIBMask) != 0;
		// Each rectangle gets a fresh Inflater, and the buffer size of 1 makes the stream take
		// input from proto.is one byte at a time.
		DataInputStream in = zlib ? new DataInputStream(new InflaterInputStream(proto.is, new Inflater(), 1)) : proto.is;
		int[] px = new int[w * h];
		for (int i = 0; i < px.length;) {
			// Subencodings up to 15-bit direct use u16 codes with the run flag 0x8000; the rest
			// use u8 codes with the flag 0x80.
			int code = sub <= RFBproto.LRLESubenc15bitDirectLossless ? in.readUnsignedShort() : in.readUnsignedByte();
			int flag = sub <= RFBproto.LRLESubenc15bitDirectLossless ? 0x8000 : 0x80, n = 1;
			if ((code & flag) != 0) {
				int b;
				n = 2;
				// The run is 2 plus the sum of the bytes up to the first one below 255; the bytes
				// 255, 3 give 260.
				do n += b = in.readUnsignedByte(); while (b == 255);
			}
			// A run that goes past w*h makes Arrays.fill throw.
			Arrays.fill(px, i, i + n, lrleColour(sub, code & (flag - 1)));
			i += n;
		}
		if (zlib)
			while (in.read() >= 0);
		put(x, y, w, h, px);
	}

	static int lrleColour(int sub, int c) {
		// Subencodings come in pairs: 0-1 are RGB555, 2-3 RGB232, 4-5 VGA, and from 6 on grey with
		// 4, 3, 2 or 1 bits as sub>>1 rises.
		switch (sub >> 1) {
			case 0: return rgb(c, new int[] { 31, 31, 31 }, new int[] { 10, 5, 0 });
			case 1: return rgb(c, new int[] { 3, 7, 3 }, new int[] { 5, 2, 0 });
			case 2: return VGA[c];
		}
		return grey(c, 7 - (sub >> 1));
	}

	public void drawJpegRect(int x, int y, int w, int h) throws IOException {
		byte[] b = new byte[proto.is.readInt()];
		proto.is.readFully(b);
		BufferedImage j = ImageIO.read(new ByteArrayInputStream(b));
		// The decoded image must be at least w by h, or getRGB throws.
		put(x, y, w, h, j.getRGB(0, 0, w, h, null, 0, w));
	}

	public void repaint() {
		canvas.repaint();
	}

	public void enableTightCache(boolean enable) {
		// There is one slot for each index that the TightCacheClientIndex mask allows; disabling
		// the cache drops it.
		tightCache = enable ? new int[RFBproto.TightCacheClientIndex + 1][] : null;
	}

	public void setNewTightCacheSize() {
		// Allocating a new array empties every entry and keeps the cache enabled or disabled as it
		// was.
		enableTightCache(tightCache != null);
	}

	/** OSD state from the device: the message lies on the picture; blanking hides the picture */
	public void setOSDState(boolean blanking, String message, int timeout) {
		this.blanking = blanking;
		// Any earlier device message is removed, so only one is shown at a time.
		if (osdMsg != null)
			osdManager.removeOSDMessage(osdMsg);
		osdMsg = null;
		if (message != null && message.length() > 0) {
			osdMsg = new OSDMessage(message);
			// A timeout of zero or less keeps the message up through a very large timeout.
			osdMsg.timeout = timeout > 0 ? timeout : Integer.MAX_VALUE / 1000;
			osdManager.addOSDMessage(osdMsg);
		}
		repaint();
	}

	public void setRenderSize(Dimension size) {
		mysize = size;
		BufferedImage old = img;
		// fb must be fetched again from the new raster because put writes through it. The old
		// picture is copied to the top left, cropped or bordered with black.
		img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		fb = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		if (old != null)
			img.getGraphics().drawImage(old, 0, 0, null);
	}

	public void setInterpol(boolean interpol) {
		this.interpol = interpol;
	}

	public void paint(Graphics g, boolean scale, Dimension scalesize) {
		if (img == null)
			return;
		// While blanking, messages are drawn on a fresh all-black image, so the picture is hidden
		// but the text stays visible.
		osdManager.processOSDMessage(blanking ? new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB) : img);
		Image pic = osdManager.getReplacedImage();
		// The interpolation hint matters only when the picture is scaled to scalesize.
		if (scale) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpol
					? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g.drawImage(pic, 0, 0, scalesize.width, scalesize.height, null);
		} else
			g.drawImage(pic, 0, 0, null);
	}

	public OSDMessageManager getOSDManager() {
		return osdManager;
	}

	public String toString() {
		return bpp == 2 ? T.__("16 bit true colour") : T.__("8 bit colour");
	}
}
