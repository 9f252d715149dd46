package devicestandin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import nn.pp.rc.RFBRenderer;

/**
 * STAND-IN part: encodes the device's screen for one console session, in the pixel format and
 * encodings that console asked for (rectangle payloads as in nn.pp.rc.RFBproto_01_16's table).
 * The first encoding of the client's list that it knows is used; the automatic words 127/255
 * let it pick: copy-rect where the screen scrolled, JPEG for big many-coloured areas, else the
 * listed tight (127) or LRLE (255) word.
 */
public class Encoder {
	static final int RAW = 0, COPYRECT = 1, HEXTILE = 5, TIGHT = 7, TIGHTCACHE = 9, RAWVSC = 10, LRLE = 11,
			JPEG = 12, LRLE_HW = 128, AUTO_SW = 127, AUTO_HW = 255;
	static final int BAND = 32, TILE = 16, CACHE = 128;

	int bpp = 2;
	boolean bigEndian;
	int[] max = RFBRenderer.MAX565, shift = RFBRenderer.SHIFT565;
	int[] encodings = new int[0];
	int[] last;
	int lastW, lastH;
	Deflater[] zs = new Deflater[4];
	boolean resetStreams = true;
	HashMap<IntBuffer, Integer> cache = new HashMap<IntBuffer, Integer>();
	IntBuffer[] cacheKeys = new IntBuffer[CACHE];
	int cacheNext;
	String name = "none";

