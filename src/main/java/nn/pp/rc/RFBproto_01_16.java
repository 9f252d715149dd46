package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * RFB protocol version 01.16: the console's wire format. All numbers are big endian (network byte
 * order); u8/u16/u32 are unsigned, s16/s32/s64 signed; "str16" is a u16 byte count followed by
 * that many UTF-8 bytes; a date is an s64 of milliseconds since 1970. The device stand-in
 * (stubs/devicestandin) follows this table.
 *
 * Handshake, in this order (no type bytes unless shown):
 *   C->S  client init: "e-RIC RFB P" padded with zero bytes to 19 bytes (as MSPProto's
 *         "e-RIC MSP P", so the device tells the services on its port apart)
 *   S->C  version: versionMsgPrefix + "01.16\n" (16 bytes); C->S the same 16 bytes
 *   S->C  AuthCaps      [u8 32][u8 0][u16 caps: AuthHttpSessId|AuthPlain|AuthMD5]
 *   S->C  SessionChallenge [u8 33][u8 0][u16 n=64][n bytes challenge]
 *   C->S  Login         [u8 32][u8 0][u16 userLen][u16 passLen][user][password]   (ISO-8859-1)
 *     or  ChallengeResponse [u8 33][u8 0][u16 32][32 bytes: ErlaConnector.getChallengeResponse]
 *   S->C  AuthAck       [u8 34][u8 0]          or Quit [u8 3][u8 reason], then the device closes
 *   C->S  client flags  [u8 connection flags asked for][u8 monitor mode 0/1][u16 portId]
 *         asked for: forensic console ConnectionFlagSasSw, replay session ConnectionFlagSp,
 *         keyboard mode (ConnectionFlagSasKbdNoKbd/Filter) << ConnectionFlagSasKbdShift
 *   C->S  only for a replay session: SpSetSession [u8 0xa2][u8 0][u16 0][u32 session id],
 *         SpSetSessionTimes [u8 0xa4][u8 0][u16 0][date start][date end],
 *         SpSetCimId [u8 0xa1][u8 0][u16 0][u32 cim id]
 *   S->C  (or Quit [u8 3][u8 reason] where the device refuses, e.g. QuitExclAccess)
 *         [u8 0] then server init body, connection flags [u8 flags granted],
 *         keyboard layout body, OSD state body (bodies as below)
 *
 * Server -> client messages: [u8 type] then the body
 *   0   FramebufferUpdate [u8 flags][u16 nRects], if flags & FbUpdateFlagTimestamp [date];
 *       then nRects times: [u16 x][u16 y][u16 w][u16 h][s32 encoding word][payload]
 *       payloads by encoding word & EncodingMask (the other bits carry the EncodingParam* fields):
 *         0 raw           w*h pixels in the client's pixel format (RFB)
 *         1 copy-rect     [u16 srcX][u16 srcY] (RFB)
 *         5 hextile       RFB hextile, 16x16 tiles, Hextile* subencoding masks
 *         7 tight         RFB tight (compact lengths as RFBproto.readCompactLen)
 *         9 tight cache   see RFBRenderer
 *        10 raw-VSC       see RFBRenderer
 *        11, 128 LRLE     [u32 size][size bytes, see RFBRenderer][zero bytes to a multiple of 4]
 *        12 JPEG          [u32 size][size bytes of a JPEG file]
 *   2   Bell              (no body)
 *   3   Quit              [u8 reason] (Quit* codes)
 *   7   UTFString         [u8 0][str16] a chat line
 *   8   VideoSettingsEventS2C [u8 0][u8 n][n times u16: the values, indexed as VideoSettings]
 *   9   KbdLayout         [u8 0][str16 layout name]
 *   16  OsdState          [u8 blanking 0/1][u8 0][u16 timeout seconds][str16 message]
 *   17  VideoQualityEventS2C [u8 0][u16 quality]
 *   19  AckPixelFormat    [u8 0][u16 0][16 bytes RFB pixel format]
 *   128 ServerInit body   [u16 width][u16 height][u16 padded width][u16 padded height][str16 name]
 *   131 ConsoleMessage    [u8 0][str16 text]
 *   132 ServerCommand     [u8 0][str16 command][str16 parameters]
 *   133 SasEventMsg       [u8 SasEvent* type][u8 data: key code for SasEventInput, port for
 *                         SasEventKvmSwitch][u16 0][date][u32 session id][str16 user][str16 address]
 *   134 SasErrorMsg       [u8 SasError* code]
 *   136 SpTimestamp       [u8 0][u16 0][date] the time of the replayed picture
 *   148 PingRequest       [u8 0][u16 0][u32 value]
 *   150 BandwidthRequest  [u8 0][u16 0][u32 n][n bytes]
 *   161 RCModeReply       (no body)
 *   163 SpCommand         [u8 command][u16 arg1][u16 arg2] (SpCommand* codes)
 *   164 SpSetSessionTimes [u8 0][u16 0][date start][date end]
 *
 * Client -> server messages:
 *   0   SetPixelFormat    [u8 0][3 bytes 0][16 bytes RFB pixel format: u8 bitsPerPixel, u8 depth,
 *                         u8 bigEndian, u8 trueColour, u16 redMax, greenMax, blueMax,
 *                         u8 redShift, greenShift, blueShift, 3 bytes 0]
 *   2   SetEncodings      [u8 2][u8 0][u16 n][n times s32]
 *   3   FramebufferUpdateRequest [u8 3][u8 incremental][u16 x][u16 y][u16 w][u16 h]
 *   4   KeyboardEvent     [u8 4][u8 key number | 0x80 while pressed]
 *   5   PointerEvent      [u8 5][u8 button mask][u16 x][u16 y][s16 wheel]
 *   7   UTFString         [u8 7][u8 0][str16] a chat line
 *   134 MouseSyncEvent    [u8 134]
 *   135 UserPropChangeEvent [u8 135][u8 0][str16 property][str16 value], e.g.
 *                         "exclusive_mode" "active"/"inactive", "monitor_mode" "yes"/"no"
 *   137 KvmSwitchEvent    [u8 137][u8 0][u16 port]
 *   144 VideoSettingsEventC2S [u8 144][u8 setting index][u16 value]
 *   145 VideoSettingsRequest  [u8 145][u8 VSRequestNow or VSRequestRefuse]
 *   146 VideoRefresh      [u8 146]
 *   147 PointerEventRelative [u8 147][u8 button mask][s16 dx][s16 dy][s16 wheel]
 *   149 PingReply         [u8 149][u8 0][u16 0][u32 value]
 *   151 BandwidthTick     [u8 151][u8 stage]
 *   163 SpCommand         [u8 0xa3][u8 command][u16 arg1][u16 arg2]; SpCommandSeek is followed
 *                         by [date] (sendSpTimestamp)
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
