/*
 * Checks that keys reach the device as key numbers. The cases are keys typed on the console
 * canvas, AltGr in both the forms Windows and X report it, the hotkey and clipboard buttons, and
 * clicks on the soft keyboard, whose labels must follow Shift and the chosen mapping. Events are
 * dispatched straight to components from the test thread. assertKeys compares the end of the
 * device's recent key history against a pattern such as "54\\+ 54- ", which is a press and release
 * of key 54.
 */
package nn.pp.rckbd;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.swing.AbstractButton;

import nn.pp.rc.ConfirmDialog;
import nn.pp.rc.ConsoleTestSupport;
import nn.pp.rc.ServerConsolePanelBase;

import org.junit.After;
import org.junit.Test;

public class KeyboardTest {
	ConsoleTestSupport c;

	@After
	public void close() {
		if (c != null)
			c.close();
	}

	/**
	 * Starts a console with the given parameters and waits up to 30 seconds for its login, so no
	 * key is sent earlier.
	 */
	void start(String... params) throws Exception {
		c = new ConsoleTestSupport(new String[0], params);
		assertTrue(c.waitForLog("logged in", 30000));
	}

	/**
	 * Sends one key event with no modifiers straight to the console canvas.
	 */
	void key(int id, int code, char ch, int location) {
		c.panel.console.dispatchEvent(new KeyEvent(c.panel.console, id, System.currentTimeMillis(), 0, code, ch, location));
	}

	void type(int code, char ch) {
		key(KEY_PRESSED, code, ch, KEY_LOCATION_STANDARD);
		key(KEY_RELEASED, code, ch, KEY_LOCATION_STANDARD);
	}

	/** the device's last key events end like regex */
	void assertKeys(String regex) throws InterruptedException {
		// The device keeps only a tail of about 60 characters of key history, so the pattern is
		// matched against its end. Polling runs every 50 ms for 5 seconds, and the failure message
		// shows what the device last held.
		String k = "";
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
			if ((k = c.device.input.keys()).matches(".*" + regex))
				return;
		fail("device got " + k);
	}

	/**
	 * Depth-first search for the first component with this name, or a Swing button with this text,
	 * or an AWT button with this label. A child's subtree is searched before its next sibling, and
	 * null means nothing matched.
	 */
	static Component find(Container in, String name) {
		for (Component x : in.getComponents()) {
			if (name.equals(x.getName()) || x instanceof AbstractButton && name.equals(((AbstractButton) x).getText())
					|| x instanceof Button && name.equals(((Button) x).getLabel()))
				return x;
			Component y = x instanceof Container ? find((Container) x, name) : null;
			if (y != null)
				return y;
		}
		return null;
	}

	@Test
	public void keyOnTheCanvasArrivesAsItsKeyNumber() throws Exception {
		start();
		key(KEY_PRESSED, VK_A, 'a', KEY_LOCATION_STANDARD);
		// The A key arrives as key number 29, with its press and its release each logged.
		assertNotNull(c.device.waitForLog("key 29 pressed", 5000));
		key(KEY_RELEASED, VK_A, 'a', KEY_LOCATION_STANDARD);
		assertNotNull(c.device.waitForLog("key 29 released", 5000));
		// a Ctrl tap shorter than the wait for AltGr is pressed before its release
		key(KEY_PRESSED, VK_CONTROL, CHAR_UNDEFINED, KEY_LOCATION_LEFT);
		key(KEY_RELEASED, VK_CONTROL, CHAR_UNDEFINED, KEY_LOCATION_LEFT);
		assertKeys("29- 54\\+ 54- ");
	}

