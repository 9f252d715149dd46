/*
 * Logs a console in through ConsoleTestSupport and checks the outcome in the console's log and in
 * the device's log. The cases are a normal login that shows the device's screen, a wrong password,
 * and a login by session id that succeeds even though the password is wrong.
 */
package nn.pp.rc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ConsoleLoginTest {
	ConsoleTestSupport c;

	@After
	public void close() {
		if (c != null)
			c.close();
	}

	@Test
	public void consoleShowsTheDevicesScreen() throws Exception {
		c = new ConsoleTestSupport(new String[0]);
		assertTrue(c.waitForPicture(30000));
		assertTrue(c.waitForLog("ADMIN logged in", 5000));
	}

	@Test
	public void wrongPasswordEndsWithTheQuitReason() throws Exception {
		c = new ConsoleTestSupport(new String[0], "/password", "wrong");
		assertTrue(c.waitForLog("authentication failed", 30000));
		assertNotNull(c.device.waitForLog("login failed: user ADMIN", 0));
	}

	@Test
	public void sessionIdLogsInByChallengeResponse() throws Exception {
		// Device and console share session id 4f2a, and the password is wrong, so only the session
		// id can authenticate.
		c = new ConsoleTestSupport(new String[] { "--session-id", "4f2a" }, "/SESSION_ID", "4f2a", "/password", "wrong");
		assertTrue(c.waitForLog("RFB: authenticated", 30000));
		assertNotNull(c.device.waitForLog("login: session id", 0));
	}
}
