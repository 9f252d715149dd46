/*
 * Builds and hosts a server console panel from named parameters supplied by a ParameterReader.
 * init reads the connection profile and the UI options, creates the panel through
 * ServerConsolePanelFactory, and then either shows it in a new ServerConsoleFrame or adds it to
 * this Panel. It can also start the session. The other public methods forward to the panel or
 * frame made by init, so they assume init has run; displayStateMsg and adjustStateMsgPos return
 * false and 0 while no panel exists.
 */
package nn.pp.rc;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Panel;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import nn.pp.rckbd.KbdFactory;

public class RemoteConsoleLoader extends Panel {

	/**
	 * Used to get the parameters used for the ServerConsole
	 */
	ParameterReader reader;


	/**
	 * Interface for displaying messages
	 */
	StateMessageInterface stateMessenger;

	public ServerConsolePanelBase scpanel = null;
	ServerConsoleFrame scframe = null;
	boolean inFrame;
	
	RemoteConsoleLoader(ParameterReader reader, StateMessageInterface stateMessenger) {
		super();
		this.reader = reader;
		this.stateMessenger = stateMessenger;
	}

	/**
	 * In frame mode the frame is closed instead of the panel directly; TimerQueue.cleanUp runs in
	 * either case.
	 */
	public void destroy() {
		if (scframe != null)
			scframe.close();
		else
			scpanel.close();
		scpanel = null;
		TimerQueue.cleanUp();
	}

	public void setOnCloseURL(String url, String target)
	{
		// Has an effect only in frame mode; without a frame the URL is dropped.
		if (scframe!=null)
			scframe.setOnCloseURL(url, target);
	}


	/**
	 * returns if there exists a string to be displayed by the statemsg class
	 */
	public boolean displayStateMsg() {
		if (scpanel != null)
			return scpanel.displayStateMsg();
		else
			return false;
	}

	/**
	 * the caller knows the height of the developers debug messages at the
	 * botton of the applet. thus he can tell us, where to place our message
	 * ATTENTION: y==0 means left upper corner !!!
	 * @param yPos the number of pixels between the upper border of the applet and the statemsgarea
	 */
	public int adjustStateMsgPos(int yPos) {
		if (scpanel != null)
			return scpanel.adjustStateMsgPos(yPos);
		else
			return 0;
	}

	public void init(boolean inFrame, boolean start) throws Exception
	{
		init(inFrame, null, null, start);
	}

