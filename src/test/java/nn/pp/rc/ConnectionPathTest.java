/*
 * Exercises the console's connection paths: forced SSL to a TLS port the device listens on, forced
 * SSL with no such listener, and a run through a tinyproxy HTTP proxy. The first two use
 * ConsoleTestSupport in this JVM. The proxy test starts tinyproxy and a second JVM that runs this
 * class's main, then reads that JVM's output file. close runs after each test and shuts down
 * whichever ConsoleTestSupport was made.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;

import devicestandin.DeviceStandIn;

import org.junit.After;
import org.junit.Test;

public class ConnectionPathTest {
	/**
	 * Fixed ports, so both must be free where the tests run; PROXY_PORT goes both into the proxy's
	 * configuration and into main's parameters.
	 */
	static final int TLS_PORT = 16720, PROXY_PORT = 16730;
	ConsoleTestSupport c;

	@After
	public void close() {
		if (c != null)
			c.close();
	}

	@Test
	public void sslForceLogsInOverTheTlsPort() throws Exception {
		// The device gets --ssl-port, and the console is told to force SSL to the same port.
		c = new ConsoleTestSupport(new String[] { "--ssl-port", "" + TLS_PORT }, "/SSL", "force", "/SSLPORT", "" + TLS_PORT);
		assertTrue(c.waitForPicture(30000));
		assertTrue(c.waitForLog("SSL connected successfully to 127.0.0.1:" + TLS_PORT, 1000));
		assertEquals("SSL", c.panel.secLabel.getText());
	}

	@Test
	public void sslForceWithoutTlsListenerLeavesNoConnectOptions() throws Exception {
		// The device is given no --ssl-port, so nothing listens on TLS_PORT and forced SSL has
		// nowhere to go.
		c = new ConsoleTestSupport(new String[0], "/SSL", "force", "/SSLPORT", "" + TLS_PORT);
		assertTrue(c.waitForLog("no connect options left", 30000));
	}

	/**
	 * The console runs in its own JVM whose name lookup puts localhost on ::1, where the device
	 * does not listen, so only tinyproxy (which finds 127.0.0.1) reaches it.
	 */
	@Test
	public void proxyRunLogsInThroughTinyproxy() throws Exception {
		DeviceStandIn d = DeviceStandIn.start("--port", "0");
		File dir = Files.createTempDirectory("proxytest").toFile();
		File conf = new File(dir, "tinyproxy.conf"), hosts = new File(dir, "hosts"), out = new File(dir, "console.log");
		write(conf, "Port " + PROXY_PORT + "\nListen 127.0.0.1\nAllow 127.0.0.1\nConnectPort " + d.getPort() + "\n");
		// The console JVM's hosts file maps localhost only to ::1.
		write(hosts, "::1 localhost\n");
		// -d keeps tinyproxy in the foreground, so destroy in the finally block ends it.
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "tinyproxy.log")).start();
		Process console = null;
		try {
			// Waits up to about 5 seconds until the proxy accepts connections, so the console does
			// not start before it.
			for (int i = 0; i < 50; i++)
				try {
					new Socket("127.0.0.1", PROXY_PORT).close();
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			// The same java binary and class path run this class's main with the device's port,
			// and its output goes to console.log.
			console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hosts,
					"-cp", System.getProperty("java.class.path"), getClass().getName(), "" + d.getPort())
					.redirectErrorStream(true).redirectOutput(out).start();
			// 60 seconds leaves room for the second JVM to start before the device sees the login.
			assertNotNull(d.waitForLog("login: user ADMIN", 60000));
			String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
			// The console's log must report the tunnel to localhost, the name the proxy resolved
			// on its side.
			assertTrue(log, log.indexOf("tunneled successfully to localhost:" + d.getPort()) >= 0);
		} finally {
			// console stays null if the test fails before it was started.
			if (console != null)
				console.destroy();
			proxy.destroy();
			d.stop();
		}
	}

	static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/** the proxy run's console */
	public static void main(String[] a) throws Exception {
		// The host is given as localhost, which this JVM resolves only to ::1, so only the proxy's
		// own lookup reaches the device.
		RemoteConsoleApplication app = new RemoteConsoleApplication(new String[] { "/host", "localhost", "/port", a[0],
				"/PROXY_HOST", "127.0.0.1", "/PROXY_PORT", "" + PROXY_PORT, "/username", "ADMIN", "/password", "ADMIN",
				"/protocol_version", "01.16" });
		// getRemoteConsole comes before runRemoteConsole, in the same order ConsoleTestSupport
		// uses.
		app.getRemoteConsole();
		app.runRemoteConsole(true, true);
	}
}
