package devicestandin;

import java.awt.Graphics2D;

/**
 * STAND-IN part: applies the keyboard and mouse events the consoles send to the device's screen.
 */
public class DeviceInput {
	DeviceStandIn device;

	DeviceInput(DeviceStandIn device) {
		this.device = device;
	}

	/** KeyboardEvent: key number, bit 0x80 set while pressed */
	public void key(RfbSession from, int keycode) {
	}

	/** PointerEvent */
	public void pointer(RfbSession from, int buttonMask, int x, int y, int wheel) {
	}

	/** PointerEventRelative */
	public void pointerRelative(RfbSession from, int buttonMask, int dx, int dy, int wheel) {
	}

	/** MouseSyncEvent */
	public void mouseSync(RfbSession from) {
	}

	/** KvmSwitchEvent: shows the new port */
	public void kvmSwitch(RfbSession from, int port) {
	}

	/** draws the typed text, the pointer mark and the clicks onto the screen */
	void draw(Graphics2D g, int width, int height) {
	}
}
