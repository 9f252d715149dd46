/*
 * Runs a binary protocol over a socket that lets a remote device read and write sectors of a local
 * drive or image through DriveAccess. initializeMSPConnection must run first. It connects, sends a
 * fixed init block, checks and answers the server version, then authenticates by login or
 * challenge. It announces the medium and checks each step with processResponse. processProtocol
 * then loops: it reads one type byte per message and dispatches to a handler that reads the rest
 * of the message and writes any reply. Senders and handlers are synchronized and share the
 * streams, the version flag and the sector buffers.
 */
package nn.pp.drvredir;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.text.MessageFormat;

import nn.pp.rc.ErlaConnector;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

class MSPProto extends ErlaConnector{
	/**
	 * Its 11 bytes are padded with zeros to 19 bytes by sendClientInit.
	 */
	static final String protoInitMsg = "e-RIC MSP P";	
	/**
	 * Sent back as the client version after a server version is accepted, whatever version the
	 * server offered.
	 */
	static final String mspProtocolVersion = "e-RIC MSP 01.02\n";
	
	// Message types
	static final int MSP_TYPE_LOGIN = 0;
	static final int MSP_TYPE_RQ_CONNECTION = 1;
	static final int MSP_TYPE_SEND_DATA = 2;
	static final int MSP_TYPE_QUIT_CONNECTION = 3;
	static final int MSP_TYPE_PING = 4;
	static final int MSP_TYPE_PONG = 5;
	static final int MSP_TYPE_SESSION_ID = 6;
	static final int MSP_TYPE_RSP_CONNECTION = 128;
	static final int MSP_TYPE_RQ_DATA = 129;
	static final int MSP_TYPE_DATA_ACK = 130;

	// Quit reasons
	static final int MSP_QUIT_USER_CANCELLED = 0;
	static final int MSP_QUIT_DEVICE_CANCELLED = 1;

	// Data message reasons
	static final int MSP_DATA_OKAY = 0;
	static final int MSP_DATA_ERROR = 1;
	static final int MSP_DATA_NO_CD = 2;
	static final int MSP_DATA_NOT_COMPLETE = 3;
	
	// Connection response messages
	static final int MSP_CONNECTION_RESP_OKAY = 0;
	static final int MSP_CONNECTION_RESP_NOT_AVAILABLE = 1;
	static final int MSP_CONNECTION_RESP_ALREADY_CONNECTED = 2;
	static final int MSP_CONNECTION_RESP_ALREADY_IMAGE = 3;
	static final int MSP_CONNECTION_RESP_PROTOCOL_ERROR = 4;
	static final int MSP_CONNECTION_RESP_AUTH_FAILED = 5;
	static final int MSP_CONNECTION_RESP_NO_PERMISSION = 6;
	static final int MSP_CONNECTION_RESP_INTERNAL_ERROR = 7;
	static final int MSP_CONNECTION_RESP_NO_SUCH_MS_INDEX = 8;

	// Drive types
	static final int MSP_DISC_TYPE_CDROM = 0;
	static final int MSP_DISC_TYPE_FLOPPY = 1;
	static final int MSP_DISC_TYPE_REMOVABLE = 2;
	static final int MSP_DISC_TYPE_SOLID=3;	
	/**
	 * Disc type sent by sendMediumRemoval to announce that no medium is present.
	 */
	static final int MSP_DISC_NONE = 255;
		
	RFBProfile profile;
	PrintStream logger;
	DriveAccess drvAccess;
	/**
	 * Set by initializeMSPConnection; it picks the read-only flag in connection requests and
	 * decides whether incoming write data is applied.
	 */
	boolean writeSupport;
	/**
	 * Written only in the protocol 1.2 connection request layout.
	 */
	int msIndex;
	
	MSPProto(RFBProfile prof, PrintStream logger, DriveAccess drvAccess, int msIndex) {
		super(prof, logger, "MSP");
		this.profile = prof;
		this.logger = logger;
		this.drvAccess = drvAccess;
		this.msIndex = msIndex;
	}

	static void debug(String s) {
	}

	void initializeMSPConnection(boolean writeSupport) throws Exception{
		this.writeSupport = writeSupport;
		connectNetwork();
		sendClientInit();
		negotiateProtocolVersion();
		// Login is used only when both username and password are set; otherwise the session-id
		// challenge is answered.
		if (profile.username != null && profile.password != null) {
			sendLogin(profile.username, profile.password);
		} else {
			sendAuth();
		}
		// The first response answers the authentication, the second the connection request.
		processResponse();
		sendConnectionRequest(false);
		processResponse();
	}

