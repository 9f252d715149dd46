package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nn.pp.rc.RemoteConsoleApplet;

/**
 * EXAMPLE host for RemoteConsoleApplet, doing the part of the web page that would host it: it hands
 * the applet its parameters (NAME=VALUE arguments) and a code base on 127.0.0.1, shows it in a
 * window and calls init() and start(); showDocument prints the URL it is asked to show.
 *
 *   java -cp target/RemoteConsoleApplication.jar applethost.AppletHost PORT=443 username=ADMIN \
 *        password=ADMIN PROTOCOL_VERSION=01.16 InFrame=yes bgcolor=#FFFFFF OnCloseURL=bye.html
 */
public class AppletHost implements AppletStub, AppletContext {
	/**
	 * Keys are stored in lower case, so getParameter finds "PORT" and "port" alike.
	 */
	final Map<String, String> params = new HashMap<String, String>();
	final URL codeBase;
	Applet applet;

	public AppletHost(String[] args) throws Exception {
		// Every argument must contain '='; one without it makes substring throw and stops startup.
		// The value is everything after the first '=', so "a=b=c" gives key "a" and value "b=c".
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
		}
		// This serves as the code base and the document base alike.
		codeBase = new URL("http://127.0.0.1/");
	}

	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost(args);
		host.show(new RemoteConsoleApplet());
	}

	/** shows the applet in a window, then calls init() and start() */
	public Frame show(final Applet applet) {
		this.applet = applet;
		applet.setStub(this);
		final Frame f = new Frame("Applet host");
		f.add(applet);
		// A width or height parameter that isn't a decimal number throws NumberFormatException
		// before the window is shown.
		f.setSize(intParam("width", 800), intParam("height", 600));
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				f.dispose();	// first: after destroy the applet can't paint
				applet.stop();
				applet.destroy();
			}
		});
		// The window is visible before init(), so what the applet adds during init appears in a
		// frame that already exists. validate() below lays it out.
		f.setVisible(true);
		try {
			applet.init();
			applet.start();
		} catch (ThreadDeath d) {
			// the applet stopped its thread (a missing parameter); like a browser, keep showing it
		}
		f.validate();
		return f;
	}

	int intParam(String name, int def) {
		String v = getParameter(name);
		// A missing parameter gives def. A present one must parse as an int.
		return v == null ? def : Integer.parseInt(v);
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	/**
	 * The name is lower-cased to match how the constructor stored the keys.
	 */
	public String getParameter(String name) { return params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	/**
	 * The context knows one applet only, the one passed to show(). getApplet finds none by name.
	 */
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url) { System.out.println("showDocument: " + url); }
	public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " " + target); }
	public void showStatus(String status) { System.out.println("status: " + status); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
