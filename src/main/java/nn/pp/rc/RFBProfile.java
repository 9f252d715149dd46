/*
 * Holds the session settings, filled field by field and then read by the connection and feature
 * code; toString gives a one-line summary for logs. The SSL mode is spread over two flags:
 * sslRequired true means force; otherwise noTrialAndError true means no and false means try.
 */
package nn.pp.rc;

import java.util.Date;

/**
 * The session's connection and feature settings, as RemoteConsoleLoader reads them from the
 * parameters.
 */
public class RFBProfile {
	public String remoteHost;
	public String realRemoteHost;
	public int primaryPort = 443;
	public int sslPort = 443;
	/** tried last when trial and error is allowed */
	public int secondaryPort = 5900;
	public String connectId;
	public String username;
	public String password;
	public String norbox = "no";
	public String norbox_ipv4target;
	public String norbox_ipv6target;
	public String proxyHost;
	public int proxyPort;
	public boolean useProxy = false;
	public boolean sslRequired = false;
	/** only SSL=try allows trial and error */
	public boolean noTrialAndError = true;
	public RFBEncoding encoding;
	public boolean driveRedirection = false;
	/**
	 * Number of drive slots that DrvRedirPanel builds.
	 */
	public int driveRedirectionNoDrives = 1;
	public boolean forensicConsole = false;
	public boolean forensicNoKeyboard = false;
	public boolean forensicFilterKeyboard = false;
	public String protocol_version;
	public int portId = 0;
	public boolean initialMoniMode = false;
	public int replaySessionID = 0;
	public Date replayStartTime;
	public Date replayEndTime;
	public int replayCimId = 0;

	public String toString() {
		// The real host is added only when set and different, the connect id shows only as the
		// word session, and the password is left out. Example: sslRequired false with
		// noTrialAndError false gives ssl=try.
		return "host=" + remoteHost + (realRemoteHost != null && !realRemoteHost.equals(remoteHost) ? " (" + realRemoteHost + ")" : "")
			+ " port=" + primaryPort + " sslport=" + sslPort + " secondary=" + secondaryPort
			+ " ssl=" + (sslRequired ? "force" : noTrialAndError ? "no" : "try")
			+ (useProxy ? " proxy=" + proxyHost + ":" + proxyPort : "")
			+ " user=" + username + (connectId != null ? " session" : "")
			+ " protocol=" + protocol_version + " encoding=" + encoding
			+ " portid=" + portId + " monitor=" + initialMoniMode
			+ (driveRedirection ? " drives=" + driveRedirectionNoDrives : "")
			+ (forensicConsole ? " forensic" + (forensicNoKeyboard ? " nokbd" : "") + (forensicFilterKeyboard ? " filterkbd" : "") : "")
			+ (replaySessionID != 0 ? " replay=" + replaySessionID + " " + replayStartTime + "-" + replayEndTime + " cim=" + replayCimId : "");
	}
}
