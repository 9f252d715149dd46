/*
 * Checks that the video settings window and the encoding menu reach the device. Moving the
 * brightness bar must be logged by the device and must visibly brighten the picture, and choosing
 * a preset must switch the encoding. Buttons and menu items are found by label and driven by
 * dispatching their events directly.
 */
package nn.pp.rc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

public class VideoSettingsTest {
	ConsoleTestSupport c;

	@After
	public void close() {
		if (c != null)
			c.close();
	}

	/**
	 * Fires an action on every Button among the control bar's direct children whose label matches.
	 * A label that matches none does nothing, and the test then fails on its next wait.
	 */
	void press(String label) throws Exception {
		for (int i = 0; i < c.panel.controls.getComponentCount(); i++)
			if (c.panel.controls.getComponent(i) instanceof Button) {
				final Button b = (Button) c.panel.controls.getComponent(i);
				if (b.getLabel().equals(label))
					EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
			}
	}

	/**
	 * Adds the blue, green and red bytes of every pixel and ignores alpha; a white pixel adds 765
	 * and a black one adds 0.
	 */
	static long light(BufferedImage img) {
		long sum = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				for (int s = 0; s < 24; s += 8)
					sum += img.getRGB(x, y) >> s & 0xff;
		return sum;
	}

	@Test
	public void brightnessChangeReachesTheDeviceAndBrightensThePicture() throws Exception {
		c = new ConsoleTestSupport(new String[0]);
		assertTrue(c.waitForPicture(30000));
		long before = light(ComponentWriter.captureScreenByRCCanvasPanel(c.panel.console));
		press("Video Settings");
		assertNotNull(c.device.waitForLog("VideoSettingsRequest 1", 10000));
		final Scrollbar b = c.panel.vsframe.bars[VideoSettings.BRIGHTNESS];
		// The bar becomes usable only after the device has answered with the current settings,
		// which puts it at 64 here.
		assertTrue(SessionControlTest.waitFor(() -> b.isEnabled() && b.getValue() == 64));
		// setValue alone fires no AdjustmentEvent, so the event is sent by hand with the same
		// value.
		EventQueue.invokeAndWait(() -> {
			b.setValue(100);
			b.dispatchEvent(new AdjustmentEvent(b, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 100));
		});
		assertNotNull(c.device.waitForLog("VideoSettingsEventC2S 0=100", 10000));
		assertTrue(c.waitForPicture(30000));
		// The new picture must be more than half again as light; for example, a before of
		// 1,000,000 needs more than 1,500,000.
		assertTrue(light(ComponentWriter.captureScreenByRCCanvasPanel(c.panel.console)) > before * 3 / 2);
	}

	@Test
	public void presetChangeSwitchesTheEncoding() throws Exception {
		// With hardware encoding off, the session starts in hextile, which the next lines check.
		c = new ConsoleTestSupport(new String[0], "/HWENC", "no");
		assertTrue(c.waitForPicture(30000));
		assertNotNull(c.device.waitForLog("encoding [hextile]", 0));
		press("Encoding");
		// The second entry of the encoding menu holds the presets.
		Menu presets = (Menu) c.panel.encMenu.getItem(1);
		for (int i = 0; i < presets.getItemCount(); i++) {
			final CheckboxMenuItem it = (CheckboxMenuItem) presets.getItem(i);
			// The item event alone selects the preset; the item's checked state is not set first.
			if (it.getLabel().equals("Video Optimized Hicolor"))
				EventQueue.invokeAndWait(() -> it.dispatchEvent(new ItemEvent(it, ItemEvent.ITEM_STATE_CHANGED, it, ItemEvent.SELECTED)));
		}
		assertNotNull(c.device.waitForLog("encoding [raw-VSC]", 30000));
		assertTrue(c.waitForPicture(30000));
	}
}
