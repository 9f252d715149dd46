/*
 * Runs RemoteConsoleApplet in an AppletHost frame against a DeviceStandIn and checks two things:
 * the connected state is reported, and closing the frame ends the device's session. The applet
 * subclass stores each setStateMessage value in a one-element array and wakes the test thread
 * through that array's monitor.
 */
package nn.pp.rc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import org.junit.Test;

import applethost.AppletHost;
import devicestandin.DeviceStandIn;

public class AppletHostTest {
	@Test
	public void inFrameStateMessageReachesConnected() throws Exception {
		DeviceStandIn device = DeviceStandIn.start("--port", "0");
		// An array, so the anonymous subclass can change the value the test reads.
		final boolean[] connected = { false };
		RemoteConsoleApplet applet = new RemoteConsoleApplet() {
			public void setStateMessage(boolean conState) {
				super.setStateMessage(conState);
				synchronized (connected) {
					connected[0] = conState;
					connected.notifyAll();
				}
			}
		};
		Frame f = new AppletHost(new String[] { "PORT=" + device.getPort(), "username=ADMIN", "password=ADMIN",
				"PROTOCOL_VERSION=01.16", "InFrame=yes", "bgcolor=#FFFFFF" }).show(applet);
		try {
			synchronized (connected) {
				// The check and the wait happen under one lock, so a notify sent before the wait
				// is not lost; the wait ends after 30 seconds at most and the assertion below
				// decides.
				if (!connected[0])
					connected.wait(30000);
			}
			assertTrue(connected[0]);
			// closing the host's window destroys the applet, which closes the console
			f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
			assertNotNull(device.waitForLog("session of ADMIN closed", 10000));
		} finally {
			// The device is stopped even when an assertion fails.
			device.stop();
		}
	}
}
