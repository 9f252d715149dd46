package nn.pp.rc;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * Absolute mouse mode: sends the pointer position, buttons and wheel through the protocol.
 */
public class MouseHandler implements ActionListener {
	protected Component comp;
	protected RCProto proto;
	protected Point oldPos = new Point(0, 0);

	public MouseHandler(Component comp) {
		this.comp = comp;
	}

	public void setProto(RCProto proto) {
		this.proto = proto;
	}

	public void handleMouseEvent(MouseEvent me) {
		if (needMouseHandling())
			processMouseEvent(me);
		else
			processMouseEvent(me);
	}

	protected void processMouseEvent(MouseEvent me) {
	}

	public boolean needMouseHandling() {
		return true;
	}

	public void handleMouseSyncKey() {
	}

	public int getPointerMask() {
		return 0;
	}

	public int getPointerMask(MouseEvent me) {
		return 0;
	}

	public void clearPointerMask() {
	}

	public void actionPerformed(ActionEvent e) {
	}
}
