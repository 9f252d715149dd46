/*
 * Runs SIMTestApplication against a DeviceStandIn and checks its video test result: 0 with the
 * device's normal screen, and 1 when the device starts with --blank. testVideoResult starts the
 * device, builds the application, sets Jim.isCMTest between getRemoteConsole and runRemoteConsole,
 * and returns the result. close stops both and clears the flag, which is static and would
 * otherwise carry over to later tests.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import devicestandin.DeviceStandIn;

/** SIMTestApplication's flow as its main runs it, on a free port instead of 443 */
public class SIMTestTest {
	DeviceStandIn device;
	SIMTestApplication app;

	@After
	public void close() {
		if (app != null)
			app.close();
		if (device != null)
			device.stop();
		Jim.isCMTest = false;
	}

	int testVideoResult(String... deviceArgs) throws Exception {
		// The arguments go straight to the device, so each test passes "--port", "0" to get a free
		// port.
		device = DeviceStandIn.start(deviceArgs);
		app = new SIMTestApplication(new String[] { "/host", "127.0.0.1", "/port", String.valueOf(device.getPort()),
				"/username", "ADMIN", "/password", "ADMIN", "/protocol_version", "01.16", "/SelEnc", "preconf",
				"/FixEnc", "lanhi", "/HWENC", "yes" });
		app.getRemoteConsole();
		// The flag is set after getRemoteConsole and before runRemoteConsole.
		Jim.isCMTest = true;
		app.runRemoteConsole(true, true);
		return app.getTestVideoResult();
	}

	@Test
	public void videoGivesZeroAndDVOReachesTheDevice() throws Exception {
		assertEquals(0, testVideoResult("--port", "0"));
		// Sends D, V, O and Enter; the sequence is only complete once Enter's release arrives,
		// which the last check waits for.
		app.sendDVOString();
		// D, V, O and Enter as key numbers
		assertNotNull(device.waitForLog("key 31 pressed", 5000));
		assertNotNull(device.waitForLog("key 46 pressed", 5000));
		assertNotNull(device.waitForLog("key 23 pressed", 5000));
		assertNotNull(device.waitForLog("key 27 released", 5000));
	}

	@Test
	public void blankScreenGivesOne() throws Exception {
		assertEquals(1, testVideoResult("--port", "0", "--blank"));
	}
}
