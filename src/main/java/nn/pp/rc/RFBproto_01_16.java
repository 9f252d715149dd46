package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * RFB protocol version 01.16.
 */
public class RFBproto_01_16 extends RFBproto {
	RFBHandler_01_16 handler;

	int connectionFlags;
	String kbdlayout;
	String message;
	String serverCommand, serverCommandParams;
	boolean osdStateBlanking;
	String osdStateMessage;
	int osdStateTimeout;
	int spCommand;
	Date start, end;
	int updateNRects;
	int updateRectX, updateRectY, updateRectW, updateRectH, updateRectEncoding;
	int copyRectSrcX, copyRectSrcY;
	int ack_bitsPerPixel;
	boolean bigEndian;

	RFBproto_01_16(RFBProfile profile, PrintStream logger, RFBHandler_01_16 handler) {
		super(profile, logger);
		this.handler = handler;
	}

	protected void runInitialHandshake() throws IOException {
	}

	int readServerMessageType() throws IOException { return is.readUnsignedByte(); }
	void readServerInit() throws IOException {}
	void readFramebufferUpdate() throws IOException {}
	void readFramebufferUpdateRectHdr() throws IOException {}
	void prepareUpdateRect() throws IOException {}
	void readCopyRect() throws IOException {}
	int readHWencSize() throws IOException { return 0; }
	void readHWencPadding(int size) throws IOException {}
	void readAckPixelFormat() throws IOException {}
	int readQuitReason() throws IOException { return 0; }
	String readString() throws IOException { return null; }
	void readPing() throws IOException {}
	void readBandwidthRequest() throws IOException {}
	void readVideoSettingsUpdate() throws IOException {}
	void readVideoQualityUpdate() throws IOException {}
	void readKbdLayout() throws IOException {}
	void readConsoleMessage() throws IOException {}
	void readOsdStateMessage() throws IOException {}
	void readServerCommand() throws IOException {}
	void readSasError() throws IOException {}
	SasEvent readSasEvent() throws IOException { return null; }
	void readSpCommand() throws IOException {}
	void readSpSessionTimes() throws IOException {}
	Date readSpTimestamp() throws IOException { return null; }

	void writePingReply(int value) throws IOException {}
	void writeBandwidthTick(byte stage) throws IOException {}
	void writeKeyboardEvent(byte keycode) throws IOException {}
	void writeKvmSwitchEvent(short port) throws IOException {}
	public void writePointerEvent(boolean relative, int x, int y, int z, int buttonMask) throws IOException {}
	void writeSetEncodings(int[] encodings, int len) throws IOException {}
	void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException {}
	void writeFullFramebufferUpdateRequest() throws IOException {}
	void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
			int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) throws IOException {}
	void writeUserPropChangeEvent(String property, String newvalue) throws IOException {}
	void writeVideoSettingsEvent(byte flags, short quality) throws IOException {}
	void writeVideoSettingsRequest(byte flags) throws IOException {}
	void writeVideoRefresh() throws IOException {}
	void writeString(String str) throws IOException {}
	void sendSpCommand(int command) throws IOException {}
	void sendSpCommand(int command, int arg1, int arg2) throws IOException {}
	void sendSpTimestamp(Date pos) throws IOException {}
}
