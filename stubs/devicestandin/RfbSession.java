package devicestandin;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * STAND-IN part: one console session on the device, speaking the RFB 01.16 table of
 * nn.pp.rc.RFBproto_01_16: handshake and login, then the message loop. An update thread answers
 * the FramebufferUpdateRequests. Every write to out holds the lock on out and flushes.
 */
public class RfbSession {
	static final String VERSION = "e-RIC RFB 01.16\n";
	static final int QuitAuthFailed = 6, QuitBadProtoVer = 0x11, QuitProtoError = 0x12;

	DeviceStandIn device;
	Socket sock;
	DataInputStream in;
	DataOutputStream out;
	Encoder encoder = new Encoder();
	/** the logged in user, or "session" after a SESSION_ID login */
	public String user;
	public int connectionFlags;
	public boolean monitorMode;
	private int[] request;	// pending update request x, y, w, h, incremental
	private volatile boolean open = true;
	private String encoding;	// the last one logged

	RfbSession(DeviceStandIn device, Socket sock, DataInputStream in, DataOutputStream out) {
		this.device = device;
		this.sock = sock;
		this.in = in;
		this.out = out;
	}

	void run() throws IOException {
		if (!handshake())
			return;
		device.addSession(this);
		device.control.joined(this);
		device.forensics.opened(this);
		Thread t = new Thread("device-updates") {
			public void run() {
				updateLoop();
			}
		};
		t.setDaemon(true);
		t.start();
		try {
			synchronized (out) {
				out.writeByte(148);		// PingRequest
				out.writeByte(0);
				out.writeShort(0);
				out.writeInt(1);
				out.writeByte(150);		// BandwidthRequest
				out.writeByte(0);
				out.writeShort(0);
				out.writeInt(16384);
				out.write(new byte[16384]);
				out.flush();
			}
			send(131, device.name + ": " + user + " logged in");	// ConsoleMessage
			messageLoop();
		} finally {
			open = false;
			synchronized (this) { notifyAll(); }
			device.removeSession(this);
			device.control.left(this);
			device.forensics.closed(this);
			device.log("session of " + user + " closed");
		}
	}

	private boolean handshake() throws IOException {
		out.write(VERSION.getBytes("ISO-8859-1"));
		out.flush();
		byte[] v = new byte[16];
		in.readFully(v);
		if (!new String(v, "ISO-8859-1").equals(VERSION))
			return quit(QuitBadProtoVer, "bad protocol version \"" + new String(v, "ISO-8859-1").trim() + "\"");
		byte[] challenge = DeviceStandIn.challenge();
		out.writeByte(32);		// AuthCaps: AuthHttpSessId | AuthPlain
		out.writeByte(0);
		out.writeShort(1 | 2);
		out.writeByte(33);		// SessionChallenge
		out.writeByte(0);
		out.writeShort(challenge.length);
		out.write(challenge);
		out.flush();
		int type = in.readUnsignedByte();
		in.readUnsignedByte();
		if (type == 32) {
			int ul = in.readUnsignedShort(), pl = in.readUnsignedShort();
			byte[] u = new byte[ul], p = new byte[pl];
			in.readFully(u);
			in.readFully(p);
			user = new String(u, "ISO-8859-1");
			if (!device.accepts(user, new String(p, "ISO-8859-1")))
				return quit(QuitAuthFailed, "login failed: user " + user);
			device.log("login: user " + user);
		} else if (type == 33) {
			byte[] r = new byte[in.readUnsignedShort()];
			in.readFully(r);
			user = "session";
			if (!device.acceptsResponse(challenge, new String(r, "ISO-8859-1")))
				return quit(QuitAuthFailed, "login failed: session id");
			device.log("login: session id");
		} else
			return quit(QuitProtoError, "unexpected login message " + type);
		out.writeByte(34);		// AuthAck
		out.writeByte(0);
		out.flush();

		connectionFlags = in.readUnsignedByte();
		monitorMode = in.readUnsignedByte() != 0;
		int portId = in.readUnsignedShort();
		device.log("client flags 0x" + Integer.toHexString(connectionFlags) + " monitor " + monitorMode + " port " + portId);
		if ((connectionFlags & 4) != 0 && !device.forensics.setReplay(this, in))	// SpSetSession, SpSetSessionTimes, SpSetCimId
			return quit(0x14, "no recording for that replay");
		if (device.control.refused())
			return quit(2, "exclusive access active");	// QuitExclAccess
		out.writeByte(0);
		out.writeShort(device.width);
		out.writeShort(device.height);
		out.writeShort(device.width);
		out.writeShort(device.height);
		writeStr16(device.name);
		out.writeByte(connectionFlags);
		out.writeByte(0);
		writeStr16(device.kbdLayout);
		out.writeByte(device.osdBlanking ? 1 : 0);
		out.writeByte(0);
		out.writeShort(device.osdTimeout);
		writeStr16(device.osdMessage);
		out.flush();
		return true;
	}

