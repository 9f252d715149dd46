package devicestandin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * STAND-IN part: the device's forensic side. Each forensic console (a session granted
 * ConnectionFlagSasSw) is told, as SasEventMsg, what happens on the device: failed logins,
 * sessions and KVM sessions opened and closed, exclusive access on and off, KVM switches and each
 * key another session sends, shown per its SAS keyboard mode (no keys; Ctrl+Alt+Del, or every
 * key, reported as the filtered key 127). While live sessions are open the device records its
 * screen; a replay session (ConnectionFlagSp) plays back the recording made during the session
 * it names, between the given times, with SpTimestamp messages, obeying the client's SpCommands.
 */
public class Forensics {
	static final int RECORD_STEP = 500, MAX_FRAMES = 1200;
	static final int PLAY = 0, PAUSE = 1, STOP = 2, SPEED = 3, SEEK = 4;

	DeviceStandIn device;
	private int lastId;
	private final Map<RfbSession, Integer> ids = new HashMap<RfbSession, Integer>();
	/** KVM session id -> {opened, closed} times; closed is Long.MAX_VALUE while open */
	private final Map<Integer, long[]> kvmTimes = new HashMap<Integer, long[]>();
	private final List<RfbSession> consoles = new ArrayList<RfbSession>();
	private final Map<RfbSession, Replay> replays = new HashMap<RfbSession, Replay>();
	/** recorded frames: time and PNG bytes */
	private final LinkedList<Object[]> frames = new LinkedList<Object[]>();
	private int live;
	private boolean recording;

	Forensics(DeviceStandIn device) {
		this.device = device;
	}

	private synchronized int id(RfbSession s) {
		Integer id = ids.get(s);
		if (id == null)
			ids.put(s, id = ++lastId);
		return id;
	}

	/** reports a SAS event about session s to every forensic console */
	private void report(int type, int data, RfbSession about) {
		List<RfbSession> to;
		synchronized (this) { to = new ArrayList<RfbSession>(consoles); }
		for (RfbSession c : to)
			sasEvent(c, type, data, about);
	}

	private void sasEvent(RfbSession to, int type, int data, RfbSession about) {
		try {
			synchronized (to.out) {
				to.out.writeByte(133);
				to.out.writeByte(type);
				to.out.writeByte(data);
				to.out.writeShort(0);
				to.out.writeLong(System.currentTimeMillis());
				to.out.writeInt(id(about));
				to.writeStr16(String.valueOf(about.user));
				to.writeStr16(about.sock.getInetAddress().getHostAddress());
				to.out.flush();
			}
		} catch (IOException e) {
			// that console's own loop ends it
		}
	}

	/** RfbSession.quit: a refused login */
	void quit(RfbSession s, int reason) {
		if (reason == RfbSession.QuitAuthFailed)
			report(3, 0, s);
	}

	/** a session has finished its handshake */
	void opened(RfbSession s) {
		int id = id(s);
		device.log("forensics: session " + id + " of " + s.user + " opened");
		report(4, 0, s);
		report(6, 0, s);
		synchronized (this) {
			if ((s.connectionFlags & 4) != 0) {
				replays.get(s).start();
				return;
			}
			kvmTimes.put(id, new long[] { System.currentTimeMillis(), Long.MAX_VALUE });
			if (live++ == 0 && !recording) {
				recording = true;
				Thread t = new Thread("device-recorder") {
					public void run() {
						record();
					}
				};
				t.setDaemon(true);
				t.start();
			}
			if ((s.connectionFlags & 2) == 0)
				return;
			consoles.add(s);
		}
		for (RfbSession o : device.getSessions(RfbSession.class)) {
			sasEvent(s, 1, 0, o);
			sasEvent(s, 2, 0, o);
		}
		if ((s.connectionFlags >> 4 & 3) == 1) {	// no keyboard: SasErrorNoInput
			synchronized (s.out) {
				try { s.out.writeByte(134); s.out.writeByte(1); s.out.flush(); } catch (IOException e) { }
			}
		}
	}

	/** a session that opened has ended */
	void closed(RfbSession s) {
		synchronized (this) {
			consoles.remove(s);
			Replay r = replays.remove(s);
			if (r != null)
				r.interrupt();
			else {
				kvmTimes.get(id(s))[1] = System.currentTimeMillis();
				live--;
			}
		}
		report(7, 0, s);
		report(5, 0, s);
	}

	/** a key from session from, reported to the other consoles per their keyboard mode */
	void key(RfbSession from, int code) {
		boolean[] down = device.input.down;
		int k = code & 0x7f;
		boolean cad = (k == 78 || k == 101) && (down[54] || down[58]) && (down[55] || down[57]);
		List<RfbSession> to;
		synchronized (this) { to = new ArrayList<RfbSession>(consoles); }
		for (RfbSession c : to) {
			int kbd = c.connectionFlags >> 4 & 3;
			if (c != from && kbd != 1)
				sasEvent(c, 10, kbd == 3 || kbd == 2 && cad ? 127 | code & 0x80 : code, from);
		}
	}