	public void init(boolean inFrame, URL codeBase, AppletContext appletContext, boolean start) throws Exception {
		this.inFrame = inFrame;
		// This is a static field, so the code base set here is shared by all users of KbdFactory.
		KbdFactory.applet_codebase = codeBase;

	    JVMVersionInfo verInfo = JVMVersionInfo.getJVMVersionInfo();

		// BorderLayout lets an embedded panel, added at CENTER below, fill this component.
		setLayout(new BorderLayout());

		// Read parameters
		RFBProfile profile = readProfile();
		String boardname = reader.readParameter("BOARD_NAME", false);
		if (boardname == null)
			boardname = new String("");
		// Hotkeys
		String[] hotkeys = reader.readArrayParameter("hotkey_");
		// Hotkeycodes
		String[] hotkeycodes = reader.readArrayParameter("hotkeycode_");
		// Custom hotkeynames
		String[] hotkeynames = reader.readArrayParameter("hotkeyname_");
		// Pause between hotkeys
		int keypause;
		// A missing or non-numeric "hotkeypause" makes parseInt throw (parseInt(null) throws
		// NumberFormatException), so the pause falls back to 100.
		try {
			keypause =
				Integer.parseInt(reader.readParameter("hotkeypause", false));
		} catch (Exception e) {
			keypause = 100;
		}

		boolean monitorOn = false, monitorPerm = true;
		String value;
		// "yes" turns monitoring on and keeps monitorPerm true; "sticky" turns it on with
		// monitorPerm false. Any other value, or none, leaves it off with monitorPerm true.
		value = reader.readParameter("MONITOR_MODE", false);
		if (value != null) {
			if (value.equals("yes"))
				monitorOn = true;
			else if (value.equals("sticky")) {
				monitorOn = true;
				monitorPerm = false;
			}
		}

		boolean exclusiveOn = false, exclusivePerm = false;
		// "on" maps to (on, perm), "off" to (off, perm), "sticky" to (on, no perm) and "no" to
		// (off, no perm). Any other value leaves both false.
		value = reader.readParameter("EXCLUSIVE_PERM", false);
		if (value != null) {
			if (value.equals("on")) {
				exclusivePerm = true;
				exclusiveOn = true;
			} else if (value.equals("off")) {
				exclusivePerm = true;
				exclusiveOn = false;
			} else if (value.equals("sticky")) {
				exclusivePerm = false;
				exclusiveOn = true;
			} else if (value.equals("no")) {
				exclusivePerm = false;
				exclusiveOn = false;
			}
		}

		String localcursor = reader.readParameter("LOCAL_CURSOR", false);
		String synckey = reader.readParameter("MOUSESYNC_KEY", false);
		String synckeycodes = reader.readParameter("MOUSESYNC_KEYCODE", false);
		String wle = reader.readParameter("WLAN_ENABLED", false);
		// Flags here count as set only for the exact lower-case value compared, so "Yes" leaves
		// them off.
		boolean is_wlanEnabled = wle != null && wle.equals("yes");

		boolean exclusiveMouse = false;
		value = reader.readParameter("EXCLUSIVE_MOUSE", false);
		if (value != null && value.equals("yes"))
			exclusiveMouse = true;
		
		String vs_type_s = reader.readParameter("VS_TYPE", false);
		boolean vs_type_full = true;
		// Only "offset" selects the non-full VS type; anything else, including no value, keeps
		// vs_type_full true.
		if(vs_type_s!=null && vs_type_s.equals("offset"))
		{
		    vs_type_full = false;
		}

		String vs_std = reader.readParameter("VS_PERM_STD", false);
		String vs_adv = reader.readParameter("VS_PERM_ADV", false);
		// 2: advanced, 1: standard, 0: none
		int vs_perms = 0;
		// Advanced wins over standard: the fixed lists in both applications pass yes for both
		// flags and get 2.
		if (vs_adv != null && vs_adv.equals("yes")) {
			vs_perms = 2;
		} else if (vs_std != null && vs_std.equals("yes")) {
			vs_perms = 1;
		}

		boolean use_iip = false;
		String use_iip_s = reader.readParameter("USE_IIP", false);
		if (use_iip_s!=null && use_iip_s.equals("yes"))
			use_iip = true;

		// getLocale may fail while the component is not ready yet, so retry several times
		Locale locale = null;
		int attempt = 0;
		// Makes up to 10 attempts with 500 ms pauses, so about 5 seconds at most; a successful
		// getLocale breaks out at once.
		while (attempt < 10) {
        try {
				locale = getLocale();
			}
			catch (IllegalComponentStateException icse) {
				try {Thread.sleep(500);} catch (Exception e) {}
        	attempt++;
				continue;
			}

        break;
		}

		// Falls back to Locale.US when every attempt failed or getLocale returned null.
		if(locale==null)
		{
		    locale = Locale.US;
		}
		System.out.println("====>Setp 1");
		scpanel = ServerConsolePanelFactory.createPanel();
		System.out.println("====>Setp 1.1");
		// The panel receives every value read above, plus three keyboard mapping parameters read
		// here, any of which may be null.
		scpanel.init(
			codeBase,
			getClass().getClassLoader(),
			inFrame,
			stateMessenger,
			verInfo,
			boardname,
			hotkeys,
			hotkeycodes,
			hotkeynames,
			keypause,
			monitorOn,
			monitorPerm,
			exclusiveOn,
			exclusivePerm,
			locale,
			synckey,
			synckeycodes,
			localcursor,
			exclusiveMouse,
			vs_perms,
			vs_type_full,
			use_iip,
			is_wlanEnabled,
			profile.driveRedirection,
			reader.readParameter("softkbd_mapping", false),
			reader.readParameter("localkbd_mapping", false),
			reader.readParameter("kbd_layout", false)
			);

		System.out.println("====>Setp 2");
		if(inFrame)
		{
		    // A missing CLUSTER_PORT_ID becomes an empty string before it is passed to the frame.
		    String cluster_port_id = reader.readParameter("CLUSTER_PORT_ID", false);
		    if(cluster_port_id==null)
		    {
		        cluster_port_id = "";
		    }

		    scframe = new ServerConsoleFrame(
		            codeBase,
		            appletContext,
					getClass().getClassLoader(),
					profile,
					boardname,
					cluster_port_id,
					scpanel);
			// The panel is linked to its frame first. addNotify then creates the frame's native
			// peer before the panel layout is adjusted and the frame is packed and shown.
			scpanel.setSCFrame(scframe);
			scframe.addNotify();
			scpanel.adjustLayout();
			scframe.pack();
			scframe.show();
		}
		else
		{
			add(scpanel, BorderLayout.CENTER);
			scpanel.adjustLayout();
			// The panel is told the loader's current size, passed as a new Dimension copy.
			scpanel.canvasSizeChanged(new Dimension(getSize()));
		}
		// The profile is always set, but start(profile) runs only when start is true, so a caller
		// can show the console without connecting.
		scpanel.setProfile(profile);
		if (start)
			scpanel.start(profile);
	}

