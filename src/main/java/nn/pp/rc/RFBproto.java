package nn.pp.rc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

public abstract class RFBproto extends ErlaConnector implements RCProto {

	private final static boolean debug = false;
	// Strings
	final String versionMsgPrefix = "e-RIC RFB ";

	// Server->Client ids

	static final int FramebufferUpdate = 0;
	/**
	 * Server-to-client ids overlap with the client-to-server ids below, such as 0 and 1. An id is
	 * only meaningful together with its direction.
	 */
	static final int SetColourMapEntries = 1;
	static final int Bell = 2;
	static final int Quit = 3;
    static final int UTFString                 =  7;
	static final int KbdLayout                 =  9;
    static final int OsdState        = 16;
	static final int CapabilityTable           = 18;
	static final int AuthCaps                  = 32;  // challenge/respone capas
	static final int SessionChallenge          = 33;  // session challenge
	static final int AuthAck                   = 34;  // auth ack

	// ext. server -> client ids
	static final int ServerCutText              =  3;
	static final int ServerFbFormat             =128;
	static final int SystemInfo                 =129;
	static final int PasswordChangeReply        =130;
	static final int ConsoleMessage             =131;
	static final int ServerCommand              =132;
	static final int SasEventMsg                =133;
	static final int SasErrorMsg                =134;
	static final int SpTimestamp                =136;

	// Client->Server ids
	static final int SetPixelFormat          = 0;
	static final int FixColourMapEntries     = 1;  // undocumented, support
												   // for X vncviewer!
	static final int SetEncodings            = 2;
	static final int FramebufferUpdateRequest= 3;
	static final int KeyboardEvent           = 4;
	static final int PointerEvent            = 5;
	static final int ScancodeEvent           = 6;
    static final int AckPixelFormat          =19;
	// RFBlib client -> server ids
	static final int Login              = 32;  // login message
	static final int ChallengeResponse  = 33;  // challenge/response message

	// ext. client -> server ids
	static final int SystemInfoRequest           =128;
	static final int TriggerHostReset            =129;
	static final int TriggerHostPower            =130;
	static final int SetKeyboardMapping          =131;
	static final int PasswordChangeRequest       =132;
	static final int MouseStateEvent             =133;
	static final int MouseSyncEvent              =134;
	static final int UserPropChangeEvent         =135;
	static final int CursorChangeEvent           =136;
	static final int PointerEventRelative        =147;
	static final int PingRequest                 =148;
	static final int PingReply                   =149;
	static final int BandwidthRequest            =150;
	static final int BandwidthTick               =151;
	
	// ext. server -> client
	static final int VideoSettingsEventS2C       =  8;
	static final int VideoQualityEventS2C        = 17;
	static final int KvmSwitchEvent              =137;
	
	// ext. client -> server
	static final int VideoSettingsEventC2S       =144;
	static final int VideoSettingsRequest        =145;
	static final int VideoRefresh                =146;
	static final int VideoQualityEventC2S        =152;
	static final int VideoQualityRequest         =153;
	static final byte VSRequestNow               =  1;
	static final byte VSRequestRefuse            =  2;
	
	// SodemRC client<->server
	static final int RCModeRequest 						= 0xa0;
	static final int RCModeReply 						= 0xa1;
	/**
	 * SpSetCimId and RCModeReply both use 0xa1, so the receiver has to know which mode it is in.
	 */
	static final int SpSetCimId 						= 0xa1;
	static final int SpSetSession 						= 0xa2;
	static final int SpCommand 							= 0xa3;
	static final int SpSetSessionTimes  				= 0xa4;

	// specific message bodies
	static final byte RDPEnter                  = 0x00;
	public static final byte RDPLeave                  = 0x01;
	
	/**
	 * The reply codes reuse the values of RDPEnter and RDPLeave; requests and replies differ only
	 * in direction.
	 */
	static final byte RDPEntered                = 0x00;
	static final byte RDPLeft                   = 0x01;  
	static final byte RDPNotAvailable	 = 0x02;//not available or used by someone else (exclusive mode)

	// Quit reasons
	static final int QuitNoPerm 		= 1;
	static final int QuitExclAccess 	= 2;
	static final int QuitRejected		= 3;
	static final int QuitNoSrvPasswd	= 4;
	static final int QuitLoopback		= 5;
	static final int QuitAuthFailed		= 6;
	static final int QuitKVMPortDenied	= 7;
	static final int QuitTooManyClients = 8;
	static final int QuitUnexpected		= 0x10;
	static final int QuitBadProtoVer	= 0x11;
	static final int QuitProtoError		= 0x12;
	static final int QuitInternalError 	= 0x13;
	static final int QuitWrongReplayParameter 	= 0x14;
	
