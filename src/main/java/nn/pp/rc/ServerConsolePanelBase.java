package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.io.PrintStream;
import java.net.URL;
import java.util.Locale;

/**
 * The console: the canvas with the remote screen, the hotkey buttons, the controls, the status
 * line and the log.
 */
public class ServerConsolePanelBase extends Panel {
	public static String defkbd = "pc104";
	public PrintStream logger = System.out;
	public RCCanvasPanel console;
	public RFBProfile profile;
	public boolean isFullScreenMode = false;
	public volatile boolean isTestVideoResultAvailable = false;
	public volatile int testVideoResult = 99;
	ServerConsoleFrame scframe;
	/** the controls around the picture; each feature adds its own in addControls */
	Panel controls = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 2));

	public void init(URL codeBase, ClassLoader classLoader, boolean inFrame, StateMessageInterface stateMessenger,
			JVMVersionInfo verInfo, String boardname, String[] hotkeys, String[] hotkeycodes, String[] hotkeynames,
			int keypause, boolean monitorOn, boolean monitorPerm, boolean exclusiveOn, boolean exclusivePerm,
			Locale locale, String synckey, String synckeycodes, String localcursor, boolean exclusiveMouse,
			int vs_perms, boolean vs_type_full, boolean use_iip, boolean is_wlanEnabled, boolean driveRedirection,
			String softkbd_mapping, String localkbd_mapping, String kbd_layout) {
	}

	/** called at the end of init, when the canvas, handler parts and log exist */
	void addControls() {
	}

	public void setProfile(RFBProfile profile) {
		this.profile = profile;
	}

	public void setSCFrame(ServerConsoleFrame scframe) {
		this.scframe = scframe;
	}

	public void start(RFBProfile profile) {
	}

	public void close() {
	}

	public void connected(RCHandler handler) {
	}

	public void disconnected(RCHandler handler) {
	}

	public void adjustLayout() {
	}

	public void canvasSizeChanged(Dimension d) {
	}

	public Dimension getBlankSize() {
		return getSize();
	}

	public boolean displayStateMsg() {
		return false;
	}

	public int adjustStateMsgPos(int yPos) {
		return yPos;
	}

	public void changeMode() {
	}

	public void handleFocus(Component c) {
	}

	public void setExclusiveMode(boolean on) {
	}

	public void setShareMode(int users) {
	}

	public void setWLANQuality(int quality) {
	}

	public void setSoftKbdLayout(String layout) {
	}

	public Locale getCurMapping() {
		return Locale.US;
	}

	public ForensicPanel addForensicButton(boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay) {
		return null;
	}

	public void setDrvRedirPanel(CloseablePanel panel) {
	}

	public void hideDrvRedirButton() {
	}

	public void sendDVOString() {
		console.sendDVOString();
	}
}