	void kvmSwitch(RfbSession from, int port) {
		report(11, port, from);
	}

	void exclusive(RfbSession from, boolean on) {
		report(on ? 8 : 9, 0, from);
	}

	private void record() {
		try {
			while (true) {
				synchronized (this) {
					if (live == 0) {
						recording = false;
						return;
					}
				}
				long t = System.currentTimeMillis();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(device.screen.render(), "png", png);
				synchronized (frames) {
					frames.add(new Object[] { t, png.toByteArray() });
					if (frames.size() > MAX_FRAMES)
						frames.removeFirst();
				}
				Thread.sleep(RECORD_STEP);
			}
		} catch (Exception e) {
			device.log("recorder: " + e);
			synchronized (this) { recording = false; }
		}
	}

	/**
	 * Reads a replay session's SpSetSession, SpSetSessionTimes and SpSetCimId.
	 * @return false when there is no recording of that session between those times
	 */
	boolean setReplay(RfbSession s, DataInputStream in) throws IOException {
		in.readFully(new byte[4]);
		int session = in.readInt();
		in.readFully(new byte[4]);
		long start = in.readLong(), end = in.readLong();
		in.readFully(new byte[4]);
		int cim = in.readInt();
		device.log("replay of session " + session + " " + new Date(start) + " - " + new Date(end) + " cim " + cim);
		long[] times;
		synchronized (this) { times = kvmTimes.get(session); }
		if (times == null)
			return false;
		List<Object[]> l = new ArrayList<Object[]>();
		synchronized (frames) {
			for (Object[] f : frames) {
				long t = (Long) f[0];
				if (t >= Math.max(start, times[0]) && t <= Math.min(end, times[1]))
					l.add(f);
			}
		}
		if (l.isEmpty())
			return false;
		Replay r = new Replay(s, l);
		synchronized (this) { replays.put(s, r); }
		return true;
	}

	/** the picture for session s: its replay's, or the live screen */
	BufferedImage screen(RfbSession s) {
		Replay r;
		synchronized (this) { r = replays.get(s); }
		return r != null ? r.image() : device.screen.render();
	}

	/** an SpCommand from session s */
	void spCommand(RfbSession s, int cmd, int arg, Date at) {
		Replay r;
		synchronized (this) { r = replays.get(s); }
		if (r != null)
			r.command(cmd, arg, at);
	}

	/** plays the recorded frames to one replay session */
	class Replay extends Thread {
		RfbSession s;
		List<Object[]> frames;
		long start, end, pos;
		int state = PLAY, speed = 100, shown = -1;
		BufferedImage image;

		Replay(RfbSession s, List<Object[]> frames) throws IOException {
			super("device-replay");
			setDaemon(true);
			this.s = s;
			this.frames = frames;
			pos = start = (Long) frames.get(0)[0];
			end = (Long) frames.get(frames.size() - 1)[0];
			image = ImageIO.read(new ByteArrayInputStream((byte[]) frames.get(0)[1]));
		}

		synchronized BufferedImage image() {
			return image;
		}

		public void run() {
			try {
				synchronized (s.out) {
					s.out.writeByte(164);
					s.out.writeByte(0);
					s.out.writeShort(0);
					s.out.writeLong(start);
					s.out.writeLong(end);
					s.out.flush();
				}
				long t = System.currentTimeMillis();
				synchronized (this) {
					while (true) {
						wait(50);
						long now = System.currentTimeMillis();
						if (state == PLAY)
							pos += (now - t) * speed / 100;
						t = now;
						if (pos > end)
							command(STOP, 0, null);
						show();
					}
				}
			} catch (Exception e) {
				// the session has ended
			}
		}

		/** shows the last frame recorded at or before pos; a new one is announced by SpTimestamp */
		private void show() throws IOException {
			int i = 0;
			while (i + 1 < frames.size() && (Long) frames.get(i + 1)[0] <= pos)
				i++;
			if (i == shown)
				return;
			shown = i;
			image = ImageIO.read(new ByteArrayInputStream((byte[]) frames.get(i)[1]));
			synchronized (s.out) {
				s.out.writeByte(136);
				s.out.writeByte(0);
				s.out.writeShort(0);
				s.out.writeLong((Long) frames.get(i)[0]);
				s.out.flush();
			}
		}

		synchronized void command(int cmd, int arg, Date at) {
			try {
				if (cmd == PLAY || cmd == PAUSE && state == PLAY || cmd == STOP) {
					if (cmd == STOP)
						pos = start;
					state = cmd;
					synchronized (s.out) {
						s.out.writeByte(163);
						s.out.writeByte(cmd);
						s.out.writeShort(0);
						s.out.writeShort(0);
						s.out.flush();
					}
				} else if (cmd == SPEED && arg > 0)
					speed = arg;
				else if (cmd == SEEK)
					pos = Math.max(start, Math.min(end, at.getTime()));
				show();
			} catch (IOException e) {
				// the session has ended
			}
		}
	}
}