	void closeConnection(boolean sendQuitMessage) {
		// A second call, or a call before connecting, does nothing.
		if (!connected) return;
		if (sendQuitMessage)
			try {
				sendQuitMessage(MSP_QUIT_USER_CANCELLED);
			} catch (Exception e) {
			}
		disconnectNetwork();
		connected = false;
	}

	void processProtocol() throws IOException {
		int type;

		if (!connected) throw new IOException("Cannot process protocol, not connected.");

		while (connected) {
			// The mask reads the type as unsigned, so 129 matches its case label instead of
			// becoming a negative byte.
			type = (is.readByte() & 0xFF);
			switch (type) {
				case MSP_TYPE_QUIT_CONNECTION : processQuitMessage(); break;
				case MSP_TYPE_PING : processPingMessage(); break;
				case MSP_TYPE_PONG : processPongMessage(); break;
				// Each handler reads its whole message body, which keeps the next readByte on a
				// type byte.
				case MSP_TYPE_RQ_DATA : processDataRequestMessage(); break;
				case MSP_TYPE_SEND_DATA : processSendDataMessage(); break;
				// An unknown type has no known length and cannot be skipped, so the loop ends with
				// an IOException.
				default : 
					debug("Unknown MSP message received: " + 
						Integer.toHexString(type));
					throw new IOException("Unknown protocol message received.");
			}
		}

	}
	
	void sendMediumRemoval() throws IOException {
		sendConnectionRequest(true);
	}

	void sendMediumChange() throws IOException {
		sendConnectionRequest(false);
	}

	private Socket sock;
	private DataInputStream is;
	private DataOutputStream os;
	private boolean connected = false;
	private boolean supportProto_1_2 = false;

	private void connectNetwork() throws IOException {
		logger.println("Connecting Drive Redirection to "+profile.remoteHost);

        // SSL is tried first when required or when trial and error is allowed. The plain port is
        // tried only if SSL is not required, and the proxy last, and only if configured.
        if (profile.sslRequired || !profile.noTrialAndError) sock = connectSSL(profile.remoteHost, profile.sslPort);
		if (sock == null && !profile.sslRequired)  sock = connect(profile.remoteHost, profile.primaryPort);
		if (sock == null && !profile.sslRequired && profile.useProxy)  sock = connectProxy(profile.proxyHost, profile.proxyPort, profile.remoteHost, profile.primaryPort);
		if (sock == null)  
			throw new IOException(sockerr + " (" + T.__("no connect options left") + ")");

		
		// Set to connected because we're just about ready to communicate.
		connected = true;

		// Setup input and output streams
		os = new DataOutputStream(sock.getOutputStream());
		is = new DataInputStream(new BufferedInputStream(sock.getInputStream(),
			32768)); // 32k input buffer 
	}
	
	private void disconnectNetwork() {
		try {
			sock.close();
		} catch (IOException e) {
			e.printStackTrace(logger);
		}
	}
	
	private synchronized void sendClientInit() throws IOException {
		debug("Sending Client initialization message.");
		// 11 bytes of text followed by 8 zeros give 19 bytes in total.
		os.write(protoInitMsg.getBytes());
		// Pad out non-used data.
		for (int i = protoInitMsg.length() ; i < 16 + 3 ; i ++)
			os.write(0);
	}

	private synchronized void negotiateProtocolVersion() throws IOException {
		byte[] b = new byte[16];
		int serverMajor, serverMinor;

		debug("Reading server version message.");
		// Expects exactly 16 bytes of the form "e-RIC MSP " + two digits + '.' + two digits +
		// newline; anything else throws.
		is.readFully(b);
		   
		// Is this a valid MS server?
		if (b[0] == 'e' && b[1]=='-' && b[2]=='R' && b[3]=='I'  && b[4]=='C'  && b[5]==' '  && 
		b[6] =='M' && b[7]=='S' && b[8]=='P' && b[9]==' '&&
		b[10] >= '0' && b[10] <= '9' && b[11] >= '0' && b[11] <= '9' && b[12] == '.' &&
		b[13] >= '0' && b[13] <= '9' && b[14] >= '0' && b[14] <= '9' && b[15] == '\n') {
			// From "01.02" this gives major 1 and minor 2.
			serverMajor = 10 * (b[10] - '0') + (b[11] - '0');
			serverMinor = 10 * (b[13] - '0') + (b[14] - '0');
			
			debug("MSP server supports protocol version " + serverMajor + 
				"." + serverMinor+".");

			// 1.2 gives 1002 and enables the newer request layout; 1.1 gives 1001 and keeps the
			// older one; 2.0 gives 2000 and also enables it.
			int version = serverMajor * 1000 + serverMinor;
			
			if (version >= 1002) supportProto_1_2 = true;

			// Send version message.
			debug("Sending Client version message.");
			os.write(mspProtocolVersion.getBytes());
		} else 
			throw new IOException(MessageFormat.format(
			T.__("Host {0} hasn't a valid server version"), 
			profile.remoteHost));

	}