	/**
	 * Reads all parameters and put them into a profile.
	 * @return Profile describing the client's abilities
	 */
	private RFBProfile readProfile() throws Exception {
		RFBProfile prof = new RFBProfile();
		String value;

		// Which ports?
		try {
			// Both ports share one try, so a missing or bad PORT skips SSLPORT as well. With the
			// fixed lists, PORT becomes 443 and the missing SSLPORT leaves sslPort unchanged.
			prof.primaryPort =
				Integer.parseInt(reader.readParameter("PORT", false));
			prof.sslPort =
				Integer.parseInt(reader.readParameter("SSLPORT", false));
		} catch (Exception e) {
		}

		prof.connectId = reader.readParameter("SESSION_ID", false); // May be null
		prof.username = reader.readParameter("username", false);
		prof.password = reader.readParameter("password", false);
		// A session id alone is enough; otherwise both user name and password must be present, or
		// parameterError throws.
		if (prof.connectId == null && (prof.username == null || prof.password == null))
			reader.parameterError("No authentication parameters found");

		prof.remoteHost = reader.readParameter("HOST", false);
		// getRemoteHost reads HOST again as required, so a missing host ends in the "required
		// parameter" exception.
		if (prof.remoteHost == null)
			prof.remoteHost = reader.getRemoteHost();

		prof.norbox = reader.readParameter("NORBOX", false);
		// Any NORBOX value other than "ipv4" or "ipv6" becomes "no". Each of those two then
		// requires its matching target parameter.
		if(prof.norbox == null || (!prof.norbox.equals("ipv4") && !prof.norbox.equals("ipv6")))
		{
		    prof.norbox = "no";
		}
		
		if(prof.norbox.equals("ipv4"))
		{
		    prof.norbox_ipv4target = reader.readParameter("NORBOX_IPV4TARGET", true);
		}

        if(prof.norbox.equals("ipv6"))
        {
            prof.norbox_ipv6target = reader.readParameter("NORBOX_IPV6TARGET", true);
        }

		// With NORBOX "no", REAL_HOST is not read at all because of the short-circuit. Otherwise
		// REAL_HOST is used if present, and remoteHost is the fallback in both cases.
		if(prof.norbox.equals("no") || (prof.realRemoteHost = reader.readParameter("REAL_HOST", false))==null)
		{
			prof.realRemoteHost = prof.remoteHost;
		}

		// SSL Proxy details if exists
		prof.proxyHost = reader.readParameter("PROXY_HOST", false);
		try {
			prof.proxyPort =
				Integer.parseInt(reader.readParameter("PROXY_PORT", false));
		} catch (Exception e) {
		}
		// The proxy is used only when a host is given and the port parsed to a nonzero value.
		if (prof.proxyHost != null && prof.proxyPort != 0)
			prof.useProxy = true;

		// SSL related stuff
		value = reader.readParameter("SSL", false);
		// "force" sets sslRequired and "try" clears noTrialAndError; any other value leaves the
		// profile defaults.
		if (value != null && value.equals("force"))
			prof.sslRequired = true;
		if (value != null && value.equals("try"))
			prof.noTrialAndError = false;

		// Check encoding restrictions
		readEncodingParameters2Profile(prof);

		value = reader.readParameter("DRIVE_REDIRECTION", false);
		if (value != null && value.equals("yes"))
			prof.driveRedirection = true;

		value = reader.readParameter("FORENSIC_CONSOLE", false);
		if (value != null && value.equals("yes"))
			prof.forensicConsole = true;

		value = reader.readParameter("FORENSIC_NOKBD", false);
		if (value != null && value.equals("yes"))
			prof.forensicNoKeyboard = true;

		value = reader.readParameter("FORENSIC_FILTERKBD", false);
		if (value != null && value.equals("yes"))
			prof.forensicFilterKeyboard = true;

		try {
			prof.driveRedirectionNoDrives =
				Integer.parseInt(
					reader.readParameter("DRIVE_REDIRECTION_NO_DRIVES", false));
		} catch (Exception e) {
		}

		// Protocol version of Server
		prof.protocol_version =
			reader.readParameter("PROTOCOL_VERSION", true);

		try {
			prof.portId = Integer.parseInt(reader.readParameter("PORT_ID", false));
		} catch (Exception e) {
		}

		String monitorMode = reader.readParameter("MONITOR_MODE", false);
		// Any MONITOR_MODE other than "no", including "sticky", starts in monitor mode.
		prof.initialMoniMode = (monitorMode != null && !monitorMode.equals("no"));

		// Replay parameters
		try {
			prof.replaySessionID =
				Integer.parseInt(reader.readParameter("REPLAY_SESSION", false));
		} catch (Exception e) {
		}
		// Date is transmitted as seconds since 1970 -> we need a date in ms so we have to adjust.
		try {
			// The three replay values share one try, so a missing or bad REPLAY_START also leaves
			// the end time and the CIM id unset. For example, REPLAY_START 60 gives a Date 60000
			// ms after the epoch.
			prof.replayStartTime =
				new Date(Long.parseLong(reader.readParameter("REPLAY_START", false)) * 1000);
			prof.replayEndTime =
				new Date(Long.parseLong(reader.readParameter("REPLAY_END", false)) * 1000);
			prof.replayCimId =
				Integer.parseInt(reader.readParameter("REPLAY_CIM", false));
		} catch (Exception e) {}
		return prof;
	}

