/*
 * Tests the RFB client's decoding. An Encoder from devicestandin writes a framebuffer update for a
 * known picture in chosen encodings, RFBHandler_01_16 reads it into its RFBRenderer's image, and
 * check compares that image with the source. run wires the handler to in-memory streams and gives
 * the encoder the pixel format the renderer announces, so both sides agree. Later calls to run
 * replace the renderer and the streams but keep the encoder and its state. One test instead starts
 * a full console session to watch the switch to the 8-bit renderer.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import devicestandin.Encoder;

/** the stand-in's Encoder writes updates of known pictures; the handler's own path decodes them */
public class RendererTest {
	/**
	 * 96 rows make three bands of 32 for picture.
	 */
	static final int S = 96;
	static final int[] COLOURS = { 0, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff };
	static final int[] GREYS = { 0, 0x555555, 0xaaaaaa, 0xffffff }, BW = { 0, 0xffffff };

	Encoder enc = new Encoder();
	RFBHandler_01_16 h = new RFBHandler_01_16();

	/** band 0 blocks of the levels, band 1 one level, band 2 smooth or blocks */
	static BufferedImage picture(int[] levels, boolean smooth) {
		BufferedImage img = new BufferedImage(S, S, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < S; y++)
			for (int x = 0; x < S; x++)
				img.setRGB(x, y, y >= 32 && y < 64 ? levels[1] : y >= 64 && smooth ? x * 2 << 16 | y * 2 << 8 | x + y
						: levels[(x / 12 + y / 8) % levels.length]);
		return img;
	}

	/** sends the renderer's pixel format to the encoder, then encodes and decodes each frame */
	RFBRenderer run(boolean trueColor, int[] encodings, boolean incremental, BufferedImage... frames) throws IOException {
		// repaint does nothing, so the renderer needs no component to paint into.
		h.rdr = new RFBRenderer(null, trueColor) {
			public void repaint() {
			}
		};
		h.rfbProto = new RFBproto_01_16(null, System.out, h);
		h.tmoni = new TrafficMonitor();
		h.repaint_timer = new GenericTimer(300, h);
		h.rdr.setRFBProto(h.rfbProto);
		h.rdr.setRenderSize(new Dimension(S, S));
		// The tight cache is enabled so that updates using the cache encoding can be decoded.
		h.rdr.enableTightCache(true);
		ByteArrayOutputStream pf = new ByteArrayOutputStream();
		h.rfbProto.os = new MonitoringOutputStream(pf);
		h.rdr.sendPixelMsg();
		// The four bytes skipped are SetPixelFormat's message type and padding; the rest are read
		// in RFB order: bits per pixel, depth, big-endian, true colour, the three maxima and the
		// three shifts.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(pf.toByteArray()));
		in.skipBytes(4);
		enc.setPixelFormat(in.readUnsignedByte(), in.readUnsignedByte(), in.readBoolean(), in.readBoolean(),
				in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(),
				in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
		enc.setEncodings(encodings);
		for (int i = 0; i < frames.length; i++) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Only frames after the first are incremental, so the encoder can refer to what the
			// client already holds, as copy-rect and the cache do.
			assertTrue(enc.writeUpdate(new DataOutputStream(b), frames[i], 0, 0, S, S, incremental && i > 0));
			h.rfbProto.is = new MonitoringDataInputStream(new ByteArrayInputStream(b.toByteArray()));
			// Type 0 is FramebufferUpdate, the message readScreenUpdate expects next.
			assertEquals(0, h.rfbProto.readServerMessageType());
			h.readScreenUpdate();
			// End of stream here shows the handler consumed the update exactly.
			assertEquals(-1, h.rfbProto.is.read());
		}
		return h.rdr;
	}

	/** the decoded picture equals src, as the client's pixel format carries it if inFormat */
	void check(BufferedImage src, boolean inFormat, int tolerance) {
		for (int y = 0; y < S; y++)
			for (int x = 0; x < S; x++) {
				int c = src.getRGB(x, y) & 0xffffff, d = h.rdr.img.getRGB(x, y);
				if (inFormat) {
					int q = 0;
					for (int k = 0; k < 3; k++)
						q |= ((c >> 16 - 8 * k & 255) * h.rdr.max[k] + 127) / 255 << h.rdr.shift[k];
					c = RFBRenderer.rgb(q, h.rdr.max, h.rdr.shift);
				}
				for (int s = 0; s < 24; s += 8)
					assertTrue(x + "," + y + ": " + Integer.toHexString(d) + " for " + Integer.toHexString(c),
							Math.abs((c >> s & 255) - (d >> s & 255)) <= tolerance);
			}
	}

