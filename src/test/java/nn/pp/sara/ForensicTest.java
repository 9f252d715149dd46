/*
 * Opens forensic and replay panels next to live consoles on one device and checks what they show.
 * A second console joins the first console's device, and its keys must appear in the forensic
 * event list. A console without keyboard access must lack the keyboard part, and the replay panel
 * must follow play, pause and stop. Panels are found by polling every open frame, and each wait
 * polls its condition every 50 ms until its own deadline.
 */
package nn.pp.sara;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

import nn.pp.rc.ComponentWriter;
import nn.pp.rc.ConsoleTestSupport;
import nn.pp.rc.RCCanvasPanel;
import nn.pp.rc.RemoteConsoleApplication;
import nn.pp.rc.RemoteConsoleLoader;

/** a forensic console and a replay session against the stand-in, each with a live console beside it */
public class ForensicTest {
	/**
	 * The first console and its device.
	 */
	ConsoleTestSupport c;
	/**
	 * The loader of the console that openSecond starts; it is destroyed before c is closed.
	 */
	RemoteConsoleLoader second;

	@After
	public void close() {
		if (second != null)
			second.destroy();
		if (c != null)
			c.close();
	}

	/** another console against c's device, as RemoteConsoleApplication.main starts one */
	void openSecond(String... params) throws Exception {
		// The ten fixed arguments come first and the extra pairs after them; for example, two
		// extra pairs give 14 entries.
		String[] p = new String[10 + params.length];
		String[] base = { "/host", "127.0.0.1", "/port", String.valueOf(c.device.getPort()), "/username", "ADMIN",
				"/password", "ADMIN", "/protocol_version", "01.16" };
		System.arraycopy(base, 0, p, 0, 10);
		System.arraycopy(params, 0, p, 10, params.length);
		RemoteConsoleApplication app = new RemoteConsoleApplication(p);
		second = (RemoteConsoleLoader) app.getRemoteConsole();
		app.runRemoteConsole(true, true);
	}

	/** the forensic panel the Forensic button shows in an open console frame */
	static SasForensicPanel forensicPanel(long ms) throws InterruptedException {
		// Returns the first visible SasForensicPanel that is a direct child of a displayable
		// frame. Deeper panels are not found, and null comes back after ms.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			for (Frame f : Frame.getFrames())
				if (f.isDisplayable())
					for (Component p : f.getComponents())
						if (p instanceof SasForensicPanel && p.isVisible())
							return (SasForensicPanel) p;
		return null;
	}

	/**
	 * Works like SessionControlTest.waitFor, but takes the deadline in ms.
	 */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> cond, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			if (cond.call())
				return true;
		return false;
	}

	@Test
	public void keyOfSecondConsoleShowsAsKeyboardEvent() throws Exception {
		c = new ConsoleTestSupport(new String[0], "/FORENSIC_CONSOLE", "yes");
		final SasForensicPanel fp = forensicPanel(30000);
		assertNotNull(fp);
		openSecond();
		// The forensic console must see the second console as session 2 before that console's keys
		// are sent.
		assertNotNull(c.device.waitForLog("forensics: session 2", 30000));
		RCCanvasPanel canvas = second.scpanel.console;
		canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_5, '5'));
		canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_5, '5'));
		assertTrue(waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				String[] items = fp.info.events.getItems();
				// Only the newest line counts; it names the session, the user, the address and the
				// released key.
				return items.length > 0 && items[items.length - 1].endsWith("Keyboard  #2 ADMIN@127.0.0.1: Key '5' released");
			}
		}, 10000));
	}

	@Test
	public void withoutKeyboardThePanelHasNoKeyboardPartAndTheSasErrorIsLogged() throws Exception {
		c = new ConsoleTestSupport(new String[0], "/FORENSIC_CONSOLE", "yes", "/FORENSIC_NOKBD", "yes");
		assertTrue(c.waitForLog("no input events possible", 30000));
		// Without keyboard access the panel is built without its keyboard part.
		assertNull(forensicPanel(5000).keyboardPanel);
	}

	@Test
	public void replayAnswersPlayPauseStopAndTimestampsMoveTheSlider() throws Exception {
		c = new ConsoleTestSupport(new String[0]);
		assertTrue(c.waitForPicture(30000));
		// Gives the first console's session a few seconds of recording to replay.
		Thread.sleep(3000); // the device records while the console is open
		// Seconds since the epoch; the replay window runs from ten minutes before now to ten
		// minutes after.
		long now = System.currentTimeMillis() / 1000;
		openSecond("/REPLAY_SESSION", "1", "/REPLAY_START", "" + (now - 600), "/REPLAY_END", "" + (now + 600),
				"/REPLAY_CIM", "0");
		SasForensicPanel fp = forensicPanel(30000);
		assertNotNull(fp);
		final ReplayPanel rp = fp.replayPanel;
		rp.setSpeed(25);
		// The states this test expects are 0 while the slider moves, 1 after the first pause, 0
		// again after the second, and 2 after stop.
		assertTrue(state(rp, 0));
		assertTrue(waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return rp.sliderPanel.slider.getValue() > 0;
			}
		}, 10000));
		rp.pause();
		assertTrue(state(rp, 1));
		rp.pause();
		assertTrue(state(rp, 0));
		rp.stop();
		assertTrue(state(rp, 2));
		assertTrue(waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// After stop, the canvas centre pixel must turn opaque black.
				return ComponentWriter.captureScreenByRCCanvasPanel(second.scpanel.console).getRGB(400, 300) == 0xff000000;
			}
		}, 5000));
	}

	/**
	 * Waits up to 5 seconds for the panel's replayState to reach the given state.
	 */
	static boolean state(final ReplayPanel rp, final int state) throws Exception {
		return waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return rp.replayState == state;
			}
		}, 5000);
	}
}