	// Authentication flags
	static final int AuthHttpSessId = 1;
	static final int AuthPlain = 2;
	static final int AuthMD5 = 4;

	// connection initialisation flags
	static final int ConnectionFlagSasHw = 0x01;
	static final int ConnectionFlagSasSw = 0x02;
	static final int ConnectionFlagSp    = 0x04;
	static final int ConnectionFlagSasLocalOnly = 0x08; 

	// for SAS keyboard event handling
	static final int ConnectionFlagSasKbdShift = 4;
	/**
	 * The SAS keyboard mode sits in the connection flags. Read it as (flags >>
	 * ConnectionFlagSasKbdShift) & ConnectionFlagSasKbdMask; for flags 0x25 that gives 2, the
	 * filter mode.
	 */
	static final int ConnectionFlagSasKbdMask = 0x03;
	static final int ConnectionFlagSasKbdNormal   = 0x00; // CTRL/ALT/DEL passes through
	static final int ConnectionFlagSasKbdNoKbd    = 0x01; // CTRL/ALT/DEL is discarded,KVM has no keyboard
	static final int ConnectionFlagSasKbdFilter   = 0x02; // CTRL/ALT/DEL is filtered by the java code
	static final int ConnectionFlagSasKbdAllFilterPb = 0x03; // CTRL/ALT/DEL = All keyboard event are filtered by the java code & Push button on keyboard panel will be used to send ctrl+alt+del



	// flag bits in FramebufferUpdate encoding type or NumberOfRectangles
	static final int FbUpdateFlagTimestamp  = 0x01;

	// Encodings
	static final int EncodingAuto        = 0x00;
	static final int EncodingFix         = 0x01;
	static final int EncodingAdvanced    = 0x02;
	static final String DefaultSelectedEncoding = "auto";
	static final String DefaultFixEncoding      = "videohi";
	static final String DefaultEncodingAdvCR    = "video";
	static final String DefaultEncodingAdvCD    = "color_16bpp";
	
	// raw/basic RFB encodings
	static final int EncodingMask        = 0x000000FF;
    static final int EncodingRaw         = 0x00000000;
    static final int EncodingCopyRect    = 0x00000001;
    static final int EncodingRRE         = 0x00000002;
    static final int EncodingCoRRE       = 0x00000004;
    static final int EncodingHextile     = 0x00000005;
    static final int EncodingZlib        = 0x00000006;
    static final int EncodingTight       = 0x00000007;
	static final int EncodingUseTightCache=0x00000009;
	static final int EncodingRawVSC      = 0x0000000A;
	static final int EncodingLRLESoft    = 0x0000000B;
	static final int EncodingJpeg        = 0x0000000C;
	static final int EncodingLRLEHard    = 0x00000080;
	static final int EncodingDCT         = 0x00000081;
	
	// {HI,SW}/{some SW,}/{some HW,}
	static final int EncodingIsHW            = 0x00000080;
	static final int EncodingAutomaticSW     = 0x0000007F;
	static final int EncodingAutomaticHW     = 0x000000FF;
	
	// encoding parameters
	static final int EncodingParamZLIBShift = 8;            // left shift is <<
	/**
	 * Example: zlib level 6 at bit 8 is 0x600; subencoding 3 at bit 12 is 0x3000. The two 4-bit
	 * fields do not overlap.
	 */
	static final int EncodingParamZLIBMask   = 0x0F << EncodingParamZLIBShift;
	static final int EncodingParamSubencShift = 12;         // left shift is <<
	static final int EncodingParamSubencMask  = 0x0F << EncodingParamSubencShift;
	static final int EncodingParamVideoOptShift = 16;       // left shift is <<
	/**
	 * The video-option and compress flags are single bits at 16 and 17, just above the subencoding
	 * nibble.
	 */
	static final int EncodingParamVideoOptMask = 0x01 << EncodingParamVideoOptShift;
	static final int EncodingParamCompressShift = 17;       // left shift is <<
	static final int EncodingParamCompressMask = 0x01 << EncodingParamCompressShift;
	
	// flags in EncodingParamVideoOpt
	static final int RawVscIsVsc      = 0x0001;             // differentiates raw from rawvsc inside decoder
	static final int RawVscUseServersPixelFormat = 0x0002;  // use server's pixelformat in networkbyteorder, no de-/compression by zlib/jpeg