	/** sends Quit with the reason, logs it and ends the session */
	private boolean quit(int reason, String why) throws IOException {
		device.log(why + ", Quit " + reason);
		device.forensics.quit(this, reason);
		synchronized (out) {
			out.writeByte(3);
			out.writeByte(reason);
			out.flush();
		}
		return false;
	}

	private void messageLoop() throws IOException {
		while (true) {
			int type = in.readUnsignedByte();
			switch (type) {
			case 0: {	// SetPixelFormat
				in.readFully(new byte[3]);
				int bpp = in.readUnsignedByte(), depth = in.readUnsignedByte();
				boolean big = in.readUnsignedByte() != 0, tc = in.readUnsignedByte() != 0;
				int rm = in.readUnsignedShort(), gm = in.readUnsignedShort(), bm = in.readUnsignedShort();
				int rs = in.readUnsignedByte(), gs = in.readUnsignedByte(), bs = in.readUnsignedByte();
				in.readFully(new byte[3]);
				device.log("SetPixelFormat " + bpp + "bpp depth " + depth + (tc ? " true colour" : " colour map"));
				synchronized (out) {
					encoder.setPixelFormat(bpp, depth, big, tc, rm, gm, bm, rs, gs, bs);
					out.writeByte(19);		// AckPixelFormat
					out.writeByte(0);
					out.writeShort(0);
					out.writeByte(bpp);
					out.writeByte(depth);
					out.writeByte(big ? 1 : 0);
					out.writeByte(tc ? 1 : 0);
					out.writeShort(rm);
					out.writeShort(gm);
					out.writeShort(bm);
					out.writeByte(rs);
					out.writeByte(gs);
					out.writeByte(bs);
					out.write(new byte[3]);
					out.flush();
				}
				break;
			}
			case 2: {	// SetEncodings
				in.readUnsignedByte();
				int[] enc = new int[in.readUnsignedShort()];
				StringBuffer sb = new StringBuffer("SetEncodings");
				for (int i = 0; i < enc.length; i++) {
					enc[i] = in.readInt();
					sb.append(" 0x").append(Integer.toHexString(enc[i]));
				}
				device.log(sb.toString());
				synchronized (out) {
					encoder.setEncodings(enc);
				}
				break;
			}
			case 3: {	// FramebufferUpdateRequest; the incremental ones are too many to log
				int[] r = new int[5];
				r[4] = in.readUnsignedByte();
				for (int i = 0; i < 4; i++)
					r[i] = in.readUnsignedShort();
				if (r[4] == 0)
					device.log("FramebufferUpdateRequest " + r[0] + "," + r[1] + " " + r[2] + "x" + r[3]);
				synchronized (this) {
					request = r;
					notifyAll();
				}
				break;
			}
			case 4: {
				int code = in.readUnsignedByte();
				device.log("KeyboardEvent 0x" + Integer.toHexString(code));
				if (!device.control.acceptsInput(this)) break;
				device.input.key(code);
				device.forensics.key(this, code);
				break;
			}
			case 5: {
				int mask = in.readUnsignedByte(), x = in.readUnsignedShort(), y = in.readUnsignedShort();
				int wheel = in.readShort();
				device.log("PointerEvent " + x + "," + y + " buttons " + mask + " wheel " + wheel);
				if (!device.control.acceptsInput(this)) break;
				device.input.pointer(mask, x, y, wheel);
				break;
			}
			case 147: {
				int mask = in.readUnsignedByte(), dx = in.readShort(), dy = in.readShort(), wheel = in.readShort();
				device.log("PointerEventRelative " + dx + "," + dy + " buttons " + mask + " wheel " + wheel);
				if (!device.control.acceptsInput(this)) break;
				device.input.pointerRelative(mask, dx, dy, wheel);
				break;
			}
			case 134:
				device.log("MouseSyncEvent");
				device.input.mouseSync();
				break;
			case 137: {
				in.readUnsignedByte();
				int port = in.readUnsignedShort();
				device.log("KvmSwitchEvent " + port);
				device.input.kvmSwitch(port);
				device.forensics.kvmSwitch(this, port);
				break;
			}
			case 7: {
				in.readUnsignedByte();
				String line = readStr16();
				device.log("UTFString " + line);
				device.control.chat(this, line);
				break;
			}
			case 135: {
				in.readUnsignedByte();
				String prop = readStr16(), value = readStr16();
				device.log("UserPropChangeEvent " + prop + "=" + value);
				device.control.userProp(this, prop, value);
				if (prop.equals("exclusive_mode"))
					device.forensics.exclusive(this, value.equals("active"));
				break;
			}
			case 144: {
				int index = in.readUnsignedByte(), value = in.readUnsignedShort();
				device.log("VideoSettingsEventC2S " + index + "=" + value);
				device.video.set(index, value);
				break;
			}
			case 145: {
				int kind = in.readUnsignedByte();
				device.log("VideoSettingsRequest " + kind);
				device.video.request(this, kind);
				break;
			}
			case 146:
				device.log("VideoRefresh");
				synchronized (this) { request = new int[] { 0, 0, device.width, device.height, 0 }; notifyAll(); }
				break;
			case 149:
				in.readUnsignedByte();
				in.readUnsignedShort();
				device.log("PingReply " + in.readInt());
				break;
			case 151:
				device.log("BandwidthTick " + in.readUnsignedByte());
				break;
			case 163: {
				int cmd = in.readUnsignedByte(), a1 = in.readUnsignedShort(), a2 = in.readUnsignedShort();
				Date at = cmd == Forensics.SEEK ? new Date(in.readLong()) : null;
				device.log("SpCommand " + cmd + " " + a1 + " " + a2 + (at != null ? " " + at : ""));
				device.forensics.spCommand(this, cmd, a1, at);
				break;
			}
			default:
				quit(QuitProtoError, "unknown message type " + type);
				return;
			}
		}
	}

