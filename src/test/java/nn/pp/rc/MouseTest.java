/*
 * Sends synthetic AWT mouse and key events to the console canvas of a ConsoleTestSupport session
 * and checks what the device logs for them. mouse builds a MouseEvent on the canvas and dispatches
 * it directly, so no real pointer or focus is needed. Both tests wait for the login to appear in
 * the console's log before they send anything.
 */
package nn.pp.rc;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

public class MouseTest {
	ConsoleTestSupport c;

	@After
	public void close() {
		if (c != null)
			c.close();
	}

	void mouse(int id, int x, int y, int mods, int button) {
		RCCanvasPanel cv = c.panel.console;
		cv.dispatchEvent(new MouseEvent(cv, id, System.currentTimeMillis(), mods, x, y, 1, false, button));
	}

	@Test
	public void clickAndSyncKeyArrive() throws Exception {
		c = new ConsoleTestSupport(new String[0]);
		assertTrue(c.waitForLog("logged in", 30000));
		// A right-button press at 100,50 is expected to reach the device as button mask 4.
		mouse(MouseEvent.MOUSE_PRESSED, 100, 50, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		assertNotNull(c.device.waitForLog("pointer 100,50 buttons 4", 5000));
		mouse(MouseEvent.MOUSE_RELEASED, 100, 50, 0, MouseEvent.BUTTON3);
		assertNotNull(c.device.waitForLog("pointer 100,50 buttons 0", 5000));
		// MOUSESYNC_KEYCODE "37 47": Alt and F12
		RCCanvasPanel cv = c.panel.console;
		// Alt and then F12 are pressed with no release, matching the sync key code the support
		// class sets.
		cv.dispatchEvent(new KeyEvent(cv, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED));
		cv.dispatchEvent(new KeyEvent(cv, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED));
		assertNotNull(c.device.waitForLog("mouse sync", 5000));
	}

	@Test
	public void relativeMoveArrivesAsDelta() throws Exception {
		// /EXCLUSIVE_MOUSE comes ahead of the support class's defaults, so it applies.
		c = new ConsoleTestSupport(new String[0], "/EXCLUSIVE_MOUSE", "yes");
		assertTrue(c.waitForLog("logged in", 30000));
		// The release and the move start from the middle of the canvas.
		int x = c.panel.console.getWidth() / 2, y = c.panel.console.getHeight() / 2;
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON1); // enters single mouse mode
		// The move is 7 right and 3 up from the release point, so the device must log the delta
		// 7,-3.
		mouse(MouseEvent.MOUSE_MOVED, x + 7, y - 3, 0, 0); // the first move after it
		assertNotNull(c.device.waitForLog("pointer delta 7,-3", 5000));
	}
}
