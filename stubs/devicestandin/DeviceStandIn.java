package devicestandin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the server's management controller (the device), which can't be had here. One
 * program that serves every protocol the console speaks, on 127.0.0.1: the RFB console protocol
 * (see the message table in nn.pp.rc.RFBproto_01_16) and the drive redirection protocol
 * (nn.pp.drvredir.MSPProto) on the same port, told apart by the client's first bytes. It draws
 * its own live screen (DeviceScreen), encodes it for the console, applies the input it gets and
 * reads the redirected sectors.
 *
 *   java -cp target/RemoteConsoleApplication.jar devicestandin.DeviceStandIn [options]
 *     --port N          console port (default 443, 0 picks a free one)
 *     --user U          accepted user name (default ADMIN)
 *     --password P      accepted password (default ADMIN)
 *     --session-id ID   a valid SESSION_ID (challenge/response login)
 *     --size WxH        screen size (default 800x600)
 *     --blank           a blank screen (one uniform colour), as with no video signal
 *     --wlan N          report the WLAN quality N to each console (SessionControl)
 *     --osd-message TEXT  OSD state at login: message on the console's picture, shown
 *     --osd-timeout N     for N seconds (default 0: until the next OSD state);
 *     --osd-blank         the console blanks its picture
 *     --ssl-port N      also serve TLS on port N (0 picks a free one), self-signed devicestandin.jks
 *     --msp-write SECTOR:TEXT  write TEXT at that sector of each redirected medium once it is
 *                       connected (MspSession), as the server writes to a shared drive
 *     --blades N        be a blade chassis of N blades (BladeService: --blade-present LIST,
 *                       --blade-kvm LIST, --blade-port N; give --blades first)
 */
public class DeviceStandIn {
	public int port = 443;
	public String user = "ADMIN";
	public String password = "ADMIN";
	public String sessionId = null;
	public int width = 800, height = 600;
	public boolean blank = false;
	public String name = "Device stand-in";
	public String kbdLayout = "pc104";
	/** --msp-write: the sector and text written to each redirected medium, text null for none */
	public long mspWriteSector;
	public String mspWriteText;

	/** OSD state sent at login */
	public boolean osdBlanking = false;
	public String osdMessage = "";
	public int osdTimeout = 0;

	public DeviceScreen screen;
	public DeviceInput input;
	public VideoAdjust video;
	public Forensics forensics;
	public SessionControl control = new SessionControl(this);
	private ServerSocket server;
	public int sslPort = -1;
	private ServerSocket sslServer;
	/** the blade chassis' KVM service, null for a plain device */
	public BladeService blades;
	private final List<Object> sessions = new ArrayList<Object>();
	private final List<String> logLines = new ArrayList<String>();
	private volatile boolean running = true;

	public static void main(String[] args) throws IOException, InterruptedException {
		DeviceStandIn d = start(args);
		System.out.println("device stand-in listening on 127.0.0.1:" + d.getPort());
		Thread.sleep(Long.MAX_VALUE);	// the serving threads are daemons
	}

	/** parses the options, opens the listeners and serves in background threads */
	public static DeviceStandIn start(String... args) throws IOException {
		DeviceStandIn d = new DeviceStandIn();
		d.parseOptions(args);
		d.open();
		return d;
	}

