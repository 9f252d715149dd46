package nn.pp.rc;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;

/**
 * Absolute mouse mode: every move, button change and wheel turn sends the pointer position (in
 * desktop pixels) with the button mask (1 left, 2 middle, 4 right) through the protocol.
 */
public class MouseHandler implements ActionListener {
	protected Component comp;
	protected RCProto proto;
	protected Point oldPos = new Point(0, 0);
	private int pointerMask = 0;

	public MouseHandler(Component comp) {
		this.comp = comp;
	}

	public void setProto(RCProto proto) {
		this.proto = proto;
	}

	public void handleMouseEvent(MouseEvent me) {
		if (proto != null)
			processMouseEvent(me);
	}

	protected void processMouseEvent(MouseEvent me) {
		int z = 0;
		switch (me.getID()) {
		case MouseEvent.MOUSE_ENTERED:
			// Buttons released outside the component were never seen, so the mask starts empty on
			// entry. Nothing is sent.
			clearPointerMask();
			return;
		case MouseEvent.MOUSE_PRESSED:
			// Gives the canvas the keyboard focus on a click.
			comp.requestFocus();
			break;
		case MouseEvent.MOUSE_WHEEL:
			// Wheel turns send the rotation count as z, with the current mask.
			z = ((MouseWheelEvent) me).getWheelRotation();
			break;
		case MouseEvent.MOUSE_RELEASED:
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_DRAGGED:
			break;
		default:
			// Clicks and exits send nothing.
			return;
		}
		oldPos = me.getPoint();
		try {
			proto.writePointerEvent(false, oldPos.x, oldPos.y, z, getPointerMask(me));
		} catch (IOException e) {
			System.out.println("Could not write MouseEvent: " + e.getMessage());
		}
	}

	/** absolute mode: the console follows the local pointer (local cursor, sync key) */
	public boolean needMouseHandling() {
		return true;
	}

	/** the device aligns its pointer with the console's */
	public void handleMouseSyncKey() {
		if (proto == null)
			return;
		try {
			proto.writeMouseSyncEvent();
		} catch (IOException e) {
			System.out.println("Could not write MouseSyncEvent: " + e.getMessage());
		}
	}

	public int getPointerMask() {
		return pointerMask;
	}

	/** updates the button mask with a press or release and returns it */
	public int getPointerMask(MouseEvent me) {
		// Moves and drags report no button, so the bit is 0 and the mask stays. Example: left down
		// gives 1, right down gives 5, left up gives 4.
		int bit = me.getButton() == MouseEvent.BUTTON1 ? 1 : me.getButton() == MouseEvent.BUTTON2 ? 2
				: me.getButton() == MouseEvent.BUTTON3 ? 4 : 0;
		if (me.getID() == MouseEvent.MOUSE_PRESSED)
			pointerMask |= bit;
		else if (me.getID() == MouseEvent.MOUSE_RELEASED)
			pointerMask &= ~bit;
		return pointerMask;
	}

	public void clearPointerMask() {
		pointerMask = 0;
	}

	public void actionPerformed(ActionEvent e) {
	}
}
