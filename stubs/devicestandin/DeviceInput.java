package devicestandin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import nn.pp.rckbd.KeyDef;
import nn.pp.rcsoftkbd.KbdMapping;

/**
 * STAND-IN part: applies the keyboard and mouse events the consoles send to the device's screen.
 * Key numbers (0 to 129, as the console's KeyTranslator tables) become characters as on a US
 * keyboard, shift and caps lock aware; the pointer mark follows the pointer events, presses leave
 * click marks, and a KVM switch shows the port. Every event is logged with its numbers.
 */
public class DeviceInput {
	/** the console's US key labels, of which the one-character ones up to the keypad are typed */
	static final KbdMapping US = new KbdMapping();
	static final Short SHIFT = new Short((short) 41);
	static final int LINES = 8, COLUMNS = 60;

	DeviceStandIn device;
	boolean[] down = new boolean[128];
	boolean capsLock;
	List<StringBuffer> text = new ArrayList<StringBuffer>();
	StringBuffer lastKeys = new StringBuffer();
	Point pointer = new Point(0, 0);
	int buttons;
	List<int[]> clicks = new ArrayList<int[]>(); // x, y, button mask
	int kvmPort = -1;

	DeviceInput(DeviceStandIn device) {
		this.device = device;
		text.add(new StringBuffer());
	}

	/** KeyboardEvent: key number, bit 0x80 set while pressed */
	public synchronized void key(int keycode) {
		int k = keycode & 0x7f;
		boolean pressed = (keycode & 0x80) != 0;
		device.log("key " + k + (pressed ? " pressed" : " released"));
		down[k] = pressed;
		if (lastKeys.length() > 60)
			lastKeys.delete(0, lastKeys.indexOf(" ", 10) + 1);
		lastKeys.append(k).append(pressed ? "+ " : "- ");
		if (!pressed)
			return;
		StringBuffer line = text.get(text.size() - 1);
		if (k == 28)
			capsLock = !capsLock;
		else if (k == 13 && line.length() > 0)
			line.setLength(line.length() - 1);
		else if (k == 27 || k == 98 || line.length() >= COLUMNS)
			newLine();
		if (down[54] || down[58] || down[55] || down[57])
			return; // no characters while ctrl, alt or AltGr is held
		boolean shift = down[41] || down[53];
		String l = US.getKeyString(new Short((short) k), shift ? SHIFT : KeyDef.SHORTNOP);
		if (l == null)
			l = US.getKeyString(new Short((short) k), KeyDef.SHORTNOP);
		char c = l == null || k > 101 ? 0 : l.equals("Space") ? ' ' : l.length() == 1 ? l.charAt(0) : 0;
		if (capsLock && Character.isLetter(c))
			c = shift ? Character.toLowerCase(c) : Character.toUpperCase(c);
		if (c != 0)
			text.get(text.size() - 1).append(c);
	}

	private void newLine() {
		text.add(new StringBuffer());
		if (text.size() > LINES)
			text.remove(0);
	}

	/** the last key events, e.g. "54+ 55+ 78+ 78- 55- 54- " */
	public synchronized String keys() {
		return lastKeys.toString();
	}

	/** PointerEvent */
	public synchronized void pointer(int buttonMask, int x, int y, int wheel) {
		device.log("pointer " + x + "," + y + " buttons " + buttonMask + " wheel " + wheel);
		pointer.setLocation(x, y);
		setButtons(buttonMask);
	}

	/** PointerEventRelative */
	public synchronized void pointerRelative(int buttonMask, int dx, int dy, int wheel) {
		device.log("pointer delta " + dx + "," + dy + " buttons " + buttonMask + " wheel " + wheel);
		pointer.setLocation(Math.max(0, Math.min(device.width - 1, pointer.x + dx)),
				Math.max(0, Math.min(device.height - 1, pointer.y + dy)));
		setButtons(buttonMask);
	}

	private void setButtons(int mask) {
		if ((mask & ~buttons) != 0) {
			clicks.add(new int[] {pointer.x, pointer.y, mask & ~buttons});
			if (clicks.size() > 10)
				clicks.remove(0);
		}
		buttons = mask;
	}

	/** MouseSyncEvent: the pointer positions are absolute here, so there is nothing to align */
	public void mouseSync() {
		device.log("mouse sync");
	}

	/** KvmSwitchEvent: shows the new port */
	public synchronized void kvmSwitch(int port) {
		device.log("kvm port " + port);
		kvmPort = port;
	}

	/** draws the typed text, the pointer mark and the clicks onto the screen */
	synchronized void draw(Graphics2D g, int width, int height) {
		g.setFont(new Font("Monospaced", Font.PLAIN, 16));
		g.setColor(Color.white);
		int y = height - 80 - 20 * (LINES + 1);
		for (int i = 0; i < text.size(); i++)
			g.drawString(text.get(i).toString() + (i == text.size() - 1 ? "_" : ""), 20, y += 20);
		g.setColor(Color.lightGray);
		g.drawString("keys: " + lastKeys, 20, y + 20);
		if (kvmPort >= 0) {
			g.setColor(Color.orange);
			g.drawString("KVM port " + kvmPort, width - 160, 40);
		}
		g.setStroke(new BasicStroke(2));
		for (int[] c : clicks) {
			g.setColor((c[2] & 1) != 0 ? Color.red : (c[2] & 4) != 0 ? Color.green : Color.magenta);
			g.drawOval(c[0] - 6, c[1] - 6, 12, 12);
		}
		g.setColor(Color.white);
		g.drawLine(pointer.x - 8, pointer.y, pointer.x + 8, pointer.y);
		g.drawLine(pointer.x, pointer.y - 8, pointer.x, pointer.y + 8);
	}
}
