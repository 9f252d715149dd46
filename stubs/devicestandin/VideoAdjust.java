package devicestandin;

import static nn.pp.rc.VideoSettings.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;

/**
 * STAND-IN part: the device's video settings (indexed as nn.pp.rc.VideoSettings). It applies
 * them to the picture as a capture would: brightness and the contrasts change the colours, the
 * clock stretches the lines and the offsets move the picture. Every change goes to all sessions
 * as VideoSettingsEventS2C.
 */
public class VideoAdjust {
	static final int CLOCK_OK = 1056;
	DeviceStandIn device;
	private int[] values = { 64, 64, 64, 64, CLOCK_OK, 16, 128, 128 };
	/** the values at the last VSRequestNow, which VSRequestRefuse goes back to */
	private int[] saved = values.clone();

	VideoAdjust(DeviceStandIn device) {
		this.device = device;
	}

	/** VideoSettingsEventC2S */
	void set(int index, int value) {
		synchronized (this) {
			values[index] = Math.min(value, MAX[index]);
		}
		sendAll();
	}

	/** VideoSettingsRequest: 1 VSRequestNow sends the values, 2 VSRequestRefuse drops the changes since */
	void request(RfbSession s, int kind) throws IOException {
		synchronized (this) {
			if (kind == 1)
				saved = values.clone();
			else
				values = saved.clone();
		}
		if (kind == 1)
			send(s);
		else
			sendAll();
	}

	private void sendAll() {
		for (RfbSession s : device.getSessions(RfbSession.class)) {
			try {
				send(s);
			} catch (IOException e) {
				device.log("video settings to " + s.user + ": " + e);
			}
		}
	}

	private void send(RfbSession s) throws IOException {
		int[] v;
		synchronized (this) {
			v = values.clone();
		}
		synchronized (s.out) {
			s.out.writeByte(8);
			s.out.writeByte(0);
			s.out.writeByte(v.length);
			for (int i = 0; i < v.length; i++)
				s.out.writeShort(v[i]);
			s.out.flush();
		}
	}

	/** changes the picture (TYPE_INT_RGB) in place */
	synchronized void apply(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		int[] dst = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		int[] src = dst.clone();
		int[][] lut = new int[3][256];
		for (int c = 0; c < 3; c++)
			for (int v = 0; v < 256; v++)
				lut[c][v] = Math.max(0, Math.min(255,
						(v - 128) * values[CONTRAST_RED + c] / 64 + 128 + (values[BRIGHTNESS] - 64) * 2));
		int dx = values[OFFSET_X] - 128, dy = values[OFFSET_Y] - 128;
		for (int y = 0; y < h; y++) {
			int sy = y - dy;
			for (int x = 0; x < w; x++) {
				int sx = (x - dx) * values[CLOCK] / CLOCK_OK;
				int p = sy >= 0 && sy < h && sx >= 0 && sx < w ? src[sy * w + sx] : 0;
				dst[y * w + x] = lut[0][p >> 16 & 255] << 16 | lut[1][p >> 8 & 255] << 8 | lut[2][p & 255];
			}
		}
	}
}
