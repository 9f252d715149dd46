package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

/**
 * Lets the user adjust the device's video settings: the standard ones with VS_PERM_STD, the
 * advanced ones too with VS_PERM_ADV (of those only the offsets with VS_TYPE=offset). Each change
 * goes to the device at once; Cancel asks it to drop the changes made since the frame opened.
 */
public class VideoSettingsFrame extends Frame implements AdjustmentListener, ActionListener {
	static final String[] NAMES = { T.__("Brightness"), T.__("Contrast red"), T.__("Contrast green"),
			T.__("Contrast blue"), T.__("Clock"), T.__("Phase"), T.__("Horizontal offset"),
			T.__("Vertical offset") };
	/** 0: none, 1: standard, 2: advanced */
	final int perms;
	private RFBproto proto;
	Scrollbar[] bars = new Scrollbar[VideoSettings.COUNT];
	private Label[] shown = new Label[VideoSettings.COUNT];
	private Button refresh = new Button(T.__("Refresh"));
	private Button ok = new Button(T.__("OK"));
	private Button cancel = new Button(T.__("Cancel"));

	/**
	 * @param perms 1: the standard settings, 2: the advanced ones too
	 * @param typeFull false: of the advanced settings only the offsets
	 */
	public VideoSettingsFrame(int perms, boolean typeFull) {
		super(T.__("Video Settings"));
		this.perms = perms;
		Panel rows = new Panel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 4, 2, 4);
		for (int i = 0; i < VideoSettings.COUNT; i++) {
			// Settings from CLOCK on need perms 2; without typeFull only those from OFFSET_X on
			// are shown. Skipped settings leave null in bars and shown, which later loops test
			// for.
			if (i >= VideoSettings.CLOCK && (perms < 2 || (!typeFull && i < VideoSettings.OFFSET_X)))
				continue;
			// An AWT scrollbar's value runs up to maximum minus visible amount, so with visible 1
			// a maximum of MAX[i] + 1 lets it reach MAX[i].
			bars[i] = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, VideoSettings.MAX[i] + 1);
			bars[i].setPreferredSize(new Dimension(256, 18));
			// Stays disabled until updateVideoSettings brings the device's values.
			bars[i].setEnabled(false);
			bars[i].addAdjustmentListener(this);
			shown[i] = new Label("-", Label.RIGHT);
			shown[i].setPreferredSize(new Dimension(44, 18));
			// The row is the setting's index even when settings are skipped, so each setting keeps
			// its order.
			c.gridy = i;
			rows.add(new Label(NAMES[i]), c);
			rows.add(bars[i], c);
			rows.add(shown[i], c);
		}
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(refresh);
		buttons.add(ok);
		buttons.add(cancel);
		refresh.addActionListener(this);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		add(rows, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			// Closing the window hides it like OK; it does not ask the device to drop the changes.
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		pack();
	}

	/** shows the frame for the connection of proto and asks the device for its values */
	public void open(RFBproto proto) {
		// Stored first, since adjustment events send through proto. A failed request is only
		// logged and the frame still opens, its bars disabled.
		this.proto = proto;
		try {
			proto.writeVideoSettingsRequest(RFBproto.VSRequestNow);
		} catch (IOException e) {
			failed(e);
		}
		setVisible(true);
		toFront();
	}

	/** the values the device reported */
	public void updateVideoSettings(VideoSettings vs) {
		int[] v = vs.values;
		for (int i = 0; i < bars.length; i++) {
			if (bars[i] == null)
				continue;
			// Settings beyond what the device reported are disabled. setValue fires no
			// AdjustmentEvent, so showing a reported value sends nothing back.
			bars[i].setEnabled(i < v.length);
			if (i < v.length) {
				bars[i].setValue(v[i]);
				shown[i].setText(String.valueOf(v[i]));
			}
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		for (int i = 0; i < bars.length; i++) {
			// The bar's index is the setting number sent to the device.
			if (bars[i] != e.getAdjustable())
				continue;
			shown[i].setText(String.valueOf(e.getValue()));
			try {
				proto.writeVideoSettingsEvent((byte) i, (short) e.getValue());
			} catch (IOException x) {
				failed(x);
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == refresh) {
				proto.writeVideoRefresh();
				return;
			}
			// OK only hides, since every change was sent already; Refresh leaves the frame open.
			if (e.getSource() == cancel)
				proto.writeVideoSettingsRequest(RFBproto.VSRequestRefuse);
		} catch (IOException x) {
			failed(x);
		}
		setVisible(false);
	}

	private void failed(IOException e) {
		// Failures are only printed to the console; the frame goes on as before.
		System.out.println(T.__("Video settings") + ": " + e);
	}
}
