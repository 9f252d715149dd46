/*
 * Builds a panel of toggle buttons, one per key number, from row strings, and positions each
 * button by hand. setLayout rebuilds the keys and then calls setMapping. setMapping fetches the
 * mapping for the layout and locale, and changeModifier relabels every key. When interactive,
 * mouse presses and releases go to the KeyEventHandler, which reports key state back through
 * setClicked and changeModifier.
 */
package nn.pp.rcsoftkbd;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.DefaultButtonModel;
import javax.swing.JToggleButton;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KbdLayout;
import nn.pp.rckbd.KeyDef;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

/**
 * The on-screen keyboard. Its keys show the labels of the mapping for the active modifier and
 * stay down while the key is pressed on the device; when interactive, a click on a key presses it
 * (and releases it with the mouse button) through the KeyEventHandler.
 */
public class SoftKbdImpl extends Panel implements SoftKbd {
	/** rows of "keynr[:width]" and "g:width" (gap) tokens, widths in quarter keys (default 4) */
	static final String[] PC_ROWS = {
		"59 g:4 60 61 62 63 g:2 64 65 66 67 g:2 68 69 70 71 g:2 72 73 74",
		"0 1 2 3 4 5 6 7 8 9 10 11 12 13:8 g:2 75 76 77 g:2 85 90 94 99",
		"14:6 15 16 17 18 19 20 21 22 23 24 25 26 40:6 g:2 78 79 80 g:2 86 87 88 89",
		"28:7 29 30 31 32 33 34 35 36 37 38 39 27:9 g:16 91 92 93",
		"41:5 42 43 44 45 46 47 48 49 50 51 52 53:11 g:6 81 g:6 95 96 97 98",
		"54:5 105:5 55:5 56:30 57:5 106:5 58:5 g:2 82 83 84 g:2 100:8 101" };
	/** pc109 (Japanese) rows replacing rows 1, 4 and 5 */
	static final String[] PC109_ROWS = {
		"0 1 2 3 4 5 6 7 8 9 10 11 12 112 13 g:2 75 76 77 g:2 85 90 94 99",
		"41:9 43 44 45 46 47 48 49 50 51 52 114 53:7 g:6 81 g:6 95 96 97 98",
		"54:5 105:5 55:5 108:5 56:20 109:5 110:5 57:5 58:5 g:2 82 83 84 g:2 100:8 101" };
	/**
	 * Each full row is 92 quarters; row 1 gives 13×4 + 8 + 2 + 12 + 2 + 16 = 92, so the panel is
	 * 92 × 9 = 828 px wide.
	 */
	static final int Q = 9; // pixels per quarter key

	KeyEventHandler keh;
	boolean interactive;
	String boardname, layout = "pc104";
	Locale locale;
	KbdMapping mapping;
	Short modifier = KeyDef.SHORTNOP;
	Hashtable keys = new Hashtable(); // Short keynr -> JToggleButton
	Dimension size;

	public void init(KeyEventHandler keh, Locale mapping, String boardname, boolean interactive) {
		this.keh = keh;
		this.boardname = boardname;
		this.interactive = interactive;
		this.locale = mapping;
		// A null layout lets the setBounds calls in addKey place each key.
		setLayout((LayoutManager) null);
		// Registers with the handler first, then builds the keys for the handler's current layout.
		keh.addSoftKbdSupport(this);
		setLayout(keh.getActualLayout());
	}

	public Panel getAsPanel() {
		return this;
	}

	public void setLayout(KbdLayout layout) {
		setLayout(layout.getName());
	}

	public void setLayout(String layout) {
		this.layout = layout;
		removeAll();
		keys.clear();
		int y = 0;
		if (boardname != null && boardname.length() > 0) {
			Label l = new Label(boardname);
			l.setBounds(0, 0, 92 * Q, 20);
			add(l);
			y = 20;
		}
		for (int r = 0; r < PC_ROWS.length; r++) {
			// pc109 replaces row 1 with PC109_ROWS[0] and rows 4 and 5 with PC109_ROWS[1] and [2];
			// every other row comes from PC_ROWS.
			String row = "pc109".equals(layout) && (r == 1 || r >= 4) ? PC109_ROWS[r == 1 ? 0 : r - 3] : PC_ROWS[r];
			StringTokenizer st = new StringTokenizer(row);
			int x = 0;
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				int c = t.indexOf(':');
				// "13:8" gives 8 × 9 = 72 px, and a bare "59" gives 4 × 9 = 36 px.
				int w = (c < 0 ? 4 : Integer.parseInt(t.substring(c + 1))) * Q;
				if (!t.startsWith("g"))
					addKey(new Short(Short.parseShort(c < 0 ? t : t.substring(0, c))), x, y, w);
				x += w;
			}
			// Rows are 36 px high, with an extra 9 px gap under the function-key row: six rows
			// total 225 px, or 245 px with a board name.
			y += 4 * Q + (r == 0 ? Q : 0);
		}
		size = new Dimension(92 * Q, y);
		// Relabels the newly built buttons, which start without text.
		setMapping(locale);
	}

	private void addKey(final Short keynr, int x, int y, int w) {
		JToggleButton b = new JToggleButton();
		b.setModel(new DefaultButtonModel()); // selected only while the key is down, not by clicks
		b.setName("key" + keynr);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setFont(new Font("Dialog", Font.PLAIN, 9));
		b.setFocusable(false);
		b.setBounds(x, y, w, 4 * Q);
		if (interactive)
			b.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					keh.pressed(keynr, KeyEventHandler.SOFTKEYBOARD);
				}
				public void mouseReleased(MouseEvent e) {
					keh.released(keynr, KeyEventHandler.SOFTKEYBOARD);
				}
			});
		keys.put(keynr, b);
		add(b);
	}

	public Dimension getPreferredSize() {
		return size;
	}

	public Dimension getMinimumSize() {
		return size;
	}

	public void setMapping(Locale mapping) {
		locale = mapping;
		this.mapping = (KbdMapping) KbdFactory.getInstance().getKbdMapping(layout, mapping);
		changeModifier(modifier);
	}

	public void setClicked(Short keynr, boolean clicked) {
		// Keys missing from the current layout, such as 112 on pc104, are ignored.
		JToggleButton b = (JToggleButton) keys.get(keynr);
		if (b != null)
			b.setSelected(clicked);
	}

	/** shows the labels for the modifier (KeyDef.SHORTNOP: the plain labels) */
	public void changeModifier(Short modifier) {
		this.modifier = modifier;
		Enumeration e = keys.keys();
		while (e.hasMoreElements()) {
			Short k = (Short) e.nextElement();
			String s = getKeyString(k, modifier);
			((JToggleButton) keys.get(k)).setText(s != null ? s : getKeyString(k, KeyDef.SHORTNOP));
		}
	}

	public boolean hasMapping(Short modifier) {
		return mapping.hasMapping(modifier);
	}

	public String getKeyString(Short key, Short modifier) {
		return mapping.getKeyString(key, modifier);
	}
}
