package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Chat between the users of one device: the lines from the device (already marked with the
 * sender's name) and the user's own lines, which go out with RFBproto.writeString.
 */
public class ChatFrame extends Frame implements ActionListener {
	TextArea lines = new TextArea("", 12, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
	TextField input = new TextField(50);
	PrintStream logger;
	RFBproto proto;

	public ChatFrame(String title, PrintStream logger) {
		super(title + " " + T.__("Chat"));
		this.logger = logger;
		lines.setEditable(false);
		add(lines, BorderLayout.CENTER);
		add(input, BorderLayout.SOUTH);
		input.addActionListener(this);
		enableEvents(WindowEvent.WINDOW_EVENT_MASK);
		pack();
	}

	/** the protocol of the connected handler, null while disconnected */
	public void setProto(RFBproto proto) {
		this.proto = proto;
	}

	public void open() {
		setVisible(true);
		toFront();
		input.requestFocus();
	}

	/** a line from another user; opens the frame */
	public void newMsg(String msg) {
		lines.append(msg + "\n");
		if (!isVisible())
			open();
	}

	public void actionPerformed(ActionEvent e) {
		String text = input.getText();
		if (text.length() == 0)
			return;
		// When not connected the typed text stays in the field.
		if (proto == null || !proto.connected()) {
			lines.append(T.__("Chat: not connected") + "\n");
			return;
		}
		try {
			// The line is echoed and the field cleared only after the send succeeded. On failure
			// the text stays for another try.
			proto.writeString(text);
			lines.append(T.__("me") + ": " + text + "\n");
			input.setText("");
		} catch (IOException ex) {
			logger.println(T.__("Chat: can't send:") + " " + ex);
		}
	}

	protected void processWindowEvent(WindowEvent e) {
		// Closing only hides the frame, so the history is kept and newMsg can show it again.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			setVisible(false);
		super.processWindowEvent(e);
	}
}