	/**
	 * Reads Encoding restriction parameters to profile
	 */
	private void readEncodingParameters2Profile(RFBProfile prof) {
		// Check encoding restrictions
		String selEnc = null, fixEnc = null;
		String encAdvCR = null, encAdvCD = null;
		String supportHwS = null;
		boolean supportHw = false;
		// Values read before any failure are kept, and the defaults below fill whatever is still
		// null.
		try {
			selEnc = reader.readParameter("SelEnc", false);
			fixEnc = reader.readParameter("FixEnc", false);
			encAdvCD = reader.readParameter("AdvEncCD", false);
			encAdvCR = reader.readParameter("AdvEncCR", false);
			supportHwS = reader.readParameter("HWENC", false);
			supportHw = (supportHwS != null && supportHwS.equals("yes"));
		} catch (Exception e) {
		}
		if (selEnc == null)
			selEnc = "auto";
		if (fixEnc == null)
			fixEnc = "videohi";
		if (encAdvCR == null)
			encAdvCR = "video";
		if (encAdvCD == null)
			encAdvCD = "color_16bpp";
		if (supportHwS == null)
			supportHw = false;

		// With the fixed lists in both applications this builds RFBEncoding(true, "preconf",
		// "lanhi", "video", "color_16bpp").
		prof.encoding =
			new RFBEncoding(supportHw, selEnc, fixEnc, encAdvCR, encAdvCD);
	}

}