	static final int RawVscBigEndian  = 0x0004;             // big endian byte order
	
	// hextile subencoding mask bits
	static final int HextileRaw                = 0x00000001;
    static final int HextileBackgroundSpecified= 0x00000002;
    static final int HextileForegroundSpecified= 0x00000004;
    static final int HextileAnySubrects        = 0x00000008;
    static final int HextileSubrectsColoured   = 0x00000010;
    
	// tight encoding: substream id's
	static final int TightStreamId = 3;

	// tight encoding: fill, filter and palette stuff
	static final int TightExplicitFilter = 0x07;
	static final int TightFill = 0x08;
	/**
	 * Shares 0x08 with TightFill, so this check value and the fill subencoding are the same
	 * number.
	 */
	static final int TightCheckForXBitFullColor = 0x08;
	static final int Tight1BitFullColorBlackWhite = 0x0A;
	static final int Tight2BitFullColorGrayscale = 0x0B;
	static final int Tight4BitFullColorGrayscale = 0x0C;
	static final int Tight4BitFullColor16Colors = 0x0D;
	static final int TightFillXBit = 0x0F;
	static final int TightMaxSubencoding = 0x0F;
	
	static final int TightFilterCopy      = 0x00;
	static final int TightFilterPalette   = 0x01;
	static final int TightFilterGradient  = 0x02;
	static final int TightMinToCompress = 12;
	static final int TightMaxRectSize = 65536;
	static final int Tight1BitBlackWhite=1;  // e-ric
	static final int Tight2BitGrayscale =2;  // e-ric
	static final int Tight4BitGrayscale=3;            // e-ric
	static final int Tight4Bit16Colors=4;             // e-ric
	static final int Tight8Bit256Colors=8;            // e-ric
	static final int TightCacheBufferDepth=8;         // e-ric
	static final int TightTileDimension=16;           // e-ric
	static final int TightCacheTag=12;                // e-ric
	static final int TightCacheClientIndex=127;       // e-ric
	static final int TightTileCached=128;             // e-ric
	/**
	 * The leading zero makes this an octal literal, still equal to 0.
	 */
	static final int TightTileNot_Cached=000;         // e-ric
	static final int TightCacheAll=0x00;              // e-ric
	static final int TightCacheNone =0x04;            // e-ric
	static final int TightCacheMix =0x08;             // e-ric

	// e-ric encodings
	static final int LRLESubenc15bitDirectLossy = 0;
	static final int LRLESubenc15bitDirectLossless =  1;
	static final int LRLESubenc7bitDirectLossy = 2;
	static final int LRLESubenc7bitDirectLossless = 3;    //bw
	static final int LRLESubenc4bitPaletteLossy = 4;
	static final int LRLESubenc4bitPaletteLossless = 5;
	static final int LRLESubenc4bitGreyLossy = 6;
	static final int LRLESubenc4bitGreyLossless =  7;
	static final int LRLESubenc3bitGreyLossy = 8;
	static final int LRLESubenc3bitGreyLossless =  9;
	static final int LRLESubenc2bitGreyLossy = 10;
	static final int LRLESubenc2bitGreyLossless =  11;
	static final int LRLESubenc1bitGreyLossy = 12;
	static final int LRLESubenc1bitGreyLossless =  13;

	// PointerEventRelative handling
	static final int PointerMoveAbsolute = 0;
	static final int PointerMoveRelative = 1;

	// eRIC bandwidth control constants
	static final byte BandwidthTickStage1 = 0x01;
	static final byte BandwidthTickStage2 = 0x02;
	
	// ActiveStreamMode
	static final byte UnbufferedInStream = 1;
	static final byte BufferedInStream =   2;

	// BlankScreen state
	static final byte BlankStateDontBlank = 0;
	static final byte BlankStateBlank     = 1;

	// MouseSync mode
	static final byte MouseSyncNorm = 0; 	//Send events normally
	static final byte MouseSyncHard = 1; 	//Send one mouse event just before entering and one just before leaving window
	static final byte MouseSyncFast = 2;	//Send one mouse event when cursor is entering the window

	// tile dimensions
	static final byte tileWidth = 16;
	static final byte tileHeight = 16;

