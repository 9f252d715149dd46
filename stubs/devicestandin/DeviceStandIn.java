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
 */
public class DeviceStandIn {
	public int port = 443;
	public String user = "ADMIN";
	public String password = "ADMIN";
	public String sessionId = null;
	public int width = 800, height = 600;

	/** OSD state sent at login */
	public boolean osdBlanking = false;
	public String osdMessage = "";
	public int osdTimeout = 0;

	public DeviceScreen screen;
	public DeviceInput input;
	private ServerSocket server;
	private final List<Object> sessions = new ArrayList<Object>();
	private final List<String> logLines = new ArrayList<String>();
	private volatile boolean running = true;

	public static void main(String[] args) throws IOException {
		DeviceStandIn d = start(args);
		System.out.println("device stand-in listening on 127.0.0.1:" + d.getPort());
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
			else throw new IllegalArgumentException("unknown option " + a);
		}
	}

	void open() throws IOException {
		input = new DeviceInput(this);
		screen = new DeviceScreen(this, width, height);
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		port = server.getLocalPort();
		Thread t = new Thread("device-accept") {
			public void run() {
				acceptLoop(server);
			}
		};
		t.setDaemon(true);
		t.start();
		log("listening on 127.0.0.1:" + port);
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
		synchronized (sessions) {
			for (Object o : sessions)
				if (o instanceof RfbSession)
					((RfbSession) o).close();
		}
	}

	public void addSession(Object session) {
		synchronized (sessions) { sessions.add(session); }
	}

	public void removeSession(Object session) {
		synchronized (sessions) { sessions.remove(session); }
	}

	/** the open console sessions */
	public List<RfbSession> getRfbSessions() {
		List<RfbSession> l = new ArrayList<RfbSession>();
		synchronized (sessions) {
			for (Object o : sessions)
				if (o instanceof RfbSession)
					l.add((RfbSession) o);
		}
		return l;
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