	private synchronized void sendLogin(String user, String pass) throws IOException {
		debug("Logging in. Username: " + user);
		os.writeByte(MSP_TYPE_LOGIN);
		os.writeByte(0); // Reserved
		// Both lengths go out as unsigned 16-bit values before the raw name and password bytes.
		os.writeShort(user.length() & 0xFFFF);
		os.writeShort(pass.length() & 0xFFFF);

		os.write(user.getBytes(), 0, user.length());
		os.write(pass.getBytes(), 0, pass.length());
	}
	
	private synchronized void sendAuth() throws Exception {
		debug("Sending session id.");
		// After this type byte the server replies with a 73-byte challenge message.
		os.writeByte(MSP_TYPE_SESSION_ID);

		byte[] challenge_msg = new byte[73];
		byte[] challenge = new byte[64];

debug("1");

		is.readFully(challenge_msg);

		// The first 9 bytes are skipped; bytes 9 to 72 form the 64-byte challenge.
		System.arraycopy(challenge_msg, 9, challenge, 0, challenge.length);

		// The 41-byte reply is the 9-byte ASCII prefix followed by 32 bytes that
		// getChallengeResponse fills from offset 9.
		byte[] response = new byte[9 + 32];
	
		System.arraycopy("MSP RESP=".getBytes("ISO-8859-1"), 0, response, 0, 9);

		getChallengeResponse(challenge, response, 9);

		os.write(response);
		os.flush();
	}
	
	private synchronized void processResponse() throws IOException {
		int reason;
		int ack;

		debug("Processing connection response message.");
		// The message type byte is discarded. At end of stream read returns -1, which matches no
		// reason and lands in the default case.
		is.read();
		ack = is.read(); reason = is.read();
		debug("Got connection response, ack = " + ack + ", reason = " + reason);
						
		// Success needs a nonzero ack and a reason of 0. Every other pair throws, with the reason
		// picking the text: ack 0 and reason 5 gives "Authentication failed.", and ack 0 with
		// reason 0 gives "Other response error: 0".
		if (ack != MSP_CONNECTION_RESP_OKAY && reason == MSP_CONNECTION_RESP_OKAY) {
			debug("Successfully logged in.");
			return;
		}

		switch (reason) {
			case MSP_CONNECTION_RESP_NOT_AVAILABLE:
				throw new IOException("Drive Redirection not available.");
			case MSP_CONNECTION_RESP_ALREADY_CONNECTED:
				throw new IOException("There is already a Drive Reconnection active on this device.");
			case MSP_CONNECTION_RESP_ALREADY_IMAGE:
				throw new IOException("Another virtual image is already set on this device.");
			case MSP_CONNECTION_RESP_NO_PERMISSION:
				throw new IOException("You are not allowed to establish Drive Redirection.");
			case MSP_CONNECTION_RESP_AUTH_FAILED:
				throw new IOException("Authentication failed.");
			case MSP_CONNECTION_RESP_NO_SUCH_MS_INDEX:
				throw new IOException("Mass storage index not available.");
			default:
				throw new IOException("Other response error: " + reason);
		}
	}

	private synchronized void sendConnectionRequest(boolean noMedium) throws IOException {
		int driveType;

		// Has medium?
		if (noMedium) driveType = MSP_DISC_NONE;
		else driveType = drvAccess.getMSPDriveType();

		// Both layouts are 12 bytes. The 1.2 layout adds the index and mode bytes and moves the
		// reserved field before the sector size; the older one has a reserved short after it.
		if (supportProto_1_2) {
			os.write(MSP_TYPE_RQ_CONNECTION); // Msg type
			os.write(msIndex); // Ms index
			os.write(0); // Mode
			// 0 marks the medium writable, 1 read-only.
			os.write(writeSupport ? 0 : 1); // Read only?
			os.write(driveType); // Disc type
			os.write(0); // Reserved
			os.writeShort(drvAccess.getSectorSize() & 0xFFFF); // Sector size
			os.writeInt(drvAccess.getSectorNo()); // Number of sectors
		} else {
			os.write(MSP_TYPE_RQ_CONNECTION); // Msg type
			os.write(0); // Reserved
			os.write(writeSupport ? 0 : 1); // Read only?
			os.write(driveType); // Disc type
			os.writeShort(drvAccess.getSectorSize() & 0xFFFF); // Sector size
			os.writeShort(0); // Reserved
			os.writeInt(drvAccess.getSectorNo()); // Number of sectors
		}
	} 