	/** answers the pending update request; an incremental one waits until the screen changed */
	private void updateLoop() {
		try {
			while (open) {
				int[] r;
				synchronized (this) {
					while (open && request == null)
						wait();
					r = request;
				}
				if (!open)
					return;
				BufferedImage img = device.forensics.screen(this);
				boolean sent;
				synchronized (out) {
					sent = encoder.writeUpdate(out, img, r[0], r[1], r[2], r[3], r[4] != 0);
					out.flush();
				}
				String enc = encoder.getEncodingName() + " 0x" + Integer.toHexString(encoder.mainWord());
				if (sent && !enc.equals(encoding))
					device.log("encoding " + (encoding = enc));
				synchronized (this) {
					if (sent && request == r)
						request = null;
					else if (!sent)
						wait(40);
				}
			}
		} catch (Exception e) {
			if (open)
				device.log("updates: " + e);
		}
	}

	/** sends [u8 type][u8 0] and the strings as str16 */
	void send(int type, String... strings) throws IOException {
		synchronized (out) {
			out.writeByte(type);
			out.writeByte(0);
			for (String str : strings)
				writeStr16(str);
			out.flush();
		}
	}

	void writeStr16(String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		out.writeShort(b.length);
		out.write(b);
	}

	String readStr16() throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	void close() {
		try { sock.close(); } catch (IOException e) { }
	}
}
