package nn.pp.rc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket tunnelled through an HTTP proxy by CONNECT: once the proxy answers 2xx, the socket's
 * streams reach host:port.
 */
public class TunnelSocket extends Socket {
	public TunnelSocket(String proxyHost, int proxyPort, String host, int port) throws IOException {
		super(proxyHost, proxyPort);
		try {
			String hp = host + ":" + port;
			OutputStream out = getOutputStream();
			// ISO-8859-1 gives one byte per character of host and port.
			out.write(("CONNECT " + hp + " HTTP/1.0\r\nHost: " + hp + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			String status = readLine();
			// the rest of the header, up to the empty line; read bytewise so no tunnel data is taken
			while (readLine().length() > 0)
				;
			String[] parts = status.split(" ");
			// Only an "HTTP/" status whose code starts with 2 is taken, e.g. "HTTP/1.1 200
			// Connection established".
			if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2"))
				throw new IOException(T.__("proxy refused the tunnel:") + " " + status);
		} catch (IOException e) {
			// Any failure closes the proxy connection before passing the exception on.
			close();
			throw e;
		}
	}

	private String readLine() throws IOException {
		InputStream in = getInputStream();
		StringBuffer sb = new StringBuffer();
		int c;
		// '\r' is dropped, so CRLF and bare LF lines both end at '\n'.
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new IOException(T.__("proxy closed the connection"));
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}
}
