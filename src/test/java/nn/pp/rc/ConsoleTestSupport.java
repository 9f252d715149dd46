package nn.pp.rc;

import java.awt.image.BufferedImage;

import devicestandin.DeviceStandIn;

/**
 * Test helper: a device stand-in on a free port and a console against it, started the way
 * RemoteConsoleApplication.main starts one (ParameterReader, RemoteConsoleLoader, own frame).
 */
public class ConsoleTestSupport {
	public final DeviceStandIn device;
	public final RemoteConsoleLoader loader;
	public final ServerConsolePanelBase panel;

	/**
	 * @param deviceArgs the stand-in's options, e.g. "--session-id", "x"
	 * @param params console parameters before RemoteConsoleApplication.main's, so they win,
	 *        e.g. "/password", "wrong"
	 */
	public ConsoleTestSupport(String[] deviceArgs, String... params) throws Exception {
		String[] a = new String[deviceArgs.length + 2];
		a[0] = "--port";
		a[1] = "0";
		System.arraycopy(deviceArgs, 0, a, 2, deviceArgs.length);
		device = DeviceStandIn.start(a);
		String[] def = { "/username", "ADMIN", "/password", "ADMIN", "/protocol_version", "01.16",
				"/DRIVE_REDIRECTION", "no", "/HOTKEY_0", "confirm Ctrl+Alt+Del", "/HOTKEYCODE_0", "36 f0 37 f0 4e",
				"/HOTKEYNAME_0", "", "/VS_PERM_STD", "yes", "/VS_PERM_ADV", "yes", "/SelEnc", "preconf",
				"/FixEnc", "lanhi", "/HWENC", "yes", "/MOUSESYNC_KEY", "Alt+F12", "/MOUSESYNC_KEYCODE", "37 47",
				"/USE_IIP", "yes" };
		// The first 4 slots hold the /host and /port pairs.
		String[] p = new String[4 + params.length + def.length];
		p[0] = "/host";
		p[1] = "127.0.0.1";
		p[2] = "/port";	// ahead of the others: "/PORT_ID" would match a lookup of "PORT"
		p[3] = String.valueOf(device.getPort());
		System.arraycopy(params, 0, p, 4, params.length);
		System.arraycopy(def, 0, p, 4 + params.length, def.length);
		RemoteConsoleApplication app = new RemoteConsoleApplication(p);
		loader = (RemoteConsoleLoader) app.getRemoteConsole();
		app.runRemoteConsole(true, true);
		panel = loader.scpanel;
	}

	/** waits until the console's log area holds text; @return whether it did within ms */
	public boolean waitForLog(String text, long ms) throws InterruptedException {
		// Polls every 50 ms; with ms of 0 or less, nothing is checked and the result is false.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			if (panel.log.getText().indexOf(text) >= 0)
				return true;
		return false;
	}

	/** waits until the canvas shows the stand-in's current picture; @return whether it did within ms */
	public boolean waitForPicture(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			if (panel.console.rdr != null && panel.console.mysize.width == device.width
					&& panel.console.mysize.height == device.height
					&& same(ComponentWriter.captureScreenByRCCanvasPanel(panel.console), device.screen.render()))
				return true;
		return false;
	}

	/** equal pixels, within the 5 bits a channel keeps in 16 bit colour */
	public static boolean same(BufferedImage a, BufferedImage b) {
		// Loops over b's size, so a must be at least that large.
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				for (int s = 0; s < 24; s += 8)
					if (Math.abs((a.getRGB(x, y) >> s & 0xff) - (b.getRGB(x, y) >> s & 0xff)) > 8)
						return false;
		return true;
	}

	public void close() {
		loader.destroy();
		device.stop();
	}
}
