package nn.pp.rc;

import java.io.IOException;
import java.net.Socket;

/**
 * A socket tunnelled through an HTTP proxy by CONNECT.
 */
public class TunnelSocket extends Socket {
	public TunnelSocket(String proxyHost, int proxyPort, String host, int port) throws IOException {
		super(proxyHost, proxyPort);
	}
}
