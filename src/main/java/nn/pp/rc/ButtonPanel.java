package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;

import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;

/** panel containing key combination buttons.
 */
public class ButtonPanel extends Panel {
	public static final boolean debug = false;

	/** GUI where buttons appear
	 */
	ServerConsolePanelBase frame;

	/** low-level conduit to the remote host
	 */
	KeyEventHandler keh;

	/** message output
	 */
	PrintStream logger;

	/** if monimode is TRUE the buttons send no keys
	 */
	boolean monimode;

	/** pause (in milliseconds) between two keystrokes */
	int keypause;

	 /** buttons which are displayed on the panel.
	  * We collect them to be able to enable/disable them.
	  */
	 Vector buttons = new Vector();

	 private int preferred_width = 500;
	 private boolean use_preferred_width = false;


	/** for internal layouting */
	static final int KEYDELI_ADD = 240;

	/** for internal layouting */
	static final int KEYDELI_SEPERATE = 241;

	/** for internal layouting */
	static final int KEYDELI_PAUSE = 242;

	/** creates the panel
	 * @param frame window in which this panel is shown
	 * @param keh sends the key events to the remote host
	 * @param hotkeys array of button names
	 * @param hotkeycodes array of strings of whitespace separated hex key codes,
	 * produces the keys at the remote host.
	 * @param hotkeynames array of names displayed on the buttons
	 * @param logger message output
	 * @param monimode boolean to monitor the screen or not
	 * @param keypause do a pause (mS) between two successive keystrokes
	 */
	public ButtonPanel(ServerConsolePanelBase frame,
					   KeyEventHandler keh,
					   String[] hotkeys,
					   String[] hotkeycodes,
            String[] hotkeynames,
					   PrintStream logger,
					   boolean monimode,
					   int keypause) {
		this.frame=frame;
	    this.logger = logger;
		this.monimode = monimode;
		this.keh = keh;
		this.keypause = keypause;

		// Buttons flow left to right with no gaps; getPreferredSize counts on these zero gaps when
		// it sums button widths.
		setLayout(new FlowLayout(FlowLayout.LEFT,0,0));

		// number of buttons to do
		int l = hotkeys.length;

		// Extra entries in the longer array are dropped. hotkeynames is not checked, so a shorter
		// names array throws ArrayIndexOutOfBoundsException below.
		if (l != hotkeycodes.length) {
	    logger.println(T.__("Console: WARNING: hotkey definition mismatch, some buttons will be ignored"));
			l = Math.min(hotkeys.length, hotkeycodes.length);
		}
		for (int i=0; i < l; i++) {
    JButton b;
			try {
				// Empty or null code strings make no button and leave no gap, so button order can
				// differ from array order.
				if (hotkeycodes[i] == null || hotkeycodes[i].length() == 0) continue;
				// A code string starting with "kvm" makes a port switch button and ignores
				// hotkeynames[i].
				if (hotkeycodes[i].startsWith("kvm")) {
					b = new KvmPortButton(hotkeys[i], hotkeycodes[i]);
				}
				else {
					b = new HotKeyButton(hotkeys[i], hotkeycodes[i], hotkeynames[i]);
				}
				add(b);
				buttons.addElement(b);
				}
	    	catch (ParseException e) {
	    	logger.println(T.__("Console: hotkey error:")+" "+e);
	    	}
	    }
		JButton cb = new ClipBoardButton(T.__("Type clipboard text"), null, null);
		add(cb);
		buttons.addElement(cb);
	}

