package nn.pp.rc;

import java.awt.Frame;

/**
 * Chat between the users of one device.
 */
public class ChatFrame extends Frame {
	public void newMsg(String msg) {
	}
}
