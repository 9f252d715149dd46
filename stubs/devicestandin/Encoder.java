package devicestandin;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * STAND-IN part: encodes the device's screen for one console session, in the pixel format and
 * encodings that console asked for.
 */
public class Encoder {
	/** from the client's SetPixelFormat */
	public void setPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
			int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) {
	}

	/** from the client's SetEncodings */
	public void setEncodings(int[] encodings) {
	}

	/**
	 * Writes one FramebufferUpdate message (type byte included) for the requested region of
	 * screen. Incremental requests send only what changed since the last update; with nothing
	 * changed nothing is written.
	 * @return true if a message was written
	 */
	public boolean writeUpdate(DataOutputStream out, BufferedImage screen, int x, int y, int w, int h,
			boolean incremental) throws IOException {
		return false;
	}

	/** the name of the encoding the last update used, for the log */
	public String getEncodingName() {
		return "none";
	}
}
