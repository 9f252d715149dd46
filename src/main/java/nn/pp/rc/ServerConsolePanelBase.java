/*
 * Builds and runs the remote console panel. init creates the logger, key handler, canvas, hotkey
 * buttons, chat and video settings windows, lays them out with the controls on top and the status
 * line and log below, and ends with addControls, which fills the keyboard, encoding, session and
 * view menus and the quick-shot button. start loads an RFB handler for the profile, gives it the
 * canvas, chat, traffic monitor and video settings, and connects; the handler then calls back
 * connected, disconnected, canvasSizeChanged and the state setters. Menu choices change shared
 * state such as profile.encoding, the key handler's layout and the canvas's locale, and the
 * handler picks up encoding changes through pendingFormatChange. init must run before start, and
 * the frame-related features need setSCFrame first.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Locale;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

/**
 * The console: the canvas with the remote screen, the hotkey buttons, the controls, the status
 * line and the log.
 */
public class ServerConsolePanelBase extends Panel {
	/**
	 * Layout used when init gets no kbd_layout; setSoftKbdLayout overwrites it, and being static
	 * the new value is the default for every panel created afterwards.
	 */
	public static String defkbd = "pc104";
	/**
	 * Until init runs this is System.out; init replaces it with a PrintStream over LogStream, so
	 * every line printed afterwards also lands in the log area.
	 */
	public PrintStream logger = System.out;
	public RCCanvasPanel console;
	public RFBProfile profile;
	/**
	 * Toggled by changeMode; while true canvasSizeChanged leaves the frame's size alone.
	 */
	public boolean isFullScreenMode = false;
	public volatile boolean isTestVideoResultAvailable = false;
	/**
	 * 99 until testVideo stores 1 or 0; testVideo writes the result before setting the flag, so a
	 * thread that sees the flag true reads the final result.
	 */
	public volatile int testVideoResult = 99;
	/**
	 * Null when the panel is not in a console frame; changeMode then does nothing and
	 * addForensicButton returns null.
	 */
	ServerConsoleFrame scframe;
	/** the controls around the picture; each feature adds its own in addControls */
	Panel controls = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 2));
	boolean inFrame;
	/**
	 * May be null; told true on connect and false on disconnect.
	 */
	StateMessageInterface stateMessenger;
	/**
	 * Created in init from the layout and shared with the canvas, the hotkey buttons and the soft
	 * keyboard; setSoftKbdLayout reinitialises it in place so all of them follow.
	 */
	KeyEventHandler keyevth;
	ButtonPanel buttons;
	/** holds the canvas; its size is the room for the picture */
	Panel canvasArea = new Panel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	Label stateLabel = new Label(T.__("not connected"));
	Label secLabel = new Label("");
	TrafficMonitor tmoni = new TrafficMonitor();
	/**
	 * Six rows by eighty columns, made read-only in init; only LogStream appends to it.
	 */
	TextArea log = new TextArea("", 6, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
	ChatFrame chat;
	VideoSettingsFrame vsframe;
	/**
	 * Null until start, and it stays null when no handler matches the protocol version, so every
	 * listener that uses it checks for null first.
	 */
	RFBHandler handler;
	/**
	 * Emptied and rebuilt by fillEncodingMenu on each press of the Encoding button.
	 */
	PopupMenu encMenu = new PopupMenu();
	Button drvRedirButton = new Button(T.__("Drive Redirection"));
	/**
	 * Its parent being null means the panel is not shown; the Drive Redirection button uses that
	 * to toggle it.
	 */
	CloseablePanel drvRedirPanel;
	/** the keyboard: the soft keyboard and its window, the menus' current choices */
	String boardname;
	/**
	 * The soft keyboard and its window are built on the first toggle of the Soft keyboard item and
	 * kept for later toggles.
	 */
	SoftKbd softkbd;
	Frame softkbdFrame;
	CheckboxMenuItem softkbdItem;
	Menu layoutMenu;
	/**
	 * Both start from the chosen KbdChoice's cur in addControls and change when the user picks
	 * another entry.
	 */
	Locale curMapping, localKbd;
	/** session controls: the init parameters, the status line's parts, the quick shots */
	boolean exclusiveOn, wlanEnabled;
	CustomCursor cursors;
	String synckey;
	/**
	 * When true, start tries the relative mouse handler, which needs cursors and synckey.
	 */
	boolean exclusiveMouse;
	CheckboxMenuItem exclusiveItem;
	Label usersLabel = new Label(), exclusiveLabel = new Label(), wlanLabel = new Label();
	Button quickShotButton = new Button(T.__("Quick shot"));
	/**
	 * Built on the first quick shot; it saves the images in the JVM's temporary directory.
	 */
	QuickShotThumbnailPanel quickShots;

	/**
	 * The order matters: the logger is replaced first so everything created later logs into the
	 * area, and keyevth exists before the canvas and buttons that share it. The layout is built
	 * before addControls, which reads stateLabel's parent and console.locale and uses boardname,
	 * exclusiveOn and wlanEnabled, so those fields are set just before it.
	 */
	public void init(URL codeBase, ClassLoader classLoader, boolean inFrame, StateMessageInterface stateMessenger,
			JVMVersionInfo verInfo, String boardname, String[] hotkeys, String[] hotkeycodes, String[] hotkeynames,
			int keypause, boolean monitorOn, boolean monitorPerm, boolean exclusiveOn, boolean exclusivePerm,
			Locale locale, String synckey, String synckeycodes, String localcursor, boolean exclusiveMouse,
			int vs_perms, boolean vs_type_full, boolean use_iip, boolean is_wlanEnabled, boolean driveRedirection,
			String softkbd_mapping, String localkbd_mapping, String kbd_layout) {
		this.inFrame = inFrame;
		this.stateMessenger = stateMessenger;
		log.setEditable(false);
		logger = new PrintStream(new LogStream(), true);
		keyevth = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout(kbd_layout != null ? kbd_layout : defkbd));
		// The canvas starts at 640 by 480 until the handler reports the real picture size.
		console = new RCCanvasPanel(this, locale, logger, 640, 480, monitorOn, keyevth, synckeycodes);
		cursors = new CustomCursor(localcursor);
		console.setCursor(cursors.cursor);
		this.synckey = synckey;
		this.exclusiveMouse = exclusiveMouse;
		buttons = new ButtonPanel(this, keyevth, hotkeys, hotkeycodes, hotkeynames, logger, monitorOn, keypause);
		chat = new ChatFrame(boardname, logger);
		vsframe = new VideoSettingsFrame(vs_perms, vs_type_full);

		// NORTH holds the hotkey buttons at the left and the controls beside them, CENTER the
		// canvas area, SOUTH the state labels with the traffic monitor above the log.
		setLayout(new BorderLayout());
		Panel top = new Panel(new BorderLayout());
		top.add(buttons, BorderLayout.WEST);
		top.add(controls, BorderLayout.CENTER);
		add(top, BorderLayout.NORTH);
		canvasArea.setBackground(Color.darkGray);
		canvasArea.add(console);
		add(canvasArea, BorderLayout.CENTER);
		Panel state = new Panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		state.add(stateLabel);
		state.add(secLabel);
		Panel status = new Panel(new BorderLayout());
		status.add(state, BorderLayout.WEST);
		status.add(tmoni, BorderLayout.CENTER);
		Panel bottom = new Panel(new BorderLayout());
		bottom.add(status, BorderLayout.NORTH);
		bottom.add(log, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);
		this.boardname = boardname; this.exclusiveOn = exclusiveOn; wlanEnabled = is_wlanEnabled;
		addControls(softkbd_mapping, localkbd_mapping, kbd_layout, monitorPerm, exclusivePerm);
	}

	/** prints the log into the log area and to System.out, line by line */
	class LogStream extends OutputStream {
		/**
		 * Bytes since the last newline; a line reaches the log area only when its '\n' arrives,
		 * decoded with the platform's default charset.
		 */
		private ByteArrayOutputStream line = new ByteArrayOutputStream();

		/**
		 * Synchronized so bytes from threads logging at once do not mix in the line buffer; each
		 * byte also goes to System.out unchanged.
		 */
		public synchronized void write(int b) {
			System.out.write(b);
			if (b == '\n') {
				System.out.flush();
				log.append(line.toString() + "\n");
				line.reset();
			} else
				line.write(b);
		}

		/**
		 * Only System.out is flushed; a partial line waits in the buffer for its newline.
		 */
		public void flush() {
			System.out.flush();
		}
	}

	/** called at the end of init, when the canvas, handler parts and log exist */
	void addControls(String softkbdMapping, String localkbdMapping, String kbdLayout, boolean monitorPerm, boolean exclusivePerm) {
		// keyboard: the soft keyboard, its mapping, the layout and the local keyboard
		final KbdFactory kf = KbdFactory.getInstance();
		// One popup for the soft keyboard item and the three KbdChoice submenus, each of which
		// adds itself in its constructor.
		final PopupMenu kbdMenu = new PopupMenu();
		softkbdItem = new CheckboxMenuItem(T.__("Soft keyboard"));
		// The first call builds the soft keyboard with the current mapping and the window at the
		// bottom centre of the screen, e.g. a 600 by 200 window on a 1280 by 1024 screen goes to
		// (340, 824). Every call then adds or removes soft keyboard support by the item's state
		// and shows or hides the window to match.
		softkbdItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (softkbd == null) {
					softkbd = kf.getSoftKbd(keyevth, curMapping, boardname, true);
					softkbdFrame = new Frame(T.__("Soft keyboard"));
					softkbdFrame.setFocusableWindowState(false); // the canvas keeps the focus
					softkbdFrame.add(softkbd.getAsPanel());
					softkbdFrame.pack();
					Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
					softkbdFrame.setLocation((sd.width - softkbdFrame.getWidth()) / 2, sd.height - softkbdFrame.getHeight());
					// Closing the window unchecks the item and reruns this listener with a null
					// event, which it never reads, so support is removed and the window hidden.
					final ItemListener il = this;
					softkbdFrame.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent we) {
							softkbdItem.setState(false);
							il.itemStateChanged(null);
						}
					});
				}
				if (softkbdItem.getState())
					keyevth.addSoftKbdSupport(softkbd);
				else
					keyevth.removeSoftKbdSupport();
				softkbdFrame.setVisible(softkbdItem.getState());
			}
		});
		kbdMenu.add(softkbdItem);
		/** one choice of the factory's names, checked; the parameter's name or else def is current */
		abstract class KbdChoice extends Menu implements ItemListener {
			Object[] names;
			Object cur;
			KbdChoice(String title, Object[] names, String param, Object def) {
				super(title);
				this.names = names;
				cur = def;
				for (int i = 0; i < names.length; i++)
					if (names[i].toString().equals(param))
						cur = names[i];
				for (int i = 0; i < names.length; i++) {
					CheckboxMenuItem it = new CheckboxMenuItem(names[i] instanceof Locale
							? ((Locale) names[i]).getDisplayName() : names[i].toString(), names[i].equals(cur));
					it.addItemListener(this);
					add(it);
				}
				kbdMenu.add(this);
			}
			/**
			 * Radio behaviour: only the clicked item stays checked, even when it was checked
			 * already, and chosen runs for its name. It relies on item i matching names[i], which
			 * holds because the constructor adds the items in that order and nothing else.
			 */
			public void itemStateChanged(ItemEvent e) {
				for (int i = 0; i < names.length; i++) {
					CheckboxMenuItem it = (CheckboxMenuItem) getItem(i);
					it.setState(it == e.getSource());
					if (it == e.getSource())
						chosen(names[i]);
				}
			}
			abstract void chosen(Object name);
		}
		// Only the initial choice is read from the menu here; the menu itself lives on inside
		// kbdMenu, and later choices update curMapping through chosen.
		curMapping = (Locale) new KbdChoice(T.__("Soft keyboard mapping"), kf.getKbdMappingNames(), softkbdMapping, console.locale) {
			void chosen(Object name) {
				curMapping = (Locale) name;
				if (softkbd != null)
					softkbd.setMapping(curMapping);
			}
		}.cur;
		// Kept in a field so setSoftKbdLayout can check the item whose label equals the new
		// layout.
		layoutMenu = new KbdChoice(T.__("Keyboard layout"), kf.getKbdLayoutNames(), kbdLayout, defkbd) {
			void chosen(Object name) {
				setSoftKbdLayout((String) name);
			}
		};
		localKbd = (Locale) new KbdChoice(T.__("Local keyboard"), kf.getKbdTranslatorNames(), localkbdMapping, console.locale) {
			void chosen(Object name) {
				console.setKbdLocale(localKbd = (Locale) name);
			}
		}.cur;
		// chosen runs only on a user's click, so the initial local keyboard is applied to the
		// canvas here.
		console.setKbdLocale(localKbd);
		controls.add(menuButton(T.__("Keyboard"), kbdMenu));
		// The Video Settings button exists only when the init permissions value is above zero.
		if (vsframe.perms > 0) {
			Button vs = new Button(T.__("Video Settings"));
			vs.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The window opens only while the protocol is connected.
					if (handler != null && handler.getProto().connected())
						vsframe.open(handler.getProto());
				}
			});
			controls.add(vs);
		}
		// Each press rebuilds the menu so its checks show the encoding as it is now, opens it
		// below the button and gives the focus back to the canvas.
		final Button enc = new Button(T.__("Encoding"));
		enc.add(encMenu);
		enc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fillEncodingMenu();
				encMenu.show(enc, 0, enc.getHeight());
				handleFocus(enc);
			}
		});
		controls.add(enc);
		// Hidden until setDrvRedirPanel supplies the panel.
		drvRedirButton.setVisible(false);
		drvRedirButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Shows the panel when it has no parent, hides it otherwise.
				scframe.showDriveRedirection(drvRedirPanel.getParent() == null);
			}
		});
		controls.add(drvRedirButton);

		// session: monitor mode, exclusive access, chat, fps log; view: scaling, full screen; quick shots
		Container state = stateLabel.getParent();
		state.add(usersLabel);
		state.add(exclusiveLabel);
		state.add(wlanLabel);
		PopupMenu session = new PopupMenu();
		// Starts from the canvas's monitor mode, is enabled only with monitorPerm, and switches
		// the canvas and hotkey buttons together.
		final CheckboxMenuItem monitorItem = new CheckboxMenuItem(T.__("Monitor mode"), console.monitorMode);
		monitorItem.setEnabled(monitorPerm);
		monitorItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				console.setMonitorMode(monitorItem.getState());
				buttons.setMonitorMode(monitorItem.getState());
			}
		});
		session.add(monitorItem);
		exclusiveItem = new CheckboxMenuItem(T.__("Exclusive access"));
		exclusiveItem.setEnabled(exclusivePerm);
		// Only sends the request; the device's answer comes back through setExclusiveMode, which
		// sets this item's state.
		exclusiveItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (handler != null)
					requestExclusive(handler.getProto(), exclusiveItem.getState());
			}
		});
		session.add(exclusiveItem);
		MenuItem chatItem = new MenuItem(T.__("Chat"));
		chatItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chat.open();
			}
		});
		session.add(chatItem);
		CheckboxMenuItem fpsItem = new CheckboxMenuItem(T.__("Log frames per second"));
		// The handler switches its own frames-per-second logging; the item's state is not passed
		// on.
		fpsItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (handler != null)
					handler.switchFPS();
			}
		});
		session.add(fpsItem);
		controls.add(menuButton(T.__("Session"), session));
		PopupMenu view = new PopupMenu();
		final CheckboxMenuItem fullSize = new CheckboxMenuItem(T.__("100 %"), true);
		final CheckboxMenuItem fit = new CheckboxMenuItem(T.__("Scale to fit"));
		// Whichever item fired, Scale to fit is checked only if it was the source and 100 %
		// otherwise, so clicking a checked item keeps it checked.
		ItemListener scaling = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				fit.setState(e.getSource() == fit);
				fullSize.setState(e.getSource() != fit);
				console.setScaleToFit(e.getSource() == fit);
			}
		};
		fullSize.addItemListener(scaling);
		fit.addItemListener(scaling);
		view.add(fullSize);
		view.add(fit);
		final CheckboxMenuItem interpol = new CheckboxMenuItem(T.__("Interpolation"));
		interpol.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The choice is stored on the canvas even before a renderer exists and applied at
				// once only when one does.
				console.interpol = interpol.getState();
				if (console.rdr != null)
					console.setInterpol(console.interpol);
			}
		});
		view.add(interpol);
		MenuItem full = new MenuItem(T.__("Full screen"));
		full.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeMode();
			}
		});
		view.add(full);
		controls.add(menuButton(T.__("View"), view));
		// RCCanvasPanel refits the picture on this panel's resize events
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				console.processEvent(e);
			}
		});
		// Nothing happens without a renderer. The first shot creates the thumbnail panel; addImage
		// returns the saved file or null, and the thumbnail pane is shown in the frame only if it
		// is not already shown.
		quickShotButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleFocus(quickShotButton);
				if (console.rdr == null)
					return;
				if (quickShots == null) {
					quickShots = new QuickShotThumbnailPanel();
					quickShots.setDirectory(new File(System.getProperty("java.io.tmpdir")));
				}
				File f = quickShots.addImage(ComponentWriter.captureScreenByRCCanvasPanel(console));
				if (f != null)
					logger.println(T.__("Console: quick shot saved as") + " " + f);
				if (scframe != null && quickShots.getParent() == null)
					scframe.showThumbnailPane(true, quickShots);
			}
		});
		controls.add(quickShotButton);
	}

	/** a button that opens its menu below itself */
	Button menuButton(String label, final PopupMenu menu) {
		// The menu is added to the button so it can be shown at the button's origin offset by its
		// height, i.e. just below it.
		final Button b = new Button(label);
		b.add(menu);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menu.show(b, 0, b.getHeight());
				handleFocus(b);
			}
		});
		return b;
	}

	/** asks the device for exclusive access or gives it back */
	void requestExclusive(RFBproto proto, boolean on) {
		// Does nothing while unconnected; an I/O error is only logged, and the state label is
		// updated later by setExclusiveMode.
		try {
			if (proto.connected())
				proto.writeUserPropChangeEvent("exclusive_mode", on ? "active" : "inactive");
		} catch (IOException e) {
			logger.println(T.__("Console: exclusive access:") + " " + e);
		}
	}

	/** RFBEncoding's modes, its presets, compressions, colour depths and lossy; the current ones checked */
	void fillEncodingMenu() {
		// Needs profile set first. The mode names are used by position: index 0 becomes a plain
		// item at the top, 1 the presets submenu, 2 the advanced submenu with compression, colour
		// depth and lossy. A preset is checked only when the current mode is modes[1]; compression
		// and colour checks ignore the mode, and colour depths that are not possible are disabled.
		RFBEncoding enc = profile.encoding;
		String[] modes = enc.getModeNames();
		String mode = enc.getCurrentModeName();
		encMenu.removeAll();
		encMenu.add(encodingItem("mode", modes[0], mode.equals(modes[0])));
		Menu fix = new Menu(modes[1]);
		String[] names = enc.getFixNames();
		for (int i = 0; i < names.length; i++)
			fix.add(encodingItem("fix", names[i], mode.equals(modes[1]) && names[i].equals(enc.getCurrentFixName())));
		Menu comp = new Menu(T.__("Compression"));
		names = enc.getCompressionNames();
		for (int i = 0; i < names.length; i++)
			comp.add(encodingItem("comp", names[i], names[i].equals(enc.getCurrentCompName())));
		Menu color = new Menu(T.__("Color depth"));
		names = enc.getColorNames();
		for (int i = 0; i < names.length; i++) {
			CheckboxMenuItem it = encodingItem("color", names[i], names[i].equals(enc.getCurrentColorName()));
			it.setEnabled(enc.isColorPossible(names[i]));
			color.add(it);
		}
		Menu adv = new Menu(modes[2]);
		adv.add(comp);
		adv.add(color);
		adv.add(encodingItem("lossy", T.__("Lossy"), enc.isLossy()));
		encMenu.add(fix);
		encMenu.add(adv);
	}

	/**
	 * Each item remembers its group and name and reports whether it became selected.
	 */
	CheckboxMenuItem encodingItem(final String group, final String name, boolean checked) {
		CheckboxMenuItem it = new CheckboxMenuItem(name, checked);
		it.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				encodingChosen(group, name, e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		return it;
	}

	/** a preset selects the predefined mode, the other choices but the mode the advanced one */
	void encodingChosen(String group, String name, boolean on) {
		RFBEncoding enc = profile.encoding;
		String[] modes = enc.getModeNames();
		boolean changed;
		if (group.equals("fix"))
			changed = enc.setMode(modes[1]) | enc.setFixEncoding(name);
		else if (group.equals("comp"))
			changed = enc.setMode(modes[2]) | enc.setCompression(name);
		else if (group.equals("color"))
			changed = enc.setMode(modes[2]) | enc.setColorDepth(name);
		else if (group.equals("lossy"))
			changed = enc.setMode(modes[2]) | enc.setLossyState(on);
		else
			changed = enc.setMode(name);
		// The handler sends the new format later; before start the change stays in
		// profile.encoding only.
		if (changed && handler != null)
			handler.pendingFormatChange = true;
	}

	public void setProfile(RFBProfile profile) {
		this.profile = profile;
	}

	public void setSCFrame(ServerConsoleFrame scframe) {
		this.scframe = scframe;
	}

	/**
	 * With no handler it logs and returns, leaving handler null. The relative mouse handler is
	 * tried only with exclusiveMouse and any exception falls back to the absolute one. The handler
	 * is initialised before the canvas gets it, and connect comes last, after the state label
	 * shows connecting.
	 */
	public void start(RFBProfile profile) {
		this.profile = profile;
		handler = RFBHandlerFactory.loadRfbHandler(profile);
		if (handler == null) {
			logger.println(T.__("Console: no handler for protocol version") + " " + profile.protocol_version);
			return;
		}
		MouseHandler mhandler = new MouseHandler(console);
		if (exclusiveMouse) {
			try {
				mhandler = new MouseHandlerRelative(console, cursors, logger, synckey);
			} catch (Exception e) {
				logger.println(T.__("Console: single mouse mode not available:") + " " + e);
			}
		}
		handler.init(this, console, chat, tmoni, vsframe, mhandler, null, logger, profile);
		console.setMouseHandler(mhandler);
		console.setRCHandler(handler);
		stateLabel.setText(T.__("connecting..."));
		handler.connect();
	}

	/**
	 * Null streams stop the traffic monitor's timer and clear its text.
	 */
	public void close() {
		if (handler != null)
			handler.disconnect();
		console.close();
		tmoni.setStreams(null, null);
		chat.dispose();
		vsframe.dispose();
	}

	/**
	 * Assumes the handler is an RFBHandler. The monitor counts the protocol's own streams,
	 * validate relays the status line after secLabel's text changed, and exclusiveOn from init
	 * requests exclusive access on each connect.
	 */
	public void connected(RCHandler handler) {
		RFBproto proto = ((RFBHandler) handler).getProto();
		stateLabel.setText(T.__("connected"));
		secLabel.setText(proto.getSecDesc());
		tmoni.setStreams(proto.min, proto.mout);
		validate();
		chat.setProto(proto);
		if (exclusiveOn)
			requestExclusive(proto, true);
		if (stateMessenger != null)
			stateMessenger.setStateMessage(true);
	}

	public void disconnected(RCHandler handler) {
		stateLabel.setText(T.__("disconnected"));
		console.close();
		secLabel.setText("");
		tmoni.setStreams(null, null);
		if (stateMessenger != null)
			stateMessenger.setStateMessage(false);
	}

	/**
	 * The hotkey buttons get the canvas width minus the controls' width, at least 100: a 1024
	 * canvas with 600 of controls gives 424, a 640 canvas gives 40, raised to 100.
	 */
	public void adjustLayout() {
		buttons.setPreferredWidth(Math.max(console.getPreferredSize().width - controls.getPreferredSize().width, 100));
		invalidate();
	}

	/** the picture's size changed: the frame follows it, within the screen */
	public void canvasSizeChanged(Dimension d) {
		adjustLayout();
		if (scframe != null && !isFullScreenMode) {
			scframe.pack();
			Rectangle screen = scframe.getGraphicsConfiguration().getBounds();
			if (scframe.getWidth() > screen.width || scframe.getHeight() > screen.height)
				scframe.setSize(Math.min(scframe.getWidth(), screen.width), Math.min(scframe.getHeight(), screen.height));
		}
		else if (getParent() != null)
			getParent().validate();
	}

	/**
	 * The canvas area's size is the room the picture may use.
	 */
	public Dimension getBlankSize() {
		return canvasArea.getSize();
	}

	/** with the console in its own frame, the applet shows the connection state */
	public boolean displayStateMsg() {
		return inFrame;
	}

	/**
	 * Moves the state message 10 pixels up.
	 */
	public int adjustStateMsgPos(int yPos) {
		return yPos - 10;
	}

	/** full screen and back: the frame, undecorated, covers the screen */
	public void changeMode() {
		if (scframe == null)
			return;
		// The flag is flipped first; the frame is disposed because its decoration can only change
		// while it is not displayable, then set undecorated only for full screen.
		isFullScreenMode = !isFullScreenMode;
		GraphicsDevice gd = scframe.getGraphicsConfiguration().getDevice();
		scframe.dispose();
		scframe.setUndecorated(isFullScreenMode);
		// leaving, the device gives the frame its former bounds back
		gd.setFullScreenWindow(isFullScreenMode ? scframe : null);
		scframe.setVisible(true);
		console.requestFocus();
	}

	/** after a button the keys go to the canvas again */
	public void handleFocus(Component c) {
		console.requestFocus();
	}

	/** the device's exclusive access state: by the "exclusive_mode" command or a refusal */
	public void setExclusiveMode(boolean on) {
		// setState does not fire the item's listener, so reporting the device's state sends no new
		// request; the label is empty when access is off.
		exclusiveItem.setState(on);
		showState(exclusiveLabel, on ? T.__("exclusive access active") : "");
	}

	public void setShareMode(int users) {
		showState(usersLabel, T.__("Users:") + " " + users);
	}

	/**
	 * Ignored unless WLAN was enabled at init.
	 */
	public void setWLANQuality(int quality) {
		if (wlanEnabled)
			showState(wlanLabel, T.__("WLAN quality:") + " " + quality);
	}

	void showState(Label l, String text) {
		l.setText(text);
		// validate relays the status line since the label's width changed.
		validate();
	}

	/** the device's keyboard layout (or the one chosen): keys, translator and soft keyboard follow it */
	public void setSoftKbdLayout(String layout) {
		// Null or empty names are ignored. The static default, the key handler and the soft
		// keyboard take the layout, the local keyboard locale is set on the canvas again, and the
		// menu checks the one item whose label equals the layout.
		if (layout == null || layout.length() == 0)
			return;
		defkbd = layout;
		keyevth.init(KbdFactory.getInstance().getKbdLayout(layout));
		console.setKbdLocale(localKbd);
		if (softkbd != null)
			softkbd.setLayout(layout);
		for (int i = 0; i < layoutMenu.getItemCount(); i++)
			((CheckboxMenuItem) layoutMenu.getItem(i)).setState(layoutMenu.getItem(i).getLabel().equals(layout));
	}

	/** the soft keyboard's mapping */
	public Locale getCurMapping() {
		return curMapping;
	}

	/** the forensic panel lives in the console frame: null without one; the button shows and hides it */
	public ForensicPanel addForensicButton(boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay) {
		// Returns the frame's panel, or null without a frame or panel. Only the first call adds
		// the Forensic button, named so later calls find it and return without adding another; the
		// panel is shown on that first call only.
		final ForensicPanel fp = scframe == null ? null : scframe.addForensicPanel(showEvents, localOnly, noKbd, showReplay);
		if (fp == null)
			return null;
		for (int i = 0; i < controls.getComponentCount(); i++)
			if ("forensic".equals(controls.getComponent(i).getName()))
				return fp;
		Button b = new Button(T.__("Forensic"));
		b.setName("forensic");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scframe.showForensic(fp.getParent() == null);
			}
		});
		controls.add(b);
		controls.validate();
		scframe.showForensic(true);
		return fp;
	}

	/**
	 * Makes the Drive Redirection button visible.
	 */
	public void setDrvRedirPanel(CloseablePanel panel) {
		drvRedirPanel = panel;
		drvRedirButton.setVisible(true);
	}

	public void hideDrvRedirButton() {
		drvRedirButton.setVisible(false);
	}

	public void sendDVOString() {
		console.sendDVOString();
	}

	/** Jim.isCMTest: the handler's call after each screen update; the first full screen gives the result, 1 if blank */
	public void testVideo() {
		if (isTestVideoResultAvailable)
			return;
		BufferedImage img = ComponentWriter.captureScreenByRCCanvasPanel(console);
		// The whole picture as ARGB ints, row after row.
		int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		int blank = 1;
		// Compares each pixel with the first and stops at the first difference: an all-black
		// picture gives 1, one differing pixel 0.
		for (int i = 1; i < px.length && blank == 1; i++)
			if (px[i] != px[0])
				blank = 0;
		testVideoResult = blank;
		isTestVideoResultAvailable = true;
		logger.println(T.__("Console: test video result") + " " + blank);
	}
}
