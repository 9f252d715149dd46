/*
 * Runs the remote console as a standalone program: main takes an IP, a user name and a password,
 * builds a fixed flag list around them and hands it to a new instance, which then serves as the
 * ParameterReader for the console loader. Parameters are read from that list as "/NAME value" or
 * "-NAME value" pairs. getRemoteConsole must be called before runRemoteConsole, because only it
 * creates the loader that runRemoteConsole initializes and starts.
 */
package nn.pp.rc;

import com.supermicro.ipmi.MessageCenter;

import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.Panel;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;

public class RemoteConsoleApplication implements ParameterReader {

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
		// Matching ignores case and works by prefix: a flag counts when it begins with "/" or "-"
		// plus the name, and the first such flag wins. A flag that is the last element has no
		// value, so it is treated as missing.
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
		// Counts consecutive indices from 0 until the first missing one, then reads them again
		// into an array of that size. With only "/HOTKEY_0" given, "hotkey_" yields one entry, and
		// a gap at index 1 hides every later index. An empty string value still counts.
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

	public RemoteConsoleApplication(String[] params) {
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
	public static void main(String[] args) {
		MessageCenter.getInstance().deleteObservers();
	    // Fewer than three arguments end the program with status 0; an IP that fails validateIP
	    // ends it with status 1.
	    if (args.length < 3) {
	      System.exit(0);
	    }
	    String ip = args[0];
	    String username = args[1];
	    String password = args[2];
	    if (!validateIP(ip)) {
	      System.out.println("IP format erorr !");
	      System.exit(1);
	    }

	    String[] p = { "/host", ip, 
	    		"/port", "443", 
	    		"/username", username, 
	    		"/password", password,
	    		"/protocol_version", "01.16", 
	    		"/DRIVE_REDIRECTION", "no", 
	    		"/HOTKEY_0", "confirm Ctrl+Alt+Del", 
	    		"/HOTKEYCODE_0", "36 f0 37 f0 4e",
	        "/HOTKEYNAME_0", "", "/VS_PERM_STD", "yes", "/VS_PERM_ADV", "yes", 
	        "/SelEnc", "preconf", "/FixEnc", "lanhi", "/HWENC", "yes", 
	        "/MOUSESYNC_KEY", "Alt+F12", "/MOUSESYNC_KEYCODE", "37 47", "/USE_IIP", "yes" };
	    RemoteConsoleApplication app = new RemoteConsoleApplication(p);
	    app.setLookAndFeel();
	    app.getRemoteConsole();
	    try {
	      // true, true shows the console in its own frame and starts the session at once.
	      app.runRemoteConsole(true, true);
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }
	  
	

	private void setLookAndFeel()
	{
		try
		{
		    // If this look and feel can't be set, the failure is ignored and the default look
		    // stays; the title font below is set either way.
		    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		}
		catch(Exception e)
		{

		}
		UIManager.put("InternalFrame.titleFont", new Font("Serif", Font.BOLD, 12));
	}

	public static boolean validateIP(String ip) {
	    Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
	    Matcher m = ipPattern.matcher(ip);
	    return m.matches();
	  }
}