	/**
	 * we override this method to take care for the number of buttons.
	 * Too many buttons line up in a single line and go right out off the
	 * screen. To avoid that we fill multiple lines, producing a high-but-narrow
	 * button panel.
	 */
	public Dimension getPreferredSize() {
		 Component [] comp = getComponents();

	 // An empty panel takes no space, and this also keeps comp[0] below from going out of range.
	 if (comp.length == 0) return new Dimension(0,0);

	 // Every row is taken to be as high as the first button, plus one pixel, as in h*(bh+1).
	 int bh = comp[0].getPreferredSize().height;
	 int h = 1;
	 int w = 0;
	 int cw;
	 
	 for (int i = 0; i < comp.length; i++) {
	 	int bw = comp[i].getPreferredSize().width;
	 	w += bw;
	 	// Wraps when the running width passes preferred_width. With width 500 and buttons 200
	 	// wide, the third button gives 600, so row 2 starts at 200. A single button wider than the
	 	// limit still gets its own row.
	 	if (w>preferred_width) {
	 		// we really have to start a new line
	 		use_preferred_width = true;
	 		w = bw;
	 		h++;
	 	}
	 }
	 cw = use_preferred_width ? preferred_width : w;
	 return new Dimension(cw, h*(bh+1));
	}

	/** set the preferred width.
	 */
	public void setPreferredWidth(int w) {
		preferred_width = w;
		// Resizes at once only in wrapping mode; otherwise the new width only matters at the next
		// layout.
		if (use_preferred_width)
			setSize(w, getSize().height);
	}


	/** enable/disable all buttons.
	 */
	public void setEnabled(boolean switchOn) {
		Enumeration e;

		e = buttons.elements();
		while (e.hasMoreElements()) {
			JButton b = (JButton) e.nextElement();
			b.setEnabled(switchOn);
		}
	}

