/*
 * Turns local mouse motion into relative pointer deltas for a remote target while the pointer is
 * captured in a hidden-cursor single-mouse mode. A click (the button release) enters the mode.
 * Motion events then add their offset from the previous position to dx and dy, and a Robot warps
 * the real pointer back to the component's center. actionPerformed sends and clears the
 * accumulated delta, and the constructor starts a GenericTimer with this handler as its target.
 * Button presses and releases first send any pending motion, then send the new button mask;
 * leaving the component ends the mode.
 */
package nn.pp.rc;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;

public class MouseHandlerRelative extends MouseHandler {
	private static Robot robot = null;
	private Object mousemtx = new Object();
	private int dx, dy;
	private int oldPointerMask = 0;
	private boolean handleMouse = false;
	private CustomCursor cursors;
	private PrintStream logger;
	private String synckey;
	private boolean toldUser = false;

	public MouseHandlerRelative(Component comp,
			CustomCursor cursors,
			PrintStream logger,
			String synckey
	) throws AWTException, SecurityException {
		super(comp);
		this.cursors = cursors;
		this.logger = logger;
		this.synckey = synckey;
		// The Robot is static, so it is created once and shared by every instance.
		if (robot == null) robot = new Robot();
		new GenericTimer(50, this).start();
	}

	@Override
	protected void processMouseEvent(MouseEvent me) {
		int eID = me.getID();
		if (!handleMouse) {
			if (eID == MouseEvent.MOUSE_RELEASED) {
				handleMouse = true;
				oldPos = me.getPoint(); // the first move is measured from the click
				comp.setCursor(cursors.getCursor("Transparent").cursor);
				logger.println(MessageFormat.format(T.__("Single mouse mode entered, press {0} to leave"), new Object[] {synckey}));
			}
			else if (!toldUser) {
				logger.println(T.__("Single mouse mode (click into screen to start)"));
				toldUser = true;
			}
			return;
		}
		switch (eID) {
		case (MouseEvent.MOUSE_DRAGGED):
		// Example: on a 200x100 component the center is (100,50); a move to (110,47) from oldPos
		// (100,50) adds 10 to dx and -3 to dy. The Robot's warp then produces an event at
		// (100,50), which adds nothing and resets oldPos to the center.
		case (MouseEvent.MOUSE_MOVED): {
			Dimension dim = comp.getSize();
			int compZeroX = dim.width/2;
			int compZeroY = dim.height/2;
			Point pos = comp.getLocationOnScreen();
			int scrZeroX  = pos.x + compZeroX;
			int scrZeroY  = pos.y + compZeroY;
			// accumulate the movement and warp the pointer back to the component's center
			if (me.getX() != compZeroX || me.getY() != compZeroY) {
				synchronized(mousemtx) {
					dx += (me.getX() - oldPos.x);
					dy += (me.getY() - oldPos.y);
				}
				robot.mouseMove(scrZeroX, scrZeroY);
			}
			oldPos.x = me.getX();
			oldPos.y = me.getY();
			break;
		}
		// Falls through on purpose, so a press both takes focus and sends the button state like a
		// release.
		case (MouseEvent.MOUSE_PRESSED):
			comp.requestFocus();
		case (MouseEvent.MOUSE_RELEASED):
			// Pending motion is sent first so the remote pointer reaches its position before the
			// button change.
			writeMouseRelative();
			oldPointerMask = getPointerMask(me);
			try {
				// A zero delta carries only the new button mask.
				proto.writePointerEvent(true, 0, 0, 0, oldPointerMask);
			} catch (IOException e) {
				System.out.println("Could not write relative MouseEvent: " + e.getMessage());
			}
			break;
		case (MouseEvent.MOUSE_ENTERED):
			clearPointerMask();
			break;
		case (MouseEvent.MOUSE_EXITED):
			handleMouseSyncKey();
			break;
		default:
			break;
		}
	}

	public void actionPerformed(ActionEvent e) {
		writeMouseRelative();
	}

	private void writeMouseRelative() {
		// Does nothing when no motion has accumulated or no protocol is attached yet.
		if ((dx == 0) && (dy == 0)) return;
		if (proto == null) return;

		synchronized(mousemtx) {
			try {
				proto.writePointerEvent(true, dx, dy, 0, oldPointerMask);
			} catch (IOException e) {
				System.out.println("Could not write relative MouseEvent: " + e.getMessage());
			}
			// Clearing inside the same lock that motion events take means a move can't land
			// between sending and clearing.
			dy = 0;
			dx = 0;
		}
	}

	@Override
	public boolean needMouseHandling() {
		return false;
	}

	@Override
	public void handleMouseSyncKey() {
		// Restores the normal cursor; the next button release re-enters the mode.
		handleMouse = false;
		comp.setCursor(cursors.getCurrentCursor().cursor);
		logger.println(T.__("Single mouse mode left, click to control mouse again"));
	}

	@Override
	public int getPointerMask() {
		return oldPointerMask;
	}
}