	// SAS event types
	static final int SasEventExistingSession    = 1;
	static final int SasEventExistingKvmSession = 2;
	static final int SasEventUserLoginFailure   = 3;
	static final int SasEventUserSessionOpened  = 4;
	static final int SasEventUserSessionClosed  = 5;
	static final int SasEventKvmSessionOpened   = 6;
	static final int SasEventKvmSessionClosed   = 7;
	static final int SasEventKvmExclusiveOn     = 8;
	static final int SasEventKvmExclusiveOff    = 9;
	static final int SasEventInput              = 10;
	static final int SasEventKvmSwitch          = 11;
	static final int SasEventResetSessions      = 12;

	// SAS error codes
	static final int SasErrorNoInput            = 1;
	static final int SasErrorMissedInputEvent   = 2;
	static final int SasErrorMissedSessionEvent = 3;
	static final int SasErrorMissedOtherEvent   = 4;

	// session playback commands
	static final int SpCommandPlay     = 0;
	static final int SpCommandPause    = 1;
	static final int SpCommandStop     = 2;
	static final int SpCommandSetSpeed = 3;
	static final int SpCommandSeek     = 4;

	// General Variables
	protected PrintStream logger;
	protected boolean connected;
	protected boolean monitorMode;
	protected Socket sock;

	public InputStream sock_instream;
	public MonitoringDataInputStream min;
	public MonitoringOutputStream mout;

	MonitoringDataInputStream is;
	MonitoringDataInputStream is_rect;
	MonitoringOutputStream os;

	String name;

	VideoSettings vs= new VideoSettings();
	

    // Negotiated frame buffer parameters
    int framebufferWidth;   // real width
    /**
     * The padded sizes may exceed the real ones; drawing should clip to the real width and height.
     */
    int framebufferWidthPadded;   // padded width
    int framebufferHeight;  // real height
    int framebufferHeightPadded;   // padded height

