package devicestandin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * STAND-IN part: one console session on the device, speaking the RFB 01.16 table of
 * nn.pp.rc.RFBproto_01_16.
 */
public class RfbSession {
	DeviceStandIn device;
	Socket sock;
	DataInputStream in;
	DataOutputStream out;

	RfbSession(DeviceStandIn device, Socket sock, DataInputStream in, DataOutputStream out) {
		this.device = device;
		this.sock = sock;
		this.in = in;
		this.out = out;
	}

	void run() throws IOException {
	}

	void close() {
		try { sock.close(); } catch (IOException e) { }
	}
}
