/*
 * Builds one Slot per drive of the profile. Each slot shares an image file, or a local root once
 * the native library has loaded, with the device over its own MSPProto connection. The constructor
 * fetches and loads the library and lists the file-system roots. If any of that fails, only the
 * image file choice remains and the reason is shown. Each connection runs on its own thread, and
 * the slot's lock and its proto field decide which connection owns the slot. A stale thread
 * therefore closes itself and leaves the slot's status alone. close() disconnects every slot.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JFileChooser;

import nn.pp.rc.CloseablePanel;
import nn.pp.rc.DriveRedirectionContainer;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
 * Shares local images with the device, one slot per drive. Local drives are offered only when
 * the native library could be loaded.
 */
public class DrvRedirPanel extends CloseablePanel implements ActionListener {
	RFBProfile profile;
	DriveRedirectionContainer container;
	Slot[] slots;
	File[] localDrives = new File[0];

	public DrvRedirPanel(URL codeBase, RFBProfile profile) {
		this.profile = profile;
		setLayout(new BorderLayout());
		Panel drives = new Panel(new GridLayout(0, 1));
		Panel bottom = new Panel(new FlowLayout(FlowLayout.LEFT));
		try {
			LibraryDownloader ld = new LibraryDownloader();
			// A null code base takes the library from a local file instead of fetching it relative
			// to the code base.
			File lib = codeBase != null ? ld.downloadFromWeb(codeBase.toString()) : ld.downloadFromLocalFile();
			System.load(lib.getAbsolutePath());
			// Roots are listed only after System.load succeeded, so the slots offer local drives
			// only when LocalDrive's native methods are loaded.
			localDrives = File.listRoots();
		} catch (Throwable e) {
			bottom.add(new Label(T.__("Local drives not available:") + " " + e.getMessage()));
		}
		// Slots are built after localDrives is set, since each Slot copies the roots into its
		// choice in its constructor.
		slots = new Slot[profile.driveRedirectionNoDrives];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Slot(i);
			drives.add(slots[i]);
		}
		Button closeButton = new Button(T.__("Close"));
		closeButton.addActionListener(this);
		bottom.add(closeButton);
		add(drives, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);
	}

	public void open(DriveRedirectionContainer container) {
		this.container = container;
	}

	public void close() {
		for (int i = 0; i < slots.length; i++)
			slots[i].disconnect();
	}

	/**
	 * Only the Close button is registered here. It goes through the container given to open(), so
	 * open() must have been called first.
	 */
	public void actionPerformed(ActionEvent e) {
		container.showDriveRedirection(false);
	}

	/** one drive of the device (its msIndex) and the medium shared with it */
	class Slot extends Panel implements ActionListener {
		int msIndex;
		Choice source = new Choice();
		TextField path = new TextField(30);
		Button browse = new Button(T.__("Browse..."));
		Checkbox write = new Checkbox(T.__("Write support"));
		Button connect = new Button(T.__("Connect"));
		Button change = new Button(T.__("Change medium"));
		Button remove = new Button(T.__("Remove medium"));
		StatusLabel status = new StatusLabel();
		MSPProto proto;

		Slot(int msIndex) {
			super(new BorderLayout());
			this.msIndex = msIndex;
			source.add(T.__("Image file"));
			for (int i = 0; i < localDrives.length; i++)
				source.add(localDrives[i].getPath());
			Panel medium = new Panel(new FlowLayout(FlowLayout.LEFT));
			medium.add(new Label(T.__("Drive") + " " + (msIndex + 1)));
			medium.add(source);
			medium.add(path);
			medium.add(browse);
			medium.add(write);
			Panel state = new Panel(new FlowLayout(FlowLayout.LEFT));
			state.add(connect);
			state.add(change);
			state.add(remove);
			state.add(status);
			add(medium, BorderLayout.NORTH);
			add(state, BorderLayout.SOUTH);
			browse.addActionListener(this);
			connect.addActionListener(this);
			change.addActionListener(this);
			remove.addActionListener(this);
			setConnected(false);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == browse) {
				JFileChooser fc = new JFileChooser(path.getText());
				if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					path.setText(fc.getSelectedFile().getPath());
					// Entry 0 is the image file entry, so picking a file switches the source back
					// to it.
					source.select(0);
				}
			} else if (e.getSource() == connect) {
				// The connect button toggles. proto is non-null from connect() until disconnect()
				// or ended() clears it.
				if (proto == null)
					connect();
				else
					disconnect();
			} else if (e.getSource() == change) {
				changeMedium();
			} else {
				// Any other source is the remove button, the last of the four registered buttons.
				removeMedium();
			}
		}

		/**
		 * Entry 0 opens the image at the path field and any other entry opens the root of that
		 * name; both honour the write checkbox.
		 */
		DriveAccess openMedium() throws IOException {
			if (source.getSelectedIndex() == 0)
				return new ImageDriveAccess(new File(path.getText()), write.getState());
			return new LocalDrive(source.getSelectedItem(), write.getState());
		}

		void showMedium() {
			if (source.getSelectedIndex() == 0)
				status.setIso(path.getText());
			else
				status.setDrive(source.getSelectedItem());
		}

		/**
		 * proto is set before the worker starts, so a second click during the handshake already
		 * reaches disconnect().
		 */
		synchronized void connect() {
			final MSPProto p;
			try {
				p = proto = new MSPProto(profile, System.out, openMedium(), msIndex);
			} catch (IOException e) {
				status.setText(e.getMessage());
				return;
			}
			// The write choice is read here on the event thread and fixed for the life of this
			// connection.
			final boolean writeSupport = write.getState();
			setConnected(true);
			status.setText(T.__("Connecting..."));
			new Thread("DriveRedirection " + msIndex) {
				public void run() {
					String msg = null;
					try {
						p.initializeMSPConnection(writeSupport);
						synchronized (Slot.this) {
							// A disconnect or a newer connect during the handshake replaced proto.
							// This connection then closes itself instead of showing its medium.
							if (proto != p)
								p.closeConnection(true);
							else
								showMedium();
						}
						p.processProtocol();
					} catch (Exception e) {
						msg = e.getMessage() != null ? e.getMessage() : e.toString();
					}
					// This runs after a normal end and after a failure alike, so the connection is
					// closed whenever processing stops.
					p.closeConnection(false);
					ended(p, msg);
				}
			}.start();
		}

		/**
		 * proto is cleared before closing, so the worker's ended() finds null and shows the
		 * disconnected status rather than an error.
		 */
		synchronized void disconnect() {
			MSPProto p = proto;
			proto = null;
			if (p != null)
				p.closeConnection(true);
		}

		/**
		 * The worker calls this when its connection ends, and the medium is closed in every case.
		 * Example: Disconnect was clicked, so proto is null and the status reads disconnected. If
		 * the device dropped the link, proto is still p and its message is shown. If the user
		 * reconnected meanwhile, proto is another object and the buttons are left as they are.
		 */
		synchronized void ended(MSPProto p, String msg) {
			p.drvAccess.close();
			if (proto == p)
				status.setText(T.__(msg));
			else if (proto == null)
				status.setDisconnected();
			else
				return; // a newer connection has the slot
			proto = null;
			setConnected(false);
		}

		/**
		 * The new medium is opened and announced while p's lock is held, and the old one is closed
		 * only after the swap. If openMedium throws, p keeps its old medium.
		 */
		void changeMedium() {
			MSPProto p = proto;
			try {
				DriveAccess old = p.drvAccess;
				synchronized (p) {
					p.drvAccess = openMedium();
					p.sendMediumChange();
				}
				old.close();
				showMedium();
			} catch (IOException e) {
				status.setText(e.getMessage());
			}
		}

		void removeMedium() {
			try {
				proto.sendMediumRemoval();
				status.setText(T.__("No medium"));
			} catch (IOException e) {
				status.setText(e.getMessage());
			}
		}

		/**
		 * Write support is locked while connected, while changing and removing the medium are
		 * allowed only then.
		 */
		void setConnected(boolean on) {
			connect.setLabel(on ? T.__("Disconnect") : T.__("Connect"));
			write.setEnabled(!on);
			change.setEnabled(on);
			remove.setEnabled(on);
		}
	}

	/** a local drive, read and written by the native library */
	static class LocalDrive extends DriveAccess {
		/**
		 * Holds what the native open returned, for the native methods of this object.
		 */
		private long handle;

		LocalDrive(String drive, boolean write) throws IOException {
			handle = open(drive, write);
		}

		private native long open(String drive, boolean write) throws IOException;

		public native int getMSPDriveType();

		public native int getSectorSize();

		public native int getSectorNo();

		public native int readCDSectors(long start, int count, byte[] buf) throws IOException;

		public native int writeCDSectors(long start, int count, byte[] buf) throws IOException;

		native void close();
	}
}
