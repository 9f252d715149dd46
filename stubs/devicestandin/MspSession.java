package devicestandin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * STAND-IN part: the device's mass storage service, one redirected drive per session, speaking
 * nn.pp.drvredir.MSPProto's messages: version, login (user/password or session id challenge),
 * connection response, connection request, then the device's data requests. It reads the
 * medium's ISO 9660 primary volume descriptor (byte 32768), logs and shows its volume id, and
 * writes sectors on write() (and with --msp-write); the client acknowledges a write only when
 * write support is on.
 */
public class MspSession {
	static final String VERSION = "e-RIC MSP 01.02\n";
	static final int RSP_AUTH_FAILED = 5, RSP_PROTOCOL_ERROR = 4;
	static final String[] TYPES = { "CD-ROM", "floppy", "removable", "solid" };

	DeviceStandIn device;
	DataInputStream in;
	DataOutputStream out;
	public int msIndex, driveType = 255, sectorSize, sectorNo;
	public boolean readOnly;
	/** the medium's volume id, once read */
	public String volumeId;

	MspSession(DeviceStandIn device, DataInputStream in, DataOutputStream out) {
		this.device = device;
		this.in = in;
		this.out = out;
	}

	/** the device's newest session, or null */
	public static MspSession latest(DeviceStandIn device) {
		List<MspSession> l = device.getSessions(MspSession.class);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	/** draws a line per redirected drive on the device's screen */
	static void draw(DeviceStandIn device, Graphics2D g, int y) {
		g.setColor(Color.white);
		g.setFont(new Font("Monospaced", Font.PLAIN, 16));
		for (MspSession s : device.getSessions(MspSession.class))
			g.drawString(s.toString(), 20, y += 20);
	}

	public String toString() {
		if (driveType == 255)
			return "drive " + msIndex + ": no medium";
		return "drive " + msIndex + ": " + TYPES[driveType & 3] + " " + sectorNo + "x" + sectorSize
				+ (readOnly ? " read-only" : " writable") + (volumeId != null ? " volume \"" + volumeId + "\"" : "");
	}

	void run() throws IOException {
		out.write(VERSION.getBytes("ISO-8859-1"));
		out.flush();
		byte[] v = new byte[16];
		in.readFully(v);
		if (!login())
			return;
		if (in.readUnsignedByte() != 1) {
			respond(0, RSP_PROTOCOL_ERROR);
			device.log("msp: connection request expected");
			return;
		}
		readConnectionRequest();
		respond(1, 0);
		device.addSession(this);
		try {
			mediumConnected();
			loop();
		} finally {
			device.removeSession(this);
			device.log("msp: drive " + msIndex + " session closed");
		}
	}

	private boolean login() throws IOException {
		int type = in.readUnsignedByte();
		boolean ok;
		if (type == 0) {
			in.readUnsignedByte();
			byte[] u = new byte[in.readUnsignedShort()], p = new byte[in.readUnsignedShort()];
			in.readFully(u);
			in.readFully(p);
			String user = new String(u, "ISO-8859-1");
			ok = device.accepts(user, new String(p, "ISO-8859-1"));
			device.log("msp: login user " + user + (ok ? "" : " failed"));
		} else {
			byte[] challenge = DeviceStandIn.challenge();
			out.write("MSP CHAL=".getBytes("ISO-8859-1"));
			out.write(challenge);
			out.flush();
			byte[] r = new byte[41];
			in.readFully(r);
			ok = device.acceptsResponse(challenge, new String(r, 9, 32, "ISO-8859-1"));
			device.log("msp: login session id" + (ok ? "" : " failed"));
		}
		respond(ok ? 1 : 0, ok ? 0 : RSP_AUTH_FAILED);
		return ok;
	}

	private void respond(int ack, int reason) throws IOException {
		synchronized (out) {
			out.writeByte(128);
			out.writeByte(ack);
			out.writeByte(reason);
			out.flush();
		}
	}

	/** the rest of a 1.2 connection request, after its type byte */
	private void readConnectionRequest() throws IOException {
		msIndex = in.readUnsignedByte();
		in.readUnsignedByte();
		readOnly = in.readUnsignedByte() != 0;
		driveType = in.readUnsignedByte();
		in.readUnsignedByte();
		sectorSize = in.readUnsignedShort();
		sectorNo = in.readInt();
		volumeId = null;
		device.log("msp: " + this);
	}

	/**
	 * asks for the 2048 bytes at 32768, where an ISO 9660 primary volume descriptor sits, then
	 * writes the --msp-write text
	 */
	private void mediumConnected() throws IOException {
		if (driveType == 255 || sectorSize == 0)
			return;
		synchronized (out) {
			out.writeByte(129);
			out.writeByte(0);
			out.writeShort(Math.max(1, 2048 / sectorSize));
			out.writeInt(32768 / sectorSize);
			out.flush();
		}
		if (device.mspWriteText != null)
			write(device.mspWriteSector, device.mspWriteText.getBytes("ISO-8859-1"));
	}

	/** sends the data to the client for the sectors from start on; its answer is logged */
	public void write(long start, byte[] data) throws IOException {
		int count = (data.length + sectorSize - 1) / sectorSize;
		synchronized (out) {
			out.writeByte(2);
			out.writeByte(0);
			out.writeShort(count);
			out.writeShort(sectorSize);
			out.writeShort(0);
			out.writeInt((int) start);
			out.write(data);
			out.write(new byte[count * sectorSize - data.length]);
			out.flush();
		}
		device.log("msp: writing " + count + " sectors at " + start);
	}

	private void loop() throws IOException {
		while (true) {
			int type = in.readUnsignedByte();
			switch (type) {
			case 1:
				readConnectionRequest();
				mediumConnected();
				break;
			case 2: {
				int code = in.readUnsignedByte(), count = in.readUnsignedShort(), size = in.readUnsignedShort();
				in.readFully(new byte[6]);
				byte[] d = new byte[count * size];
				in.readFully(d);
				if (code != 0)
					device.log("msp: read failed, code " + code);
				else if (new String(d, 1, 5, "ISO-8859-1").equals("CD001")) {
					volumeId = new String(d, 40, 32, "ISO-8859-1").trim();
					device.log("msp: volume id \"" + volumeId + "\"");
				} else
					device.log("msp: no ISO 9660 volume descriptor");
				break;
			}
			case 130:
				device.log("msp: write " + (in.readUnsignedByte() == 1 ? "acknowledged" : "refused"));
				break;
			case 3:
				device.log("msp: quit, reason " + in.readUnsignedByte());
				return;
			default:
				device.log("msp: unknown message " + type);
				return;
			}
		}
	}
}