	private String getQuitReason(int reason) {
		switch (reason) {
			case MSP_QUIT_USER_CANCELLED:
				return "User cancelled connection";
			case MSP_QUIT_DEVICE_CANCELLED:
				return "Device cancelled connection";
		}
		return "Unknown quit reason";
	}

	
	private synchronized void sendQuitMessage(int reason) throws IOException {
		debug("Sending quit message, reason = " + getQuitReason(reason) + 
			" (" + reason + ")");
		os.write(MSP_TYPE_QUIT_CONNECTION);
		// Only the low 8 bits of the reason go on the wire.
		os.write(reason & 0xFF);
	}
	
	private synchronized void processPingMessage() throws IOException {
		debug("Got ping message, sending pong.");
		// The pong is a bare type byte with no body.
		os.write(MSP_TYPE_PONG);	
	}

	private synchronized void processPongMessage() throws IOException {
		debug("Got pong message.");
	}
	
	private synchronized void processQuitMessage() throws IOException {
		int reason = is.readByte() & 0xFF;
		debug("Got quit message, reason = " + getQuitReason(reason) +
			" (" + reason + ")");
		// A quit message always ends processProtocol through this exception, carrying the reason
		// text.
		throw new IOException(getQuitReason(reason));
	}


	/**
	 * Reused across messages; they only grow, to the largest request seen.
	 */
	private byte[] readbuf = null;
	private byte[] writebuf = null;

	private void checkReadBufSize(int newSize) {
		if (readbuf == null || readbuf.length < newSize) readbuf = new byte[newSize];
	}

	private void checkWriteBufSize(int newSize) {
		if (writebuf == null || writebuf.length < newSize) writebuf = new byte[newSize];
	}


	private synchronized void processDataRequestMessage() throws IOException {
		debug("Reading data request message.");
		int count;
		int code;
		int sectorSize = drvAccess.getSectorSize();
		long startsec;

		is.read(); // Reserved.
		count = is.readShort() & 0xFFFF;
		// Masked to unsigned 32 bits, so the start sector ranges up to 4294967295 instead of going
		// negative.
		startsec = is.readInt() & 0xFFFFFFFFL;
				
		debug("Requested "+count+" sectors beginning from "+startsec);

		code = MSP_DATA_OKAY;

		// Enlarge read buffer if neccesary.
		try {
			// count is at most 65535; for example 16 sectors of 2048 bytes need 32768 bytes.
			checkReadBufSize(count * sectorSize);
		} catch (Exception e) {
			code = MSP_DATA_ERROR;
			logger.println("Could not incerase read buffer.");
			e.printStackTrace();
		}

		if (code == MSP_DATA_OKAY) {
			try {
				drvAccess.readCDSectors(startsec, count, readbuf);
			} catch (Exception e) {
				code = MSP_DATA_NO_CD;
				e.printStackTrace();
			}
		}

		// On any error the reply still goes out, but with count, sector size and payload all
		// empty; a read that throws reports code 2.
		if (code != MSP_DATA_OKAY) count = 0;

		// The reply header is 12 bytes: type, code, count, sector size, then 6 reserved bytes.
		os.writeByte(MSP_TYPE_SEND_DATA);
		os.writeByte(code & 0xFF);
		os.writeShort(code == MSP_DATA_OKAY ? count & 0xFFFF : 0);
		os.writeShort(code == MSP_DATA_OKAY ? sectorSize & 0xFFFF : 0);
		os.writeShort(0); // Reserved
		os.writeInt(0); // Reserved
		
		if (code == MSP_DATA_OKAY)
			os.write(readbuf, 0, count * sectorSize);
	}

	private synchronized void processSendDataMessage() throws IOException {
		int count;
		int sectorSize;
		long startsec;

		is.readByte();

		count = is.readShort() & 0xFFFF;
		sectorSize = is.readShort() & 0xFFFF;
		is.readShort(); // Reserved
		startsec = is.readInt() & 0xFFFFFFFFL;

		checkWriteBufSize(count * sectorSize);
		// The payload is always read in full, even when nothing is written, so the stream stays
		// aligned with the next message.
		is.readFully(writebuf, 0, count * sectorSize);

		// 1 acknowledges the write, 0 reports failure
		int ack = 0;

		try {
			if (writeSupport){
				drvAccess.writeCDSectors(startsec, count, writebuf);
				ack = 1;
			} else {
				debug(  "Cannot write data because device is read only.");
			}
		} catch (Exception e) {
			logger.println("Could not write drive sectors.");
			e.printStackTrace();
		}

		// The ack is 1 only when the medium is writable and writeCDSectors returned normally.
		os.writeByte(MSP_TYPE_DATA_ACK);
		os.writeByte(ack & 0xFF);
	}
}