	public void setMonitorMode(boolean moni) {
		monimode = moni;
	}


/** a very special kind of button, which is intended to produce certain
 * key combinations with one button.
 * when action listener notifies, the key codes are pressed one by one
 * via the key event handler. The special key codes
 * <code>KEYDELI_SEPERATE, KEYDELI_ADD</code> and
 * <code>KEYDELI_PAUSE</code> control the layout of the keys.
 */
class HotKeyButton extends JButton
	implements ActionListener {

		private static final String CONFIRM = "confirm";
		private boolean confirm;
		private Vector codes;

		/** constructor
		 * example hotkey string: "ctrl c"
		 * @param hotkey is the button name
		 * @param codes is a String containing whitespace separated hex codes.
		 * @param name is a name to be displayed on the button
		 */
	public HotKeyButton(String hotkey, String codes, String name)
		throws ParseException {
			super();
			setButtonKey(hotkey, codes, name);
			addActionListener(this);
		}

	/** interface method ActionListener.
	 * The user has pressed the hotkey button, the keys have to be produced
	 * one by one.
	 */
	public void actionPerformed(ActionEvent ev) {
		// Focus goes back to the frame before the monitor mode check, so even a button that does
		// nothing returns focus to the console.
		frame.handleFocus((Component) ev.getSource());
		if (monimode) return; // no action in monitor-mode

		// The dialog is created with a modal flag and show() is called before d.ok is read; the
		// code relies on show() returning only once the user has answered.
		if (confirm) {
		// ask the user before sending the keys
		ConfirmDialog d = new ConfirmDialog(
			MessageFormat.format(
			        T.__("Do you really want to send \"{0}\"?"),
							getLabel()),
					T.__("Confirmation"),
					1,
					true);
		// Centres the dialog on the whole screen, not on the frame.
		int x = (Toolkit.getDefaultToolkit().getScreenSize().width - d.getWidth())/2;
		int y = (Toolkit.getDefaultToolkit().getScreenSize().height - d.getHeight())/2;
		Point p = new Point(x,y);
		d.setLocation(p);
		d.show();
		boolean ok = d.ok;
		d.dispose();
		d = null;
		if (!ok)
			return;
		} // if confirm

		// Every pressed key is pushed here, so a separator or the end of the sequence releases
		// keys in reverse order. For example, "ctrl alt del" releases del, alt, ctrl.
		Stack relkeys = new Stack();
    for (int i=0; i < codes.size(); i++) {
    	Short keynr = (Short) codes.elementAt(i);
    	switch (keynr.shortValue()) {
		    	// ADD only joins keys; the next key is pressed while the earlier ones are still
		    	// held.
		    	case KEYDELI_ADD: break;
		    	case KEYDELI_SEPERATE:
		    			releaseStackKeys(relkeys);
		    			break;
		    	case KEYDELI_PAUSE:
					// The sleep runs on the thread that called actionPerformed, so a long keypause
					// holds up that thread for its whole length.
					try {Thread.sleep(keypause);} catch (Exception e) {}
					break;
		    	default:
		    		relkeys.push(keynr);
    				keh.internalPressed(keynr.shortValue(),
		    			KeyEventHandler.KEYBOARD);
		    }
		}
		// to leave no keys pressed accidentally
		releaseStackKeys(relkeys); 
  }


  /** release all keys in top down order (inverse to the pressing order).
  */
  private void releaseStackKeys(Stack keys) {
		try {
			// Popping until EmptyStackException empties the stack, so a later separator will not
			// release the same keys again.
			while (true) {
				Short keynr = (Short) keys.pop();
				keh.released(keynr.shortValue(), KeyEventHandler.KEYBOARD);
			}
		}
		catch (EmptyStackException e) {
		    // not a problem here
		}
	}


	private void setButtonKey(String text, String kcodes, String name)
		throws ParseException {
		// An empty button name makes the constructor fail, so the button is skipped.
		if (text == null || text.length() == 0)
	   		throw new ParseException(text,0);
	   	String keyText = text.trim();
	   	confirm = false;
	   	// leading "confirm" indicates: I have to show a dialog before executing
	   	if (keyText.startsWith(CONFIRM)) {
	   			confirm = true;
	   			keyText = keyText.substring(CONFIRM.length());
	   			keyText = keyText.trim();
	   	}

			if (name != null && name.length() > 0) {
	   			setLabel(name);
	   		}
	   		else {
	   			setLabel(keyText);
	   		}

	   		codes = new Vector();
	   		StringTokenizer st = new StringTokenizer(kcodes);
	   		while (st.hasMoreTokens()) {
	   			try {
	   				// Tokens are hex. Values above 0x7FFF wrap when cast to short. F0, F1 and F2
	   				// are the ADD, SEPERATE and PAUSE markers, not key codes.
	   				int c = Integer.parseInt(st.nextToken(), 16);
	   				codes.addElement(new Short( (short) c));
	   			}
	   			catch (NumberFormatException e) {
	   				throw new ParseException(kcodes,0);
	   			}
	   		}
		} // setButtonKey()

	} // class HotKeyButton


// =================================================
	
class ClipBoardButton extends JButton
	implements ActionListener {

		private static final String CONFIRM = "confirm";
		private boolean confirm;
		private Vector codes;

		/** constructor
		 * the keys sent are taken from the clipboard content.
		 * @param hotkey is the button name
		 * @param codes is not used
		 * @param name is a name to be displayed on the button
		 */
	public ClipBoardButton(String hotkey, String codes, String name) {
			super();
			setButtonKey(hotkey, codes, name);
			addActionListener(this);
		}

	/** interface method ActionListener.
	 * The user has pressed the button, the keys of the clipboard text
	 * have to be produced one by one.
	 */
	public void actionPerformed(ActionEvent ev) {
		frame.handleFocus((Component) ev.getSource());
		if (monimode) return; // no action in monitor-mode

		Stack relkeys = new Stack();
		// Key codes are rebuilt from the clipboard each time the button is pressed.
		codes = getKeysFromClipBoard();
    for (int i=0; i < codes.size(); i++) {
    	Short keynr = (Short) codes.elementAt(i);
    	switch (keynr.shortValue()) {
		    	case KEYDELI_ADD: break;
		    	case KEYDELI_SEPERATE:
		    			releaseStackKeys(relkeys);
		    			break;
		    	case KEYDELI_PAUSE:
					try {Thread.sleep(keypause);} catch (Exception e) {}
					break;
		    	default:
		    		relkeys.push(keynr);
    				keh.internalPressed(keynr.shortValue(),
		    			KeyEventHandler.KEYBOARD);
		    }
		}
		// to leave no keys pressed accidentally
		releaseStackKeys(relkeys); 
  }


  /** release all keys in top down order (inverse to the pressing order).
  */
  private void releaseStackKeys(Stack keys) {
		try {
			while (true) {
				Short keynr = (Short) keys.pop();
				keh.released(keynr.shortValue(), KeyEventHandler.KEYBOARD);
			}
		}
		catch (EmptyStackException e) {
		    // not a problem here
		}
	}


	private void setButtonKey(String text, String kcodes, String name) {
	   	String keyText = text.trim();
	   	confirm = false;
	   	// leading "confirm" indicates: I have to show a dialog before executing
	   	if (keyText.startsWith(CONFIRM)) {
	   			confirm = true;
	   			keyText = keyText.substring(CONFIRM.length());
	   			keyText = keyText.trim();
	   	}

			if (name != null && name.length() > 0) {
	   			setLabel(name);
	   		}
	   		else {
	   			setLabel(keyText);
	   		}
		} // setButtonKey()

		public Vector getKeysFromClipBoard() {
			String s = null;
			Vector v=new Vector();

			Clipboard cb=Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable content = cb.getContents(null);
			
			try{
				// If there is no text to read, the error is logged and no key is sent.
				s = (String)content.getTransferData(DataFlavor.stringFlavor);
				System.out.println(s);
			}catch(Throwable e){
				logger.println(T.__("Console: no text in the clipboard:")+" "+e);
				return v;
			}

			// getBytes uses the platform default charset, so a non-ASCII character can give
			// several bytes or negative values.
			byte[] ss=s.getBytes();
			for(int i=0;i<ss.length;i++){
				int j;
				// map the character to its key code
				for(j=0;j<KeyTranslator.codetable.length;j++){
					// The first match in codetable wins; a byte with no match is sent as its raw
					// value.
					if (KeyTranslator.codetable[j][0]==Character.toUpperCase((char) ss[i])){
						v.add(new Short( (short)KeyTranslator.codetable[j][1]));
						break;						
					}
				}
				// not found in the code table, add it anyway
				if (j==KeyTranslator.codetable.length){
					v.add(new Short((short)ss[i]));					
				}
			}
			return v;
		}

	} // class ClipBoardButton



/** this is a special button, which triggers monitoring of a KVM's port.
 * Its code string looks like this: kvm PORTNR
 */
 class KvmPortButton extends JButton
	implements ActionListener {

		 short portno;

		/** constructor
		 * @param hotkey is the button name
		 * @param code is the String "kvm NR" specifying the KVM port
		 */
	public KvmPortButton(String hotkey, String code)
		throws ParseException {
			super(hotkey);
			StringTokenizer st = new StringTokenizer(code);
			try {
				// The first token, "kvm", is skipped. A missing port or one that is not decimal
				// becomes a ParseException.
				st.nextToken();
				portno = Short.parseShort(st.nextToken(), 10);
			}
			catch (Exception e) {
			    throw new ParseException(code, 0);
			}
			addActionListener(this);
		}

	/**
	 * The user has pressed this special button, the selected KVM port
	 * is switched to monitoring.
	 */
	public void actionPerformed(ActionEvent ev) {
		frame.handleFocus((Component) ev.getSource());
		// Port switching ignores monimode, unlike the key buttons.
		frame.console.switchKvmPort(portno);
  }

} // class KvmPortButton

	public static void main(String[] args)
	{
		Clipboard cb=Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable cbt = cb.getContents(null);
		try{
			String s=(String)cbt.getTransferData(DataFlavor.stringFlavor);
			System.out.println(s);
		}catch(Throwable e){}

	}

}