	@Test
	public void ackPixelFormatSwitchesTo8BitRenderer() throws Exception {
		// /HWENC no comes ahead of the defaults, so it applies.
		ConsoleTestSupport c = new ConsoleTestSupport(new String[0], "/HWENC", "no");
		try {
			assertTrue(c.waitForPicture(30000));
			RFBHandler hd = c.panel.handler;
			assertSame(hd.rdr16, c.panel.console.rdr);
			// Choosing the LAN fixed encoding and flagging a format change makes the handler ask
			// the device for 8 bpp.
			c.panel.profile.encoding.setFixEncoding(T.__("LAN"));
			hd.pendingFormatChange = true;
			assertNotNull(c.device.waitForLog("SetPixelFormat 8bpp", 10000));
			boolean same = false;
			// Polls up to about 10 seconds until the 8-bit renderer is in use and every channel
			// lies within 43 of the device's picture.
			for (int t = 0; t < 100 && !same; t++, Thread.sleep(100)) {
				BufferedImage d = c.device.screen.render(), a = ComponentWriter.captureScreenByRCCanvasPanel(c.panel.console);
				same = c.panel.console.rdr == hd.rdr8;
				for (int y = 0; y < d.getHeight() && same; y++)
					for (int x = 0; x < d.getWidth() && same; x++)
						for (int k = 0; k < 24; k += 8)
							same &= Math.abs((d.getRGB(x, y) >> k & 255) - (a.getRGB(x, y) >> k & 255)) <= 43;
			}
			assertTrue(same);
		} finally {
			c.close();
		}
	}

	/** an update stops the repaint timer; started again by the next one, it still repeats */
	@Test
	public void repaintTimerRepeatsAfterAnUpdate() throws Exception {
		// One processed update first, since an update stops the repaint timer.
		run(true, new int[] { 0 }, false, picture(COLOURS, true));
		h.repaint_timer.start();
		for (int i = 0; i < 2; i++) {
			// Each of the two rounds clears the flag and expects it set again, so the timer must
			// fire more than once.
			h.repaint_scheduled = false;
			Thread.sleep(700);
			assertTrue(h.repaint_scheduled);
		}
		h.repaint_timer.stop();
	}

	@Test
	public void raw() throws IOException {
		BufferedImage p = picture(COLOURS, true);
		run(true, new int[] { 0 }, false, p);
		check(p, true, 0);
	}

	@Test
	public void copyRectWhereTheScreenScrolls() throws IOException {
		BufferedImage a = picture(COLOURS, true), b = picture(COLOURS, false);
		// b is a moved up by 10 rows, with blocks left in the bottom 10 rows.
		b.getGraphics().drawImage(a.getSubimage(0, 10, S, S - 10), 0, 0, null);
		run(true, new int[] { 1, 0 }, true, a, b);
		assertEquals("[copy-rect, raw]", enc.getEncodingName());
		check(b, true, 0);
	}

	@Test
	public void hextile() throws IOException {
		BufferedImage p = picture(COLOURS, true);
		run(true, new int[] { 5 }, false, p);
		check(p, true, 0);
	}

	@Test
	public void tightFiltersAndStreams() throws IOException {
		BufferedImage a = picture(COLOURS, true), b = picture(COLOURS, false);
		// Frames a, b, a exercise state kept across updates; the second run reuses the same
		// encoder with the renderer in the other pixel setup.
		run(true, new int[] { 7 | 1 << 8 }, true, a, b, a);
		check(a, true, 0);
		run(false, new int[] { 7 | 9 << 8 | 8 << 12 }, false, a);
		check(a, true, 0);
	}

	@Test
	public void tightSubformats() throws IOException {
		int[][] pics = { BW, GREYS, GREYS, COLOURS };
		for (int sub = 1; sub <= 4; sub++) {
			BufferedImage p = picture(pics[sub - 1], false);
			// The pictures for sub 1 to 4 are BW, GREYS, GREYS and COLOURS; they are compared
			// without format conversion, so they must come back exact.
			run(false, new int[] { 7 | 6 << 8 | sub << 12 }, false, p);
			check(p, false, 0);
		}
	}

	@Test
	public void tightCache() throws IOException {
		BufferedImage a = picture(COLOURS, false), b = picture(GREYS, true);
		// The third frame repeats the first, which the encoder reports as the tight cache.
		run(false, new int[] { 7 | 7 << 8 | 8 << 12, 9 }, false, a, b, a);
		assertEquals("[tight cache]", enc.getEncodingName());
		check(a, true, 0);
	}

	@Test
	public void rawVsc() throws IOException {
		BufferedImage p = picture(COLOURS, false);
		// The same picture must come back exact with either renderer setup.
		run(false, new int[] { 10 | 0x10000 }, false, p);
		check(p, false, 0);
		run(true, new int[] { 10 }, false, p);
		check(p, false, 0);
	}

	@Test
	public void lrleSubencodings() throws IOException {
		int[][] pics = { COLOURS, COLOURS, COLOURS, GREYS, BW, GREYS, BW };
		for (int sub = 0; sub < 14; sub++) {
			BufferedImage p = picture(pics[sub / 2], false);
			// sub picks the picture as pics[sub / 2], the base value 11 when sub % 3 is 0 and 128
			// otherwise, and 5 in bits 8 and up for odd sub; sub 3, for example, gives 11 | 5 << 8
			// | 3 << 12 on GREYS.
			run(true, new int[] { (sub % 3 == 0 ? 11 : 128) | sub << 12 | sub % 2 * 5 << 8 }, false, p);
			check(p, false, 0);
		}
	}

	@Test
	public void automaticPicksJpegForPhotos() throws IOException {
		BufferedImage p = picture(COLOURS, true);
		run(true, new int[] { 255, 128 | 1 << 12 }, false, p);
		assertEquals("[LRLE, JPEG]", enc.getEncodingName());
		// The smooth picture comes back through JPEG, so a channel may differ by up to 48.
		check(p, false, 48);
	}
}