	/** from the client's SetPixelFormat (true colour, 8 or 16 bits per pixel) */
	public void setPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
			int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) {
		bpp = bitsPerPixel / 8;
		this.bigEndian = bigEndian;
		max = new int[] { redMax, greenMax, blueMax };
		shift = new int[] { redShift, greenShift, blueShift };
		resetStreams = true;
		cache.clear();
		last = null;
	}

	/** from the client's SetEncodings */
	public void setEncodings(int[] encodings) {
		this.encodings = encodings;
	}

	boolean listed(int e) {
		for (int i = 0; i < encodings.length; i++)
			if ((encodings[i] & 0xff) == e)
				return true;
		return false;
	}

	/** the encoding word used for the screen: the first known one of the list */
	int mainWord() {
		for (int i = 0; i < encodings.length; i++) {
			int e = encodings[i] & 0xff;
			if (e == RAW || e == HEXTILE || e == TIGHT || e == RAWVSC || e == LRLE || e == JPEG || e == LRLE_HW)
				return encodings[i];
			if (e == AUTO_HW)
				return listedAfter(i, LRLE_HW, LRLE_HW | 1 << 12);
			if (e == AUTO_SW)
				return listedAfter(i, TIGHT, TIGHT | 5 << 8);
		}
		return RAW;
	}

	int listedAfter(int i, int e, int dflt) {
		for (i++; i < encodings.length; i++)
			if ((encodings[i] & 0xff) == e)
				return encodings[i];
		return dflt;
	}

	/**
	 * Writes one FramebufferUpdate message (type byte included) for the requested region of
	 * screen. Incremental requests send only what changed since the last update; with nothing
	 * changed nothing is written.
	 * @return true if a message was written
	 */
	public boolean writeUpdate(DataOutputStream out, BufferedImage screen, int x, int y, int w, int h,
			boolean incremental) throws IOException {
		int W = screen.getWidth(), H = screen.getHeight();
		int[] cur = screen.getRGB(0, 0, W, H, null, 0, W);
		for (int i = 0; i < cur.length; i++)
			cur[i] &= 0xffffff;
		if (last == null || lastW != W || lastH != H) {
			last = new int[W * H];
			lastW = W;
			lastH = H;
			cache.clear();
			incremental = false;
		}
		w = Math.min(w, W - x);
		h = Math.min(h, H - y);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(body);
		Set<String> used = new LinkedHashSet<String>();
		int n = 0;
		boolean auto = listed(AUTO_SW) || listed(AUTO_HW);
		if (incremental && (auto || listed(COPYRECT)) && scroll(b, cur, x, y, w, h)) {
			used.add("copy-rect");
			n++;
		}
		for (int by = y; by < y + h; by += BAND) {
			int bh = Math.min(BAND, y + h - by), x0 = x, x1 = x + w;
			if (incremental) {
				x0 = x + w;
				x1 = x;
				for (int j = by; j < by + bh; j++)
					for (int i = x; i < x + w; i++)
						if (cur[j * W + i] != last[j * W + i]) {
							x0 = Math.min(x0, i);
							x1 = Math.max(x1, i + 1);
						}
				if (x0 >= x1)
					continue;
			}
			int rw = x1 - x0;
			int[] px = new int[rw * bh];
			for (int j = 0; j < bh; j++) {
				System.arraycopy(cur, (by + j) * W + x0, px, j * rw, rw);
				System.arraycopy(cur, (by + j) * W + x0, last, (by + j) * W + x0, rw);
			}
			int word = mainWord();
			if (auto && rw * bh >= 1024 && colours(px, 257).size() > 256)
				word = JPEG;
			else if ((word & 0xff) == TIGHT && listed(TIGHTCACHE))
				word = TIGHTCACHE | word & ~0xff;
			used.add(rect(b, px, x0, by, rw, bh, word));
			n++;
		}
		if (n == 0)
			return false;
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(n);
		body.writeTo(out);
		name = used.toString();
		return true;
	}

	/** the name of the encoding the last update used, for the log */
	public String getEncodingName() {
		return name;
	}

	/**
	 * Finds rows or columns of the changed area that moved vertically or sideways since the last
	 * frame and sends them as a copy-rect; the last frame is moved the same way.
	 */
	boolean scroll(DataOutputStream b, int[] cur, int x, int y, int w, int h) throws IOException {
		int x0 = x + w, x1 = x, y0 = y + h, y1 = y;
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if (cur[j * lastW + i] != last[j * lastW + i]) {
					x0 = Math.min(x0, i);
					x1 = Math.max(x1, i + 1);
					y0 = Math.min(y0, j);
					y1 = Math.max(y1, j + 1);
				}
		if (x0 >= x1)
			return false;
		int bw = x1 - x0, bh = y1 - y0;
		long[] rn = new long[bh], ro = new long[bh], cn = new long[bw], co = new long[bw];
		for (int j = 0; j < bh; j++)
			for (int i = 0; i < bw; i++) {
				int a = cur[(y0 + j) * lastW + x0 + i], o = last[(y0 + j) * lastW + x0 + i];
				rn[j] = rn[j] * 31 + a;
				ro[j] = ro[j] * 31 + o;
				cn[i] = cn[i] * 31 + a;
				co[i] = co[i] * 31 + o;
			}
		int[] v = shift(rn, ro), s = shift(cn, co);
		boolean vert = v[0] >= s[0];
		if (!vert)
			v = s;
		if (v[0] < 8)
			return false;
		int dx = vert ? x0 : x0 + v[2], dy = vert ? y0 + v[2] : y0, rw = vert ? bw : v[3], rh = vert ? v[3] : bh;
		int sx = vert ? dx : dx + v[1], sy = vert ? dy + v[1] : dy;
		int[] src = crop(last, lastW, sx, sy, rw, rh);
		for (int j = 0; j < rh; j++)
			System.arraycopy(src, j * rw, last, (dy + j) * lastW + dx, rw);
		header(b, dx, dy, rw, rh, COPYRECT);
		b.writeShort(sx);
		b.writeShort(sy);
		return true;
	}

	/**
	 * The shift d of the lines (rows or columns, as hashes) whose longest run of new line j =
	 * old line j + d covers the most changed lines; @return {changed lines, d, start, length}
	 */
	static int[] shift(long[] hn, long[] ho) {
		int n = hn.length;
		int[] best = new int[4];
		for (int d = 1 - n; d < n; d++) {
			int run = 0, score = 0;
			for (int j = Math.max(0, -d); j < Math.min(n, n - d); j++) {
				if (hn[j] != ho[j + d]) {
					run = score = 0;
					continue;
				}
				run++;
				if (d != 0 && hn[j] != ho[j] && ++score > best[0])
					best = new int[] { score, d, j - run + 1, run };
			}
		}
		return best;
	}

	void header(DataOutputStream b, int x, int y, int w, int h, int word) throws IOException {
		b.writeShort(x);
		b.writeShort(y);
		b.writeShort(w);
		b.writeShort(h);
		b.writeInt(word);
	}

	/** writes one rectangle of RGB pixels; @return the encoding's name */
	String rect(DataOutputStream b, int[] rgb, int x, int y, int w, int h, int word) throws IOException {
		header(b, x, y, w, h, word);
		int sub = word >> 12 & 15, level = word >> 8 & 15;
		switch (word & 0xff) {
			case HEXTILE:
				hextile(b, pixels(rgb), w, h);
				return "hextile";
			case TIGHT:
				tight(b, rgb, w, h, sub, level);
				return "tight";
			case TIGHTCACHE:
				tightCache(b, rgb, w, h, sub, level);
				return "tight cache";
			case RAWVSC:
				boolean video = (word & 0x10000) != 0;
				b.writeByte(1 | (video ? 2 : bigEndian ? 4 : 0));
				for (int i = 0; i < rgb.length; i++)
					if (video)
						b.writeShort(q(rgb[i] >> 16 & 255, 31) << 11 | q(rgb[i] >> 8 & 255, 63) << 5 | q(rgb[i] & 255, 31));
					else
						writePixel(b, pixel(rgb[i]));
				return "raw-VSC";
			case LRLE:
			case LRLE_HW:
				byte[] d = lrle(rgb, sub);
				if (level > 0)
					d = deflate(new Deflater(level), d, true);
				b.writeInt(d.length);
				b.write(d);
				b.write(new byte[-d.length & 3]);
				return "LRLE";
			case JPEG:
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				img.setRGB(0, 0, w, h, rgb, 0, w);
				ByteArrayOutputStream jpg = new ByteArrayOutputStream();
				ImageIO.write(img, "jpg", jpg);
				b.writeInt(jpg.size());
				jpg.writeTo(b);
				return "JPEG";
		}
		int[] px = pixels(rgb);
		for (int i = 0; i < px.length; i++)
			writePixel(b, px[i]);
		return "raw";
	}

	static int q(int v, int max) {
		return (v * max + 127) / 255;
	}

	static int lum(int rgb) {
		return ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
	}

	static int vga(int rgb) {
		int best = 0, bestD = Integer.MAX_VALUE;
		for (int i = 0; i < 16; i++) {
			int d = 0;
			for (int s = 0; s < 24; s += 8) {
				int c = (rgb >> s & 255) - (RFBRenderer.VGA[i] >> s & 255);
				d += c * c;
			}
			if (d < bestD) {
				best = i;
				bestD = d;
			}
		}
		return best;
	}

	int pixel(int rgb) {
		int p = 0;
		for (int c = 0; c < 3; c++)
			p |= q(rgb >> (16 - 8 * c) & 255, max[c]) << shift[c];
		return p;
	}

	int[] pixels(int[] rgb) {
		int[] px = new int[rgb.length];
		for (int i = 0; i < px.length; i++)
			px[i] = pixel(rgb[i]);
		return px;
	}

	/** the w x h pixels at x, y of a with the row length stride */
	static int[] crop(int[] a, int stride, int x, int y, int w, int h) {
		int[] r = new int[w * h];
		for (int j = 0; j < h; j++)
			System.arraycopy(a, (y + j) * stride + x, r, j * w, w);
		return r;
	}

	void writePixel(DataOutputStream b, int p) throws IOException {
		if (bpp == 1)
			b.writeByte(p);
		else if (bigEndian)
			b.writeShort(p);
		else {
			b.writeByte(p);
			b.writeByte(p >> 8);
		}
	}

	static Set<Integer> colours(int[] px, int limit) {
		Set<Integer> s = new HashSet<Integer>();
		for (int i = 0; i < px.length && s.size() < limit; i++)
			s.add(px[i]);
		return s;
	}

	/** RFB hextile: background fill and one-row subrectangles, or raw tiles */
	void hextile(DataOutputStream b, int[] px, int w, int h) throws IOException {
		for (int ty = 0; ty < h; ty += TILE)
			for (int tx = 0; tx < w; tx += TILE) {
				int tw = Math.min(TILE, w - tx), th = Math.min(TILE, h - ty);
				int[] t = crop(px, w, tx, ty, tw, th);
				HashMap<Integer, Integer> count = new HashMap<Integer, Integer>();
				int bg = t[0];
				for (int i = 0; i < t.length; i++) {
					Integer c = count.get(t[i]);
					count.put(t[i], c == null ? 1 : c + 1);
					if (count.get(t[i]) > count.get(bg))
						bg = t[i];
				}
				boolean coloured = count.size() > 2;
				ByteArrayOutputStream subs = new ByteArrayOutputStream();
				DataOutputStream s = new DataOutputStream(subs);
				int n = 0, fg = bg;
				for (int j = 0; j < th; j++)
					for (int i = 0; i < tw;) {
						int c = t[j * tw + i], k = i;
						while (k < tw && t[j * tw + k] == c)
							k++;
						if (c != bg) {
							if (coloured)
								writePixel(s, c);
							s.writeByte(i << 4 | j);
							s.writeByte(k - i - 1 << 4);
							fg = c;
							n++;
						}
						i = k;
					}
				if (n > 255 || subs.size() + 2 * bpp + 2 > t.length * bpp) {
					b.writeByte(1);
					for (int i = 0; i < t.length; i++)
						writePixel(b, t[i]);
					continue;
				}
				b.writeByte(2 | (n > 0 ? 8 | (coloured ? 16 : 4) : 0));
				writePixel(b, bg);
				if (n > 0) {
					if (!coloured)
						writePixel(b, fg);
					b.writeByte(n);
					subs.writeTo(b);
				}
			}
	}

	/**
	 * One tight payload (RFB tight, little changed): fill, palette up to 16 colours, gradient
	 * for many colours in 16 bpp, else copy; sub-formats 1 to 4 send X-bit codes.
	 */
	void tight(DataOutputStream b, int[] rgb, int w, int h, int sub, int level) throws IOException {
		int reset = resetStreams ? 15 : 0;
		resetStreams = false;
		if (reset != 0)
			for (int i = 0; i < 4; i++)
				zs[i] = new Deflater(level);
		if (sub >= 1 && sub <= 4) {
			int ctl = 9 + sub, bits = sub == 1 ? 1 : sub == 2 ? 2 : 4;
			int[] code = new int[rgb.length];
			for (int i = 0; i < code.length; i++)
				code[i] = sub == 4 ? vga(rgb[i]) : q(lum(rgb[i]), (1 << bits) - 1);
			if (colours(code, 2).size() == 1) {
				b.writeByte(0xf0 | reset);
				b.writeByte(ctl);
				b.writeByte(code[0]);
				return;
			}
			b.writeByte(ctl << 4 | reset);
			tightData(b, 3, pack(code, w, h, bits), level);
			return;
		}
		int[] px = pixels(rgb);
		Set<Integer> cs = colours(px, 257);
		if (cs.size() == 1) {
			b.writeByte(0x80 | reset);
			writePixel(b, px[0]);
		} else if (cs.size() <= 16) {
			b.writeByte(0x50 | reset);
			b.writeByte(1);
			b.writeByte(cs.size() - 1);
			HashMap<Integer, Integer> idx = new HashMap<Integer, Integer>();
			for (Integer c : cs) {
				idx.put(c, idx.size());
				writePixel(b, c);
			}
			int[] code = new int[px.length];
			for (int i = 0; i < px.length; i++)
				code[i] = idx.get(px[i]);
			tightData(b, 1, pack(code, w, h, cs.size() == 2 ? 1 : 8), level);
		} else if (bpp == 2 && cs.size() > 256) {
			b.writeByte(0x60 | reset);
			b.writeByte(2);
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			DataOutputStream dd = new DataOutputStream(d);
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++) {
					int k = j * w + i, diff = 0;
					for (int c = 0; c < 3; c++) {
						int left = i > 0 ? px[k - 1] >> shift[c] & max[c] : 0;
						int up = j > 0 ? px[k - w] >> shift[c] & max[c] : 0;
						int ul = i > 0 && j > 0 ? px[k - w - 1] >> shift[c] & max[c] : 0;
						int pred = Math.max(0, Math.min(max[c], left + up - ul));
						diff |= ((px[k] >> shift[c] & max[c]) - pred & max[c]) << shift[c];
					}
					writePixel(dd, diff);
				}
			tightData(b, 2, d.toByteArray(), level);
		} else {
			b.writeByte(reset);
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			DataOutputStream dd = new DataOutputStream(d);
			for (int i = 0; i < px.length; i++)
				writePixel(dd, px[i]);
			tightData(b, 0, d.toByteArray(), level);
		}
	}

	/** rows of codes packed MSB first to whole bytes */
	static byte[] pack(int[] code, int w, int h, int bits) {
		int rowBytes = (w * bits + 7) / 8;
		byte[] d = new byte[rowBytes * h];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				d[j * rowBytes + i * bits / 8] |= code[j * w + i] << (8 - bits - i * bits % 8);
		return d;
	}

	void tightData(DataOutputStream b, int stream, byte[] d, int level) throws IOException {
		if (d.length < 12) {
			b.write(d);
			return;
		}
		zs[stream].setLevel(level);
		byte[] z = deflate(zs[stream], d, false);
		int n = z.length;
		b.writeByte(n & 0x7f | (n > 0x7f ? 0x80 : 0));
		if (n > 0x7f) {
			b.writeByte(n >> 7 & 0x7f | (n > 0x3fff ? 0x80 : 0));
			if (n > 0x3fff)
				b.writeByte(n >> 14);
		}
		b.write(z);
	}

	static byte[] deflate(Deflater z, byte[] d, boolean finish) {
		z.setInput(d);
		if (finish)
			z.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int k;
		do {
			k = z.deflate(buf, 0, buf.length, finish ? Deflater.NO_FLUSH : Deflater.SYNC_FLUSH);
			out.write(buf, 0, k);
		} while (k == buf.length || finish && !z.finished());
		return out.toByteArray();
	}

	/** tight cache: 16x16 tiles; a tile seen before is sent as its index into the client's cache */
	void tightCache(DataOutputStream b, int[] rgb, int w, int h, int sub, int level) throws IOException {
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(tiles);
		int hits = 0, n = 0;
		for (int ty = 0; ty < h; ty += TILE)
			for (int tx = 0; tx < w; tx += TILE, n++) {
				int tw = Math.min(TILE, w - tx), th = Math.min(TILE, h - ty);
				int[] tile = crop(rgb, w, tx, ty, tw, th);
				int[] k = new int[tile.length + 1];
				k[0] = tw;
				System.arraycopy(tile, 0, k, 1, tile.length);
				IntBuffer key = IntBuffer.wrap(k);
				Integer idx = cache.get(key);
				if (idx != null) {
					t.writeByte(128 | idx);
					hits++;
					continue;
				}
				idx = cacheNext++ % CACHE;
				if (cacheKeys[idx] != null)
					cache.remove(cacheKeys[idx]);
				cacheKeys[idx] = key;
				cache.put(key, idx);
				t.writeByte(idx);
				tight(t, tile, tw, th, sub, level);
			}
		b.writeByte(hits == n ? 0x00 : hits == 0 ? 0x04 : 0x08);
		tiles.writeTo(b);
	}

	/** LRLE: runs of codes of the sub-encoding's width; the lossy ones merge close colours */
	static byte[] lrle(int[] rgb, int sub) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		boolean lossy = sub % 2 == 0;
		for (int i = 0; i < rgb.length;) {
			int code = lrleCode(rgb[i], sub), k = i + 1;
			while (k < rgb.length && (lossy ? close(rgb[k], rgb[i]) : lrleCode(rgb[k], sub) == code))
				k++;
			int n = k - i, flag = n > 1 ? (sub <= 1 ? 0x8000 : 0x80) : 0;
			if (sub <= 1)
				d.writeShort(code | flag);
			else
				d.writeByte(code | flag);
			for (n -= 2; n >= 0; n -= 255)
				d.writeByte(Math.min(n, 255));
			i = k;
		}
		return out.toByteArray();
	}

	static boolean close(int a, int b) {
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((a >> s & 255) - (b >> s & 255)) > 16)
				return false;
		return true;
	}

	static int lrleCode(int rgb, int sub) {
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		switch (sub >> 1) {
			case 0: return q(r, 31) << 10 | q(g, 31) << 5 | q(b, 31);
			case 1: return q(r, 3) << 5 | q(g, 7) << 2 | q(b, 3);
			case 2: return vga(rgb);
		}
		return q(lum(rgb), (1 << 7 - (sub >> 1)) - 1);
	}
}