	// abstract methods
	abstract void writeUserPropChangeEvent(String property, String newvalue) throws IOException;
	abstract void writeVideoSettingsEvent(byte settingIndex, short value) throws IOException;
	abstract void writeVideoSettingsRequest(byte request) throws IOException;
	abstract void writeVideoRefresh() throws IOException;
	abstract void writeString(String str) throws IOException;
	abstract void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
								    int redMax, int greenMax, int blueMax, int redShift, int greenShift,
									int blueShift) throws IOException;
	abstract void writeFullFramebufferUpdateRequest()throws IOException;

	RFBproto(RFBProfile profile, PrintStream logger) {
		super(profile, logger, "RFB");
		this.profile=profile;
		this.logger=logger;
		connected = false;
	}

	public boolean connected() {
		return connected;
	}

	public void setMonitorMode(boolean val) {
		monitorMode = val;
		// before the connection the client flags of the handshake carry it
		if (connected)
			try {
				writeUserPropChangeEvent("monitor_mode", val ? "yes" : "no");
			} catch (IOException e) {
				logger.println(T.__("Console: can't change monitor mode:") + " " + e);
			}
	}

	/**
	 * Connection attempts run in a fixed order: SSL port, primary port, proxy, secondary port.
	 * Each later step runs only while sock is still null, so the first successful attempt wins.
	 * With sslRequired set, only the SSL attempt is ever made.
	 */
	protected void rfbConnect() throws IOException{
		//Open a connection to the VNC server

		// A secure connection is tried first if it is required or trial and
		// error is allowed. Unless SSL is required, we then fall back to the
		// primary port, a proxy and finally the secondary port.
		if (profile.sslRequired || (!profile.noTrialAndError))
			sock = connectSSL(profile.remoteHost, profile.sslPort);

		// Only use the primary port if not "sslRequired".
		if (sock == null && (!profile.sslRequired))
			sock = connect(profile.remoteHost, profile.primaryPort);

		// The proxy is tried only when useProxy is set. It tunnels to the primary port, not the
		// SSL or secondary one.
		if (sock == null && (!profile.sslRequired) && profile.useProxy)
			sock = connectProxy(profile.proxyHost, profile.proxyPort,
					profile.remoteHost, profile.primaryPort);

		// Only use the secondary port if not "sslRequired" and not
		// "noTrialAndError".
		if (sock == null && (!profile.sslRequired) && (!profile.noTrialAndError))
			sock = connect(profile.remoteHost, profile.secondaryPort);

		// No attempt produced a socket. Failing here keeps the stream setup below from
		// dereferencing a null socket.
		if (sock == null)
			throw new IOException(sockerr + " (" + T.__("no connect options left") + ")");

        // os and is alias the monitoring wrappers mout and min, so bytes sent through either name
        // are counted in the same place.
        mout = new MonitoringOutputStream(sock.getOutputStream());
        os = mout;
        // The raw socket stream is kept in sock_instream next to the buffered min. Reads that
        // bypass the 32 KB buffer and reads through it must not be mixed, or buffered bytes are
        // skipped.
        sock_instream = sock.getInputStream();
        min = new MonitoringDataInputStream(new BufferedInputStream(sock_instream,
                                                                    32768));
        is = min;
    }

	/**
	 * Runs the protocol's initial handshake on the open connection.
	 * @throws IOException 
	 */
	protected abstract void runInitialHandshake() throws IOException;

	/**
	 * Order matters: monitor mode is set before connecting, and the handshake needs the streams
	 * that rfbConnect creates.
	 */
	public void establishConnection() throws IOException{
		// print parameter debug information 
        logger.println(T.__("RFB: construct RFB with the followig profile") + ": " + profile);
        setMonitorMode(profile.initialMoniMode);	//Initilize monitor mode
        rfbConnect();
        runInitialHandshake();
	}

	/**
	 * Unknown quit reasons map to an empty string rather than null, so callers can concatenate the
	 * result without a check.
	 */
	public static String getQuitReasonMsg(int qr) {
		switch(qr) {
			case QuitNoPerm					:	return T.__("no permission");
			case QuitExclAccess				:	return T.__("exclusive access active");
			case QuitRejected				:	return T.__("manually rejected");
			case QuitNoSrvPasswd			:	return T.__("server password disabled");
			case QuitLoopback				:	return T.__("loopback connection is senseless");
			case QuitAuthFailed				:	return T.__("authentication failed");
			case QuitKVMPortDenied			:	return T.__("access to this kvm port denied");
			case QuitTooManyClients			:	return T.__("too many clients active simultaneously");
			case QuitUnexpected				:	return T.__("unexpected server error");
			case QuitBadProtoVer			:	return T.__("bad protocol version");
			case QuitProtoError				:	return T.__("protocol error");
			case QuitInternalError			:	return T.__("internal server error");
			case QuitWrongReplayParameter	:	return T.__("wrong replay parameters");
		}
		return "";
	}

	/**
	 * As with quit reasons, an unknown SAS error code yields an empty string.
	 */
	public static String getSasErrorMsg(int errorCode) {
		switch(errorCode) {
			case SasErrorNoInput				:	return T.__("no input events possible");
			case SasErrorMissedInputEvent			:	return T.__("missed input event");
			case SasErrorMissedSessionEvent			:	return T.__("missed session event");
			case SasErrorMissedOtherEvent				:	return T.__("missed other event");
		}
		return "";
	}

	public boolean isSecure() {
		return isSecure;
	}

	public String getSecDesc() {
		return secDesc;
	}
	/**
	 * The socket must have been opened by rfbConnect; calling this before a connection exists
	 * makes sock null. The connected flag is cleared even if close throws.
	 */
	public void close() {
		try {
			sock.close();
		} catch (IOException e) {
			e.printStackTrace(logger);
		}
		connected = false;
	}

	/**
	 * brk must be non-zero, because i % brk would divide by zero. Integer.toHexString sign-extends
	 * negative bytes, so 0x80 prints as FFFFFF80.
	 */
	protected void printBuffer(byte[] buf, int size, int brk){
		for(int i=0;i<size;i++){
			if(i % brk == 0) System.out.println("");
			System.out.print(Integer.toHexString(buf[i]).toUpperCase() + " ");
		}
		System.out.println("");
	}

	/**
	 * Reads a length of one to three bytes. Each of the first two bytes carries 7 bits, low bits
	 * first, with bit 7 as the "more" flag. The third byte contributes all 8 bits.
	 */
	int readCompactLen() throws IOException {
		// Example: bytes 0x90 0x01 give 0x10 | (0x01 << 7) = 144. The largest value, 0x7F 0x7F
		// 0xFF, gives 2^22 - 1 = 4194303.
		int portion = is.readUnsignedByte();
		int len = portion & 0x7f;
		if ((portion & 0x80) != 0) {
			portion = is.readUnsignedByte();
			len |= (portion & 0x7f) << 7;
			if ((portion & 0x80) != 0) {
				portion = is.readUnsignedByte();
				// The third byte keeps its top bit as data, because no fourth byte follows.
				len |= (portion & 0xff) << 14;
			}
		}
		return len;
	}

}
