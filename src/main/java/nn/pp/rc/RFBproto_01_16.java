package nn.pp.rc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * RFB protocol version 01.16: the console's wire format. All numbers are big endian (network byte
 * order); u8/u16/u32 are unsigned, s16/s32/s64 signed; "str16" is a u16 byte count followed by
 * that many UTF-8 bytes; a date is an s64 of milliseconds since 1970. The device stand-in
 * (stubs/devicestandin) follows this table.
 *
 * Handshake, in this order (no type bytes unless shown):
 *   C->S  client init: RFBproto's versionMsgPrefix + "P", padded with zero bytes to 19 bytes (as
 *         MSPProto's protoInitMsg, so the device tells the services on its port apart)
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
 *         (the console asks for 16 bpp RGB565 or 8 bpp BGR233 true colour, little endian)
 *         0 raw           w*h pixels in the client's pixel format (RFB)
 *         1 copy-rect     [u16 srcX][u16 srcY] (RFB)
 *         5 hextile       RFB hextile, 16x16 tiles, Hextile* subencoding masks
 *         7 tight         RFB tight: control byte (low nibble: reset zlib stream 0-3), high nibble
 *                         8 fill [pixel]; 0-7 basic: bits 0-1 stream, bit 2 [u8 filter] follows,
 *                         copy/palette [u8 n-1][n pixels]/gradient; data under 12 bytes raw, else
 *                         [compact length as RFBproto.readCompactLen][zlib, that stream].
 *                         The device's own sub-formats (word's Subenc Tight1Bit..Tight4Bit16Colors
 *                         = 1..4): high nibble 10/11/12/13 = 1-bit b/w, 2-bit grey, 4-bit grey,
 *                         4-bit index into RFBRenderer.VGA, rows packed MSB first to whole bytes,
 *                         data as basic in stream TightStreamId; 15 fill [u8 10..13][u8 code].
 *                         Tight8Bit256Colors: basic tight in 8 bpp
 *         9 tight cache   [u8 mode TightCacheAll/None/Mix] then per 16x16 tile in row order [u8 b]:
 *                         the tile is cache entry b & 127 if mode is All or (Mix and b has
 *                         TightTileCached), else a tight payload follows, stored as entry b & 127
 *        10 raw-VSC       [u8 RawVsc* flags, RawVscIsVsc set][w*h pixels]: with
 *                         RawVscUseServersPixelFormat u16 RGB565 big endian, else the client's
 *                         format in the byte order RawVscBigEndian tells
 *        11, 128 LRLE     [u32 size][size bytes][zero bytes to a multiple of 4]; the size bytes
 *                         (zlib-compressed when the word's ZLIB level is not 0) are the w*h pixels in
 *                         row order as [code][run, if the code's top bit is set: bytes up to the
 *                         first below 255, length 2 + their sum]; code by the word's Subenc: 0,1
 *                         u16 RGB555; 2,3 u8 RGB232; 4,5 u8 VGA index; 6-13 u8 4/3/2/1-bit grey
 *                         (the lossy ones merge close colours into runs)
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
 *   163 SpCommand         [u8 command][u16 arg1][u16 arg2] (SpCommand* codes): the replay's new
 *                         state, Play, Pause or Stop
 *   164 SpSetSessionTimes [u8 0][u16 0][date start][date end] the recorded times a replay session
 *                         plays; sent after the handshake, playing starts with it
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
 *                         by [date] (sendSpTimestamp); SpCommandSetSpeed: arg1 percent of real time
 */
public class RFBproto_01_16 extends RFBproto {
	/**
	 * Sent after versionMsgPrefix. The 16-byte version message leaves 10 bytes for the prefix (10
	 * + "01.16\n").
	 */
	static final String version = "01.16";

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
	}

	/**
	 * Follows the handshake order in the table. No message is skipped or searched for, so each
	 * read must match the device's sequence.
	 */
	protected void runInitialHandshake() throws IOException {
		Msg m = new Msg();
		m.write((versionMsgPrefix + "P").getBytes("ISO-8859-1"));
		// Eight zero bytes pad prefix + "P" (11 bytes) to the 19-byte client init.
		m.write(new byte[8]);
		send(m);

		byte[] v = new byte[16];
		is.readFully(v);
		String sv = new String(v, "ISO-8859-1");
		// Only the prefix is checked. The server's version number is logged, and the client
		// answers with 01.16 either way.
		if (!sv.startsWith(versionMsgPrefix))
			throw new IOException(T.__("not an RFB server") + ": " + sv.trim());
		logger.println(T.__("RFB: server version") + " " + sv.substring(versionMsgPrefix.length()).trim());
		m = new Msg();
		m.write((versionMsgPrefix + version + "\n").getBytes("ISO-8859-1"));
		send(m);

		readHandshakeType(AuthCaps);
		is.readUnsignedByte();
		int caps = is.readUnsignedShort();
		readHandshakeType(SessionChallenge);
		is.readUnsignedByte();
		// The challenge length comes from the wire rather than being fixed at 64.
		byte[] challenge = new byte[is.readUnsignedShort()];
		is.readFully(challenge);

		// The challenge response is used only with a connectId and a device offering
		// AuthHttpSessId. Otherwise user and password go in plain.
		if (profile.connectId != null && (caps & AuthHttpSessId) != 0) {
			byte[] response = new byte[32];
			getChallengeResponse(challenge, response, 0);
			m = new Msg(ChallengeResponse, 0);
			m.writeShort(response.length);
			m.write(response);
		} else {
			byte[] user = String.valueOf(profile.username).getBytes("ISO-8859-1");
			byte[] pass = String.valueOf(profile.password).getBytes("ISO-8859-1");
			m = new Msg(Login, 0);
			m.writeShort(user.length);
			m.writeShort(pass.length);
			m.write(user);
			m.write(pass);
		}
		send(m);
		// A refused login arrives as Quit and ends the handshake with its reason.
		readHandshakeType(AuthAck);
		is.readUnsignedByte();
		logger.println(T.__("RFB: authenticated"));

		int flags = 0;
		if (profile.forensicConsole)
			flags |= ConnectionFlagSasSw;
		if (profile.replaySessionID != 0)
			flags |= ConnectionFlagSp;
		// Keyboard mode is one shifted field, so NoKbd and Filter exclude each other and NoKbd
		// wins.
		if (profile.forensicNoKeyboard)
			flags |= ConnectionFlagSasKbdNoKbd << ConnectionFlagSasKbdShift;
		else if (profile.forensicFilterKeyboard)
			flags |= ConnectionFlagSasKbdFilter << ConnectionFlagSasKbdShift;
		// This message has no type byte. The flags fill the first byte and monitor mode the
		// second.
		m = new Msg(flags, monitorMode ? 1 : 0);
		m.writeShort(profile.portId);
		// The replay messages go into the same Msg, so the whole request reaches the device in one
		// write.
		if (profile.replaySessionID != 0) {
			m.writeHeader(SpSetSession);
			m.writeInt(profile.replaySessionID);
			m.writeHeader(SpSetSessionTimes);
			m.writeDate(profile.replayStartTime);
			m.writeDate(profile.replayEndTime);
			m.writeHeader(SpSetCimId);
			m.writeInt(profile.replayCimId);
		}
		send(m);

		// This is the [u8 0] before the server init; the bodies follow in this fixed order.
		readHandshakeType(0);
		readServerInit();
		connectionFlags = is.readUnsignedByte();
		readKbdLayout();
		readOsdStateMessage();
		// Set only after every handshake body has been read.
		connected = true;
		logger.println(T.__("RFB: connected to") + " \"" + name + "\" " + framebufferWidth + "x" + framebufferHeight);
	}

	/** reads a handshake message type; a Quit ends the handshake with its reason */
	private void readHandshakeType(int expected) throws IOException {
		int type = is.readUnsignedByte();
		if (type == Quit)
			throw new IOException(getQuitReasonMsg(readQuitReason()));
		// Any other type means the stream is out of step, so the connection cannot go on.
		if (type != expected)
			throw new IOException(T.__("protocol error") + ": " + type);
	}

	/**
	 * A u16 byte count, then UTF-8 bytes. A count of 0 gives an empty string.
	 */
	String readStr16() throws IOException {
		byte[] b = new byte[is.readUnsignedShort()];
		is.readFully(b);
		return new String(b, "UTF-8");
	}

	int readServerMessageType() throws IOException { return is.readUnsignedByte(); }

	void readServerInit() throws IOException {
		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		framebufferWidthPadded = is.readUnsignedShort();
		framebufferHeightPadded = is.readUnsignedShort();
		name = readStr16();
	}

	void readFramebufferUpdate() throws IOException {
		int flags = is.readUnsignedByte();
		updateNRects = is.readUnsignedShort();
		// The timestamp is read only to keep the stream aligned.
		if ((flags & FbUpdateFlagTimestamp) != 0)
			is.readLong();
	}

	void readFramebufferUpdateRectHdr() throws IOException {
		updateRectX = is.readUnsignedShort();
		updateRectY = is.readUnsignedShort();
		updateRectW = is.readUnsignedShort();
		updateRectH = is.readUnsignedShort();
		// Read as signed, since the word also carries EncodingParam* bits.
		updateRectEncoding = is.readInt();
	}

	void prepareUpdateRect() throws IOException {
		is_rect = is;
	}

	void readCopyRect() throws IOException {
		copyRectSrcX = is.readUnsignedShort();
		copyRectSrcY = is.readUnsignedShort();
	}

	int readHWencSize() throws IOException { return is.readInt(); }

	void readHWencPadding(int size) throws IOException {
		// Pads to a multiple of 4: size 5 skips 3 and size 8 skips 0, because the outer & 3 turns
		// 4 into 0.
		is.skipBytes((4 - (size & 3)) & 3);
	}

	void readAckPixelFormat() throws IOException {
		is.readUnsignedByte();
		is.readUnsignedShort();
		byte[] pf = new byte[16];
		is.readFully(pf);
		// Of the 16-byte format, only bits per pixel (byte 0) and the big-endian flag (byte 2) are
		// kept.
		ack_bitsPerPixel = pf[0] & 0xff;
		bigEndian = pf[2] != 0;
	}

	int readQuitReason() throws IOException { return is.readUnsignedByte(); }

	String readString() throws IOException {
		is.readUnsignedByte();
		return readStr16();
	}

	void readPing() throws IOException {
		is.readUnsignedByte();
		is.readUnsignedShort();
		is.readInt();
	}

	void readBandwidthRequest() throws IOException {
		is.readUnsignedByte();
		is.readUnsignedShort();
		// The bytes are read and dropped so the next message starts where expected.
		is.readFully(new byte[is.readInt()]);
	}

	void readVideoSettingsUpdate() throws IOException {
		is.readUnsignedByte();
		// n may be 0. vs.values is replaced as a whole.
		int[] v = new int[is.readUnsignedByte()];
		for (int i = 0; i < v.length; i++)
			v[i] = is.readUnsignedShort();
		vs.values = v;
	}

	void readVideoQualityUpdate() throws IOException {
		is.readUnsignedByte();
		is.readUnsignedShort();
	}

	void readKbdLayout() throws IOException {
		kbdlayout = readString();
	}

	void readConsoleMessage() throws IOException {
		message = readString();
	}

	void readOsdStateMessage() throws IOException {
		osdStateBlanking = is.readUnsignedByte() != 0;
		is.readUnsignedByte();
		osdStateTimeout = is.readUnsignedShort();
		osdStateMessage = readStr16();
	}

	void readServerCommand() throws IOException {
		is.readUnsignedByte();
		serverCommand = readStr16();
		serverCommandParams = readStr16();
	}

	void readSasError() throws IOException {
		logger.println(T.__("SAS error:") + " " + getSasErrorMsg(is.readUnsignedByte()));
	}

	SasEvent readSasEvent() throws IOException {
		SasEvent e = new SasEvent();
		e.type = is.readUnsignedByte();
		// The data byte's meaning depends on the type, so it waits in a local. Types other than
		// SasEventInput and SasEventKvmSwitch drop it.
		int data = is.readUnsignedByte();
		is.readUnsignedShort();
		e.time = new Date(is.readLong());
		e.sessionId = is.readInt();
		e.user = readStr16();
		e.address = readStr16();
		if (e.type == SasEventInput) {
			e.inputEvent = new SasEvent.InputEvent();
			e.inputEvent.keycode = data;
		} else if (e.type == SasEventKvmSwitch)
			e.kvmPort = data;
		return e;
	}

	void readSpCommand() throws IOException {
		// Only the command is kept; both arguments are discarded.
		spCommand = is.readUnsignedByte();
		is.readUnsignedShort();
		is.readUnsignedShort();
	}

	void readSpSessionTimes() throws IOException {
		is.readUnsignedByte();
		is.readUnsignedShort();
		start = new Date(is.readLong());
		end = new Date(is.readLong());
	}

	Date readSpTimestamp() throws IOException {
		is.readUnsignedByte();
		is.readUnsignedShort();
		return new Date(is.readLong());
	}

	/** a client message being put together; send writes it in one piece */
	static class Msg extends DataOutputStream {
		Msg() {
			// A message builds in memory and reaches the socket only through send.
			super(new ByteArrayOutputStream());
		}

		Msg(int type) throws IOException {
			this();
			writeByte(type);
		}

		/** most messages: the type and one byte (a value or 0) */
		Msg(int type, int b) throws IOException {
			this(type);
			// writeByte keeps the low 8 bits, so a negative byte argument gives the same wire
			// byte.
			writeByte(b);
		}

		/** a [u8 type][u8 0][u16 0] header, as PingReply and the Sp* messages have */
		void writeHeader(int type) throws IOException {
			writeByte(type);
			writeByte(0);
			writeShort(0);
		}

		void writeStr16(String s) throws IOException {
			byte[] b = s.getBytes("UTF-8");
			writeShort(b.length);
			write(b);
		}

		void writeDate(Date d) throws IOException {
			// A null date is sent as 0 milliseconds.
			writeLong(d == null ? 0 : d.getTime());
		}

		/**
		 * out is the ByteArrayOutputStream this Msg was built on.
		 */
		void writeTo(OutputStream os) throws IOException {
			((ByteArrayOutputStream) out).writeTo(os);
		}
	}

	/**
	 * Synchronized so messages from several threads never interleave on os. flush pushes each
	 * whole message out.
	 */
	private synchronized void send(Msg m) throws IOException {
		m.writeTo(os);
		os.flush();
	}

	void writePingReply(int value) throws IOException {
		Msg m = new Msg();
		m.writeHeader(PingReply);
		m.writeInt(value);
		send(m);
	}

	void writeBandwidthTick(byte stage) throws IOException {
		send(new Msg(BandwidthTick, stage));
	}

	void writeKeyboardEvent(byte keycode) throws IOException {
		send(new Msg(KeyboardEvent, keycode));
	}

	public void writeMouseSyncEvent() throws IOException {
		send(new Msg(MouseSyncEvent));
	}

	void writeKvmSwitchEvent(short port) throws IOException {
		Msg m = new Msg(KvmSwitchEvent, 0);
		m.writeShort(port);
		send(m);
	}

	/**
	 * Relative and absolute events share one layout, so x and y carry dx and dy. writeShort keeps
	 * the low 16 bits, so negative values go as two's complement.
	 */
	public void writePointerEvent(boolean relative, int x, int y, int z, int buttonMask) throws IOException {
		Msg m = new Msg(relative ? PointerEventRelative : PointerEvent, buttonMask);
		m.writeShort(x);
		m.writeShort(y);
		m.writeShort(z);
		send(m);
	}

	/**
	 * Only the first len entries of encodings are sent.
	 */
	void writeSetEncodings(int[] encodings, int len) throws IOException {
		Msg m = new Msg(SetEncodings, 0);
		m.writeShort(len);
		for (int i = 0; i < len; i++)
			m.writeInt(encodings[i]);
		send(m);
	}

	void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException {
		Msg m = new Msg(FramebufferUpdateRequest, incremental ? 1 : 0);
		m.writeShort(x);
		m.writeShort(y);
		m.writeShort(w);
		m.writeShort(h);
		send(m);
	}

	void writeFullFramebufferUpdateRequest() throws IOException {
		// Covers the padded size and is not incremental, so the whole picture comes back.
		writeFramebufferUpdateRequest(0, 0, framebufferWidthPadded, framebufferHeightPadded, false);
	}

	void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
			int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) throws IOException {
		// The type byte and 3 zero bytes come first, then the 16-byte format: 4 single bytes,
		// three u16 maxima, three shifts and 3 zero bytes (4 + 6 + 3 + 3).
		Msg m = new Msg(SetPixelFormat);
		m.write(new byte[3]);
		m.writeByte(bitsPerPixel);
		m.writeByte(depth);
		m.writeByte(bigEndian ? 1 : 0);
		m.writeByte(trueColour ? 1 : 0);
		m.writeShort(redMax);
		m.writeShort(greenMax);
		m.writeShort(blueMax);
		m.writeByte(redShift);
		m.writeByte(greenShift);
		m.writeByte(blueShift);
		m.write(new byte[3]);
		send(m);
	}

	void writeUserPropChangeEvent(String property, String newvalue) throws IOException {
		Msg m = new Msg(UserPropChangeEvent, 0);
		m.writeStr16(property);
		m.writeStr16(newvalue);
		send(m);
	}

	void writeVideoSettingsEvent(byte settingIndex, short value) throws IOException {
		Msg m = new Msg(VideoSettingsEventC2S, settingIndex);
		m.writeShort(value);
		send(m);
	}

	void writeVideoSettingsRequest(byte request) throws IOException {
		send(new Msg(VideoSettingsRequest, request));
	}

	void writeVideoRefresh() throws IOException {
		send(new Msg(VideoRefresh));
	}

	void writeString(String str) throws IOException {
		Msg m = new Msg(UTFString, 0);
		m.writeStr16(str);
		send(m);
	}

	void sendSpCommand(int command) throws IOException {
		sendSpCommand(command, 0, 0);
	}

	void sendSpCommand(int command, int arg1, int arg2) throws IOException {
		Msg m = new Msg(SpCommand, command);
		m.writeShort(arg1);
		m.writeShort(arg2);
		send(m);
	}

	void sendSpTimestamp(Date pos) throws IOException {
		// Seek sends zero arguments and is followed by the position as a date.
		Msg m = new Msg(SpCommand, SpCommandSeek);
		m.writeShort(0);
		m.writeShort(0);
		m.writeDate(pos);
		send(m);
	}
}
