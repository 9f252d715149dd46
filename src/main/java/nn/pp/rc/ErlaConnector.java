package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

/** class with utility methods to establish a TCP/IP connection to a host.
 * This task might be performed in various ways like
 * standard, tunneld, SSL.
 * 
 */
public class ErlaConnector { 
	
	/** RCFB session data, e.g. IP, encoding
	 */
	public RFBProfile profile;

	/** flag indicates SSL support
	 */
	boolean isSecure = false;

	/** description about security type of connection, shown on the status GUI
	 */
	String secDesc = "";

	/** on error during socket creation contains error message
	 */
	protected String sockerr = "";

	/** Object responsible for handling the log output
	 */
	PrintStream logger;

	/** connection protocol in use (rfb,erla) used for log messages
	 */
	private String protocol;

	/** init
	 * @param profile current properties
	 * @param logger logging of messages
	 * @param protocol either "rfb" or "erla"
	 */
	public ErlaConnector(RFBProfile profile, PrintStream logger, String protocol) {
		this.profile = profile;
		this.logger = logger;
		this.protocol = protocol;
	}

  /** connect directly to the server.
  * @param host server host
  * @param port server port
  */
  public Socket connect(String host, int port) {
    String hp = host+':'+port;
    logger.println(protocol+": "+MessageFormat.format(T.__("trying connection to {0}"), hp));

    Socket s = null;
    try {
      // On failure s stays null and only sockerr holds the reason, so callers must check for null.
      s = new Socket(host, port);
      logger.println(protocol+": "
        +MessageFormat.format(T.__("connected successfully to {0}"),hp));
      isSecure = false;
      secDesc  = T.__("Norm");
    } catch (Exception e) {
      logger.println(protocol+": "+T.__("connect:")+" "+e);
      logger.println(protocol+": "
        +MessageFormat.format(T.__("connection FAILED to {0}"), hp));
      // isSecure and secDesc keep their values from earlier calls on failure.
      sockerr = e.getMessage();
    }
    return s;
  }

	/** connect via the proxy server to the server by tunelling through the proxy.
	 * @param proxyHost proxy server host
	 * @param proxyPort proxy port
	 */
	public Socket connectProxy(String proxyHost, int proxyPort, String host, int port) {
		String hp = host+':'+port;
		String php = proxyHost+':'+proxyPort;
		logger.println(protocol+": "+MessageFormat.format(T.__("trying to TUNNEL over proxy {0} to {1}"),
					php,
					hp));

		Socket s = null;
		try {
			s = new TunnelSocket(proxyHost, proxyPort, host, port);
			logger.println(protocol+": "+MessageFormat.format(
					T.__("tunneled successfully to {0}"),
					hp));
			isSecure = true;
			secDesc  = T.__("tunneld SSL");
		}
		catch (Exception e) {
		  logger.println(protocol+": "+T.__("TUNNEL connect:")+" "+e);
		  sockerr = e.getMessage();
		  logger.println(protocol+": "+MessageFormat.format(T.__("TUNNEL connection FAILED to {0}"), hp));
		}
		return s;
	} // connectProxy

	/** creates SSL secured connection.
	 */
	public Socket connectSSL(String host, int port) {
		SSLConnector con = null;
		String sslimplid = null;
		JVMVersionInfo verInfo = JVMVersionInfo.getJVMVersionInfo();
		// The newest JVM check is tried first; a JVM that matches none of them leaves sslimplid
		// null and no SSL is used.
		if (verInfo.isJava15()) {
			sslimplid = "JSSE15";
		}
		else
		if (verInfo.isJava14()) {
			sslimplid = "JSSE14";
		}
		else
		if (verInfo.isJava13()) {
			sslimplid = "JSSE10";
		}
		else
		if (verInfo.isNSJava()) {
			sslimplid = "NS";
		}

		if (sslimplid != null) {
      		con = SSLConnector.getConnector(sslimplid, logger, protocol);
      	}
      	if (con == null) {
		  	sockerr = T.__("no SSL implementation available");
		  	logger.println(protocol+": "+T.__("SSL: WARNING:")+" "+sockerr);
			  return null;
		}
		// The flags are set before connecting, so they say "SSL" even if con.connect fails.
		isSecure = true;
	    secDesc  = T.__("SSL");
		Socket s = con.connect(host, port);
    	sockerr = con.error;
		return s;
	} // connectSSL

	/** convert a byte array to its hex character representation.
	*/
	protected String binToHex(byte[] bin) {
    	String hex = "";
    	for (int i=0; i < bin.length; i++) {
      		int b = bin[i] & 0xff;
      		// Pads single hex digits, so 0x0A becomes "0A" and the output is always 2 characters
      		// per byte.
      		if (b <= 0x0f) hex+="0";
      		hex+=Integer.toHexString(b).toUpperCase();
    	}
    	return hex;
	}


	/* writes the upper-case hex MD5 of the challenge followed by the
	 * connection ID into response, starting at pos.
	 */ 
	protected void getChallengeResponse(byte[] challenge, byte[] response, int pos)
		throws IOException
	{
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("Could not find MD5 algorithm.");
		}
		digest.update(challenge);
	    // The length used is the char count, which is the same as the byte count under ISO-8859-1.
	    digest.update(this.profile.connectId.getBytes("ISO-8859-1"),
	             	  0,this.profile.connectId.length());

		byte[] hash = digest.digest();

		String hashString = binToHex(hash);
		// Writes 32 ASCII bytes for MD5; response must have at least pos+32 bytes.
		System.arraycopy(hashString.getBytes("ISO-8859-1"),
				0,
				response,
				pos,
				hashString.length());
	}


} // class ErlaConnector
