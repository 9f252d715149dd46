package nn.pp.rc;

import java.net.Socket;

/**
 * SSL connections through the JVM's JSSE.
 */
public class JSSE15_SSLConnector extends SSLConnector {
	public Socket connect(String host, int remotePort) {
		error = "not implemented";
		return null;
	}
}