	@Test
	public void hotkeyButtonsReachTheDevice() throws Exception {
		// Defines hotkey 1 with the label KVM 2 and the code "kvm 2", which the device logs as a
		// switch to port 2.
		start("/HOTKEY_1", "KVM 2", "/HOTKEYCODE_1", "kvm 2", "/HOTKEYNAME_1", "");
		// Started before the click, so a confirmation dialog raised by the Ctrl+Alt+Del button is
		// answered with OK from another thread. It looks 100 times, 100 ms apart, for about 10
		// seconds, then gives up.
		new Thread() {
			public void run() {
				for (int i = 0; i < 100; i++, pause())
					for (Window w : Window.getWindows())
						if (w instanceof ConfirmDialog && w.isVisible()) {
							Component ok = find(w, "OK");
							ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ""));
							return;
						}
			}
		}.start();
		((AbstractButton) find(c.panel, "Ctrl+Alt+Del")).doClick();
		// The three keys arrive pressed in order and released in reverse order.
		assertKeys("54\\+ 55\\+ 78\\+ 78- 55- 54- ");
		// A clipboard content with no flavors at all, so no text can be read from it.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[0]; }
			public boolean isDataFlavorSupported(DataFlavor f) { return false; }
			public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException { throw new UnsupportedFlavorException(f); }
		}, null);
		((AbstractButton) find(c.panel, "Type clipboard text")).doClick();
		assertTrue(c.waitForLog("no text in the clipboard", 5000));
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("hi"), null);
		((AbstractButton) find(c.panel, "Type clipboard text")).doClick();
		// The text "hi" arrives as key 34 then key 22, with the second pressed before the first is
		// released.
		assertKeys("34\\+ 22\\+ 22- 34- ");
		((AbstractButton) find(c.panel, "KVM 2")).doClick();
		assertNotNull(c.device.waitForLog("kvm port 2", 5000));
	}

	/**
	 * Sleeps 100 ms and ignores an interrupt.
	 */
	static void pause() {
		try { Thread.sleep(100); } catch (InterruptedException e) { }
	}

	@Test
	public void altGrOnAGermanKeyboard() throws Exception {
		start("/localkbd_mapping", "de_DE");
		// AltGr as Windows reports it: left Ctrl, then right Alt at once
		key(KEY_PRESSED, VK_CONTROL, CHAR_UNDEFINED, KEY_LOCATION_LEFT);
		key(KEY_PRESSED, VK_ALT, CHAR_UNDEFINED, KEY_LOCATION_RIGHT);
		type(VK_Q, '@');
		key(KEY_RELEASED, VK_CONTROL, CHAR_UNDEFINED, KEY_LOCATION_LEFT);
		key(KEY_RELEASED, VK_ALT, CHAR_UNDEFINED, KEY_LOCATION_RIGHT);
		// and as X reports it, a key the German table alone knows
		key(KEY_PRESSED, VK_ALT_GRAPH, CHAR_UNDEFINED, KEY_LOCATION_STANDARD);
		type(VK_Q, '@');
		key(KEY_RELEASED, VK_ALT_GRAPH, CHAR_UNDEFINED, KEY_LOCATION_STANDARD);
		// Both forms give the same sequence, key 57 around key 15, with no 54 for the left Ctrl.
		assertKeys("57\\+ 15\\+ 15- 57- 57\\+ 15\\+ 15- 57- ");
	}

	@Test
	public void softKeyboardClicksReachTheDeviceAndShiftChangesLabels() throws Exception {
		start();
		Frame kbd = openSoftKbd();
		// Clicks Ctrl, Alt and Del, then Shift.
		click(kbd, "key54", "key55", "key78", "key41");
		// Del is pressed while Ctrl and Alt are held, and their release order may vary. Shift
		// stays held, with no release after it.
		assertKeys("54\\+ 55\\+ 78\\+ 78- (55- 54-|54- 55-) 41\\+ ");
		// With Shift held, key 2 shows its shifted US label.
		assertEquals("@", ((AbstractButton) find(kbd, "key2")).getText());
	}

	@Test
	public void germanSoftKeyboardMappingFromTheMenu() throws Exception {
		start();
		Frame kbd = openSoftKbd();
		Menu mappings = null;
		// The mapping menu is found in the same menu as the soft keyboard item.
		Menu kbdMenu = (Menu) softkbdItem().getParent();
		for (int i = 0; i < kbdMenu.getItemCount(); i++)
			if (kbdMenu.getItem(i).getLabel().equals("Soft keyboard mapping"))
				mappings = (Menu) kbdMenu.getItem(i);
		// The entry is matched by Germany's display name in the JVM's default locale, so the match
		// follows the language the tests run in.
		for (int i = 0; i < mappings.getItemCount(); i++)
			if (mappings.getItem(i).getLabel().equals(Locale.GERMANY.getDisplayName()))
				select((CheckboxMenuItem) mappings.getItem(i));
		// The German layout swaps Z and Y compared with US.
		assertEquals("z", ((AbstractButton) find(kbd, "key20")).getText());
		assertEquals("y", ((AbstractButton) find(kbd, "key43")).getText());
		click(kbd, "key41");
		// After Shift is clicked, key 2 shows the German shifted label.
		assertEquals("\"", ((AbstractButton) find(kbd, "key2")).getText());
	}

	CheckboxMenuItem softkbdItem() throws Exception {
		// The item is read by reflection from the panel's field; setAccessible lets the read work
		// whatever the field's access.
		Field f = ServerConsolePanelBase.class.getDeclaredField("softkbdItem");
		f.setAccessible(true);
		return (CheckboxMenuItem) f.get(c.panel);
	}

	static void select(CheckboxMenuItem item) {
		// setState fires no item event, so the event is sent by hand after it.
		item.setState(true);
		item.dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(), ItemEvent.SELECTED));
	}

	/** the soft keyboard's frame, opened through the Keyboard menu */
	Frame openSoftKbd() throws Exception {
		// Looks once without waiting, so the keyboard frame must already be visible when select
		// returns. The last visible frame with that title wins, and null means none was found.
		select(softkbdItem());
		Frame kbd = null;
		for (Frame w : Frame.getFrames())
			if (w.isVisible() && "Soft keyboard".equals(w.getTitle()))
				kbd = w;
		return kbd;
	}

	/**
	 * For each named key, sends a left button press and release at 5,5 inside it, straight to the
	 * component from the calling thread.
	 */
	static void click(Container kbd, String... keys) {
		for (String k : keys) {
			Component b = find(kbd, k);
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		}
	}
}