	void parseOptions(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			String v = i + 1 < args.length ? args[i + 1] : null;
			if (a.equals("--port")) { port = Integer.parseInt(v); i++; }
			else if (a.equals("--user")) { user = v; i++; }
			else if (a.equals("--password")) { password = v; i++; }
			else if (a.equals("--session-id")) { sessionId = v; i++; }
			else if (a.equals("--size")) {
				String[] wh = v.split("x");
				width = Integer.parseInt(wh[0]);
				height = Integer.parseInt(wh[1]);
				i++;
			}
			else if (a.equals("--osd-message")) { osdMessage = v; i++; }
			else if (a.equals("--osd-timeout")) { osdTimeout = Integer.parseInt(v); i++; }
			else if (a.equals("--osd-blank")) osdBlanking = true;
			else if (a.equals("--blank")) blank = true;
			else if (a.equals("--wlan")) { control.wlanQuality = Integer.parseInt(v); i++; }
			else if (a.equals("--ssl-port")) { sslPort = Integer.parseInt(v); i++; }
			else if (a.equals("--msp-write")) {
				int c = v.indexOf(':');
				mspWriteSector = Long.parseLong(v.substring(0, c));
				mspWriteText = v.substring(c + 1);
				i++;
			}
			else if (a.startsWith("--blade")) {
				if (blades == null) blades = new BladeService(this);
				blades.option(a, v);
				i++;
			}
			else throw new IllegalArgumentException("unknown option " + a);
		}
	}

	void open() throws IOException {
		input = new DeviceInput(this);
		video = new VideoAdjust(this);
		forensics = new Forensics(this);
		screen = new DeviceScreen(this);
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		port = server.getLocalPort();
		listen(server, "listening on 127.0.0.1:" + port);
		if (sslPort >= 0) {
			sslServer = tlsServerSocket(sslPort);
			sslPort = sslServer.getLocalPort();
			listen(sslServer, "TLS listening on 127.0.0.1:" + sslPort);
		}
		if (blades != null)
			blades.open();
	}

	/** accepts the connections of a listener in a background thread */
	private void listen(final ServerSocket ss, String what) {
		Thread t = new Thread("device-accept") {
			public void run() {
				acceptLoop(ss);
			}
		};
		t.setDaemon(true);
		t.start();
		log(what);
	}

	/** a TLS listener with the device's own self-signed certificate */
	private ServerSocket tlsServerSocket(int p) throws IOException {
		try {
			char[] pw = "devicestandin".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(getClass().getResourceAsStream("devicestandin.jks"), pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx.getServerSocketFactory().createServerSocket(p, 50, InetAddress.getByName("127.0.0.1"));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	void acceptLoop(ServerSocket ss) {
		while (running) {
			try {
				final Socket s = ss.accept();
				Thread t = new Thread("device-session") {
					public void run() {
						serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running)
					log("accept: " + e);
			}
		}
	}

	/** reads the client's 19 byte init and hands the connection to its service */
	void serve(Socket s) {
		try {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 32768));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 32768));
			byte[] init = new byte[19];
			in.readFully(init);
			String kind = new String(init, 0, 11, "ISO-8859-1");
			if (kind.equals("e-RIC RFB P"))
				new RfbSession(this, s, in, out).run();
			else if (kind.equals("e-RIC MSP P"))
				new MspSession(this, in, out).run();
			else
				log("unknown client init \"" + kind + "\", closing");
		} catch (IOException e) {
			log("connection: " + e);
		} finally {
			try { s.close(); } catch (IOException e) { }
		}
	}

	public int getPort() {
		return port;
	}

	public void stop() {
		running = false;
		try { server.close(); } catch (IOException e) { }
		if (sslServer != null)
			try { sslServer.close(); } catch (IOException e) { }
		if (blades != null)
			blades.stop();
		for (RfbSession s : getSessions(RfbSession.class))
			s.close();
	}

	public void addSession(Object session) {
		synchronized (sessions) { sessions.add(session); }
	}

	public void removeSession(Object session) {
		synchronized (sessions) { sessions.remove(session); }
	}

	/** the open sessions of a kind (RfbSession: consoles, MspSession: redirected drives), oldest first */
	public <T> List<T> getSessions(Class<T> kind) {
		List<T> l = new ArrayList<T>();
		synchronized (sessions) {
			for (Object o : sessions)
				if (kind.isInstance(o))
					l.add(kind.cast(o));
		}
		return l;
	}

	/** whether user and password are the accepted ones */
	boolean accepts(String user, String password) {
		return user.equals(this.user) && password.equals(this.password);
	}

	/** a new random 64 byte login challenge */
	static byte[] challenge() {
		byte[] challenge = new byte[64];
		new SecureRandom().nextBytes(challenge);
		return challenge;
	}

	/** whether response, upper-case hex MD5 of the challenge and the session id, names the valid session id */
	boolean acceptsResponse(byte[] challenge, String response) throws IOException {
		if (sessionId == null)
			return false;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(challenge);
			md.update(sessionId.getBytes("ISO-8859-1"));
			StringBuffer sb = new StringBuffer();
			for (byte b : md.digest())
				sb.append(String.format("%02X", b & 0xff));
			return response.equals(sb.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** prints a line of the device's log and keeps it for waitForLog */
	public void log(String line) {
		System.out.println("[device] " + line);
		synchronized (logLines) {
			logLines.add(line);
			logLines.notifyAll();
		}
	}

	/** waits until a log line contains text; @return that line, or null after ms milliseconds */
	public String waitForLog(String text, long ms) {
		long end = System.currentTimeMillis() + ms;
		synchronized (logLines) {
			int seen = 0;
			while (true) {
				for (; seen < logLines.size(); seen++)
					if (logLines.get(seen).indexOf(text) >= 0)
						return logLines.get(seen);
				long wait = end - System.currentTimeMillis();
				if (wait <= 0)
					return null;
				try { logLines.wait(wait); } catch (InterruptedException e) { return null; }
			}
		}
	}
}
