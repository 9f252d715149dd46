/*
 * Runs the remote console as a one-shot test whose result becomes the process exit status. main
 * takes the host from its first argument, builds a fixed parameter list with built-in credentials,
 * sets Jim.isCMTest, and opens and starts the console in a frame. getTestVideoResult then waits
 * for the panel to publish a test result, after which main sends the DVO string, closes the frame
 * and exits with that result. The status is 99 when no host is given, on any exception, or on
 * timeout.
 */
package nn.pp.rc;

import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.Panel;
import java.text.MessageFormat;

import javax.swing.UIManager;

public class SIMTestApplication implements ParameterReader {

	GraphicsDevice graphicsDevice;

	DisplayMode orgdm;

	/**
	 * Predefined command line parameters
	 */
	private String[] params;

	private RemoteConsoleLoader loader;

	/**
	 * @see ParameterReader#parameterError 
	 */
	public void parameterError(String message) throws Exception {
		throw new Exception(message);
	}

	/**
	 * @see ParameterReader#getRemoteHost() 
	 */
	public String getRemoteHost() throws Exception {
		return readParameter("HOST", true);
	}

	/**
	 * @see ParameterReader#readParameter(java.lang.String, boolean) 
	 */
	public String readParameter(String reqName, boolean required)
			throws Exception {
		// Matching ignores case and works by prefix on "/" or "-" plus the name. The first
		// matching flag wins, and one with no following element counts as missing.
		reqName = reqName.toUpperCase();
		String ret = null;
		String name;
		for (int i = 0; i < params.length; i++) {
			name = params[i].toUpperCase();
			if (name.startsWith("/" + reqName) || name.startsWith("-" + reqName)) {
				if (i + 1 < params.length)
					ret = params[i + 1];
				break;
			}
		}
		if ((ret == null) && required) {
			parameterError(MessageFormat.format(T.__("Required parameter \"{0}\" not found"), new Object[] {reqName}));
		}
		return ret;
	}

	/**
	 * @see ParameterReader#readArrayParameter(java.lang.String) 
	 */
	public String[] readArrayParameter(String basename) throws Exception {
		// Counts indices 0, 1, ... until one is missing, then reads them into an array of that
		// size. "/HOTKEYNAME_0" with an empty value still counts, giving one entry.
		int index = 0;
		String value;
		while ((value = readParameter(basename + index, false)) != null) {
			index++;
		}
		String[] hotkeys = new String[index];

		for (int i = 0; i < index; i++) {
			value = readParameter(basename + i, false);
			hotkeys[i] = value;
		}
		return hotkeys;
	}

	public SIMTestApplication(String[] params) {
		super();
		this.params = params;
	}

	public Panel getRemoteConsole() {
		loader = new RemoteConsoleLoader(this, null);
		return loader;
	}

	/**
	 * runs the remote console
	 */
	public void runRemoteConsole(boolean inFrame, boolean start) throws Exception {
		loader.init(inFrame, null, null, start);
	}

	/**
	 * standalone application entry routine...
	 */
	public static void main(String[] params) {

	    int result = 99;

		// The host is taken from the first argument; without one there is no result. Credentials
		// and the other options are fixed below.
		if (params.length == 0)
			System.exit(result);
		String host = params[0];

		String[] p =
			{
				"/host", host,
				"/port", "443",
				"/username", "ADMIN",
				"/password", "ADMIN",
				"/protocol_version", "01.16",
				"/DRIVE_REDIRECTION", "no",
				"/HOTKEY_0", "confirm Ctrl+Alt+Del",
				"/HOTKEYCODE_0", "36 f0 37 f0 4e",
				"/HOTKEYNAME_0", "",
				"/VS_PERM_STD", "yes",
				"/VS_PERM_ADV", "yes",
				"/SelEnc", "preconf",
				"/FixEnc", "lanhi",
				"/HWENC", "yes",
				"/MOUSESYNC_KEY", "Alt+F12",
				"/MOUSESYNC_KEYCODE", "37 47",
				"/USE_IIP", "yes" };

		SIMTestApplication app = new SIMTestApplication(p);
		app.setLookAndFeel();

		app.getRemoteConsole();

		try {
			Jim.isCMTest = true;
			app.runRemoteConsole(true, true);
			// Each step here needs the frame-mode loader made above: the result and DVO calls read
			// loader.scpanel, and close uses loader.scframe.
			result = app.getTestVideoResult();
			app.sendDVOString();
			app.close();
			System.out.println("result ="+result);
			System.exit(result);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(result);
		}
	}

    /**
     * Polls once per second until the test video result is available
     * or the timeout period has expired.
     * @return Result from testvideo, or 99 on timeout.
     */
    public int getTestVideoResult() {
    	// The condition count++ <= 30 holds for counts 0 to 30, so the body runs 32 times: up to
    	// 32 checks one second apart before 99 is returned. An interrupted sleep is ignored and
    	// the loop goes on.
    	int count = 0;
	    int result = 99;
	    do {
	      // Reads the panel's public fields directly and returns testVideoResult as soon as the
	      // availability flag is true.
	      if (loader.scpanel.isTestVideoResultAvailable)
	      {
	    	  return loader.scpanel.testVideoResult;
	      }
	      try {
	        Thread.sleep(1000);
	      } catch (InterruptedException e)
	      {

	      }

	    } while (count++ <= 30);
	    return result;
	  }

	public void sendDVOString() {
		loader.scpanel.sendDVOString();
	}

	public void setLookAndFeel()
	{
		try
		{
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		}
		catch(Exception e)
		{

		}
    UIManager.put("InternalFrame.titleFont", new Font("Serif", Font.BOLD, 12));
	}

	public void close() {
		// Valid only in frame mode, because scframe is set only when init ran with inFrame true.
		loader.scframe.close();
	}
}
