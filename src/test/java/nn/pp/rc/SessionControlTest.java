/*
 * Drives one or two consoles against a device from ConsoleTestSupport and checks session features
 * end to end: monitor mode, exclusive access, the user count with chat, scale to fit, and quick
 * shots. Each test keeps its consoles in the fields so the After method closes them whatever the
 * outcome. Effects on the device are checked through the device's log. Effects on the console are
 * checked by polling component state until a deadline.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class SessionControlTest {
	/**
	 * The first console, with the device that the second console joins.
	 */
	ConsoleTestSupport a;
	/**
	 * The second console, set only by second(); it stays null when a test opens one console.
	 */
	RemoteConsoleLoader b;

	/**
	 * The second console is torn down before the first, whose device it is connected to.
	 */
	@After
	public void close() {
		if (b != null)
			b.destroy();
		if (a != null)
			a.close();
	}

	/** a second console against a's device, started as RemoteConsoleApplication.main starts one */
	ServerConsolePanelBase second() throws Exception {
		RemoteConsoleApplication app = new RemoteConsoleApplication(new String[] { "/host", "127.0.0.1", "/port",
				String.valueOf(a.device.getPort()), "/username", "ADMIN", "/password", "ADMIN", "/protocol_version",
				"01.16", "/SelEnc", "preconf", "/FixEnc", "lanhi", "/HWENC", "yes" });
		b = (RemoteConsoleLoader) app.getRemoteConsole();
		app.runRemoteConsole(true, true);
		return b.scpanel;
	}

	/**
	 * Polls c every 50 ms for up to 30 seconds and returns true on its first true answer, or false
	 * at the deadline. An exception from c ends the wait and propagates. VideoSettingsTest uses it
	 * too.
	 */
	static boolean waitFor(Callable<Boolean> c) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (c.call())
				return true;
		return false;
	}

	@Test
	public void monitorModeSendsNoInputAndTellsTheDevice() throws Exception {
		a = new ConsoleTestSupport(new String[0]);
		assertTrue(a.waitForPicture(30000));
		final RCCanvasPanel c = a.panel.console;
		// All the input runs as one task on the event thread, so it is handled in exactly this
		// order.
		EventQueue.invokeAndWait(() -> {
			c.setMonitorMode(true);
			c.processEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
			c.processEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
			c.processEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, 10, 10, 0, false));
			c.setMonitorMode(false);
			c.processEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, 20, 20, 0, false));
		});
		// The 20,20 move was sent last, so once it is logged the earlier events would already be
		// logged too. That is why the checks that follow look with no wait.
		assertNotNull(a.device.waitForLog("PointerEvent 20,20", 30000));
		assertNotNull(a.device.waitForLog("UserPropChangeEvent monitor_mode=yes", 0));
		assertNull(a.device.waitForLog("KeyboardEvent", 0));
		assertNull(a.device.waitForLog("PointerEvent 10,10", 0));
	}

	@Test
	public void exclusiveAccessFromOneConsoleRefusesASecond() throws Exception {
		a = new ConsoleTestSupport(new String[0], "/EXCLUSIVE_PERM", "on");
		assertNotNull(a.device.waitForLog("exclusive access held by ADMIN", 30000));
		// The console's own menu item must show the exclusive state as well, and it may lag behind
		// the device's log line.
		assertTrue(waitFor(() -> a.panel.exclusiveItem.getState()));
		final ServerConsolePanelBase p = second();
		// The device answers the second login with a quit. The second console must then show both
		// the checked item and the message in its log.
		assertNotNull(a.device.waitForLog("exclusive access active, Quit 2", 30000));
		assertTrue(waitFor(() -> p.exclusiveItem.getState() && p.log.getText().contains("exclusive access active")));
	}

	@Test
	public void usersAreCountedAndChatReachesTheOtherConsole() throws Exception {
		a = new ConsoleTestSupport(new String[0]);
		assertTrue(a.waitForLog("ADMIN logged in", 30000));
		final ServerConsolePanelBase p = second();
		// The label is polled because the count reaches the first console only after the second
		// one has logged in.
		assertTrue(waitFor(() -> a.panel.usersLabel.getText().equals("Users: 2")));
		final ChatFrame chat = a.panel.chat;
		// Setting the text and firing the action on the event thread sends the line as typing it
		// and pressing Enter would.
		EventQueue.invokeAndWait(() -> {
			chat.input.setText("hello there");
			chat.input.dispatchEvent(new ActionEvent(chat.input, ActionEvent.ACTION_PERFORMED, ""));
		});
		// The message must appear in the other console's chat and must open its window there.
		assertTrue(waitFor(() -> p.chat.lines.getText().contains("ADMIN: hello there") && p.chat.isVisible()));
	}

	@Test
	public void scaleToFitFollowsTheFreeArea() throws Exception {
		a = new ConsoleTestSupport(new String[0]);
		assertTrue(a.waitForPicture(30000));
		final ServerConsolePanelBase p = a.panel;
		// Scale is the free area over the 800 by 600 picture on each axis; for example, a 1000 by
		// 750 area gives 1.25 on both. It is checked at once because setScaleToFit ran on the
		// event thread.
		EventQueue.invokeAndWait(() -> p.console.setScaleToFit(true));
		assertEquals(p.getBlankSize().width / 800.0, p.console.scaleX, 1e-9);
		assertEquals(p.getBlankSize().height / 600.0, p.console.scaleY, 1e-9);
		final int w = p.getBlankSize().width;
		// Shrinking the frame by 300 by 200 must shrink the free area by exactly that much, and
		// the canvas must then fill the area from the origin. This is polled because layout
		// follows the resize later.
		EventQueue.invokeAndWait(() -> p.scframe.setSize(p.scframe.getWidth() - 300, p.scframe.getHeight() - 200));
		assertTrue(waitFor(() -> p.getBlankSize().width == w - 300
				&& p.console.scaleX == (w - 300) / 800.0 && p.console.getBounds().equals(new Rectangle(p.getBlankSize()))));
	}

	@Test
	public void quickShotWritesThePicture() throws Exception {
		a = new ConsoleTestSupport(new String[0]);
		assertTrue(a.waitForPicture(30000));
		final ServerConsolePanelBase p = a.panel;
		EventQueue.invokeAndWait(() -> p.quickShotButton.dispatchEvent(
				new ActionEvent(p.quickShotButton, ActionEvent.ACTION_PERFORMED, "")));
		// The first quick shot is written as 1.png in the save directory.
		File file = new File(p.quickShots.saveDirectory, "1.png");
		BufferedImage png = ImageIO.read(file);
		// The file and directory are removed before the asserts, so a failed assert still leaves
		// nothing behind. The directory delete succeeds only once the directory is empty.
		file.delete();
		p.quickShots.saveDirectory.delete();
		assertEquals(800, png.getWidth());
		// the top of the stand-in's screen stays still (its clock is further down)
		assertTrue(ConsoleTestSupport.same(png.getSubimage(0, 0, 800, 80), a.device.screen.render().getSubimage(0, 0, 800, 80)));
		// The quick shot component must sit in the console frame.
		assertSame(p.scframe, p.quickShots.getParent());
	}
}
