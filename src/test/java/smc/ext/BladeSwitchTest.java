/*
 * Checks the Ctrl key shortcuts that move a blade chassis' KVM. On a device acting as a chassis
 * they must switch blades and draw the blade's name over the picture. On a plain device they must
 * change nothing on the canvas. The expected canvas is rebuilt on each poll from the device's
 * current picture with the OSD text drawn on it.
 */
package smc.ext;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import nn.pp.rc.ComponentWriter;
import nn.pp.rc.ConsoleTestSupport;

import org.junit.After;
import org.junit.Test;

public class BladeSwitchTest {
	/**
	 * Given both to the device as its --blade-port and as the smc.ext.bladePort property, so both
	 * sides use one port.
	 */
	static final String BLADE_PORT = "16740";
	ConsoleTestSupport c;

	@After
	public void close() {
		if (c != null)
			c.close();
	}

	/**
	 * On the event thread, sends Ctrl down, key down, key up, Ctrl up. The first three events
	 * carry the Ctrl mask and the Ctrl release does not.
	 */
	void ctrl(final int key) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				int[][] ev = { { KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL }, { KeyEvent.KEY_PRESSED, key },
						{ KeyEvent.KEY_RELEASED, key }, { KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL } };
				for (int i = 0; i < ev.length; i++)
					c.panel.console.dispatchEvent(new KeyEvent(c.panel.console, ev[i][0], System.currentTimeMillis(),
							i < 3 ? InputEvent.CTRL_DOWN_MASK : 0, ev[i][1], KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	/** waits until the canvas shows the device's picture with osd (null: none) drawn over it */
	boolean shows(String osd, long ms) throws Exception {
		// The expected image is rebuilt on each pass because the device's picture changes over
		// time.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			OSDMessageManager m = new OSDMessageManager();
			if (osd != null)
				m.addOSDMessage(new OSDMessage(osd, 25, 40));
			m.processOSDMessage(c.device.screen.render());
			if (ConsoleTestSupport.same(ComponentWriter.captureScreenByRCCanvasPanel(c.panel.console),
					(BufferedImage) m.getReplacedImage()))
				return true;
		}
		return false;
	}

	@Test
	public void ctrlKeysSwitchTheChassisAndShowTheBlade() throws Exception {
		System.setProperty("smc.ext.bladePort", BLADE_PORT);
		// Five blades with blade 4 absent, so blade 1 is current at the start and Right from blade
		// 3 must skip to blade 5.
		c = new ConsoleTestSupport(new String[] { "--blades", "5", "--blade-present", "1,2,3,5",
				"--blade-port", BLADE_PORT });
		assertTrue(c.waitForPicture(30000));
		// the KVM type comes in the background after the connect; until then the keys do nothing
		for (int i = 0; i < 30 && c.device.waitForLog("switched to blade 3", 300) == null; i++)
			ctrl(KeyEvent.VK_F3);
		assertTrue(shows("Blade 3", 10000));
		ctrl(KeyEvent.VK_RIGHT);
		assertNotNull(c.device.waitForLog("switched to blade 5", 5000));
		assertTrue(shows("Blade 5", 10000));
	}

	@Test
	public void onAPlainDeviceTheKeysChangeNothing() throws Exception {
		System.setProperty("smc.ext.bladePort", BLADE_PORT);
		c = new ConsoleTestSupport(new String[0]);
		assertTrue(c.waitForPicture(30000));
		ctrl(KeyEvent.VK_F3);
		ctrl(KeyEvent.VK_RIGHT);
		ctrl(KeyEvent.VK_UP);
		// Gives any switch time to show before the canvas is compared with the plain picture.
		Thread.sleep(1000);
		assertTrue(shows(null, 5000));
	}
}
