/*
 * Opens a TLS socket to the device with the JVM's SSL implementation and logs each attempt under
 * the protocol name. The handshake runs at once, so a failure shows up here rather than on first
 * use. On failure the message is kept in error and null is returned.
 */
package nn.pp.rc;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL connections through the JVM's JSSE. The device presents its own self-signed certificate,
 * so every server certificate is accepted.
 */
public class JSSE15_SSLConnector extends SSLConnector {
	static class DeviceTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	public Socket connect(String host, int remotePort) {
		String hp = host + ':' + remotePort;
		logger.println(protocol + ": " + MessageFormat.format(T.__("trying SSL connection to {0}"), hp));
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new DeviceTrustManager() }, null);
			SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(host, remotePort);
			try {
				s.startHandshake();
			} catch (Exception e) {
				// The half-open socket is closed before rethrowing, so the outer handler logs the
				// handshake error and leaves no socket open.
				s.close();
				throw e;
			}
			logger.println(protocol + ": " + MessageFormat.format(T.__("SSL connected successfully to {0}"), hp));
			return s;
		} catch (Exception e) {
			error = e.getMessage();
			logger.println(protocol + ": " + T.__("SSL connect:") + " " + e);
			logger.println(protocol + ": " + MessageFormat.format(T.__("SSL connection FAILED to {0}"), hp));
			return null;
		}
	}
}
