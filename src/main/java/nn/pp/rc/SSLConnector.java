/*
 * Creates an SSL connector by name: getConnector loads nn.pp.rc.<implid>_SSLConnector by
 * reflection (implid "Foo" gives nn.pp.rc.Foo_SSLConnector), builds it with its no-argument
 * constructor and sets its logger and protocol. Any failure, including a class that is not an
 * SSLConnector, is logged and null is returned.
 */
package nn.pp.rc;

import java.io.PrintStream;
import java.net.Socket;

abstract class SSLConnector {
	protected PrintStream logger;
	public String error;
	public String protocol;

	public static SSLConnector getConnector(
		String implid,
		PrintStream logger,
		String protocol) {
		SSLConnector con = null;
		try {
	        String className = "nn.pp.rc"+"."+implid+"_SSLConnector";
			con = (SSLConnector) Class.forName(className).newInstance();
			con.logger = logger;
			con.protocol = protocol;
		} catch (Throwable e) {
			logger.println(
				protocol + ": " + "getSSLConnector: " + e);
		}
		return con;
	}

	public abstract Socket connect(String host, int remotePort);
}
