/*
 * Drives drive redirection end to end against a DeviceStandIn on a free port. setUp writes a small
 * ISO 9660 image and starts the device. connect builds a DrvRedirPanel whose first slot opens the
 * image with a given password and write flag. Each test then checks the device's log, the slot's
 * status text, or the image's bytes. tearDown closes the panel, which only connect creates, so
 * every test must call connect.
 */
package nn.pp.drvredir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import devicestandin.DeviceStandIn;
import devicestandin.MspSession;
import nn.pp.rc.RFBProfile;

public class DriveRedirectionTest {
	DeviceStandIn device;
	DrvRedirPanel panel;
	File image;

	@Before
	public void setUp() throws Exception {
		// With port 0 the device picks a free port, which connect reads back through getPort.
		device = DeviceStandIn.start("--port", "0");
		image = File.createTempFile("drive", ".iso");
		RandomAccessFile f = new RandomAccessFile(image, "rw");
		// The image has 18 sectors of 2048 bytes: the volume descriptor goes in sector 16, and
		// sector 17 stays zero for the write tests.
		f.setLength(18 * 2048);
		f.seek(16 * 2048);
		f.write("\001CD001\001".getBytes("ISO-8859-1"));
		f.seek(16 * 2048 + 40);
		// The volume identifier field at offset 40 is 32 bytes wide, so the name is padded with
		// spaces, while the log line expected holds it without them.
		f.write("TEST_VOLUME_42                  ".getBytes("ISO-8859-1"));
		f.close();
	}

	@After
	public void tearDown() {
		panel.close();
		device.stop();
		image.delete();
	}

	DrvRedirPanel.Slot connect(String password, boolean write) {
		RFBProfile p = new RFBProfile();
		p.remoteHost = "127.0.0.1";
		p.primaryPort = device.getPort();
		p.username = "ADMIN";
		p.password = password;
		panel = new DrvRedirPanel(null, p);
		// Only the first slot is used; its fields are set before connect reads them.
		DrvRedirPanel.Slot s = panel.slots[0];
		s.path.setText(image.getPath());
		s.write.setState(write);
		s.connect();
		return s;
	}

	@Test
	public void deviceReadsVolumeIdOfImage() {
		connect("ADMIN", false);
		assertNotNull(device.waitForLog("volume id \"TEST_VOLUME_42\"", 5000));
	}

	@Test
	public void wrongPasswordEndsInAuthenticationFailed() throws Exception {
		DrvRedirPanel.Slot s = connect("wrong", false);
		// Polls every 100 ms, about 5 seconds at most, then asserts the last status seen.
		for (int i = 0; i < 50 && !s.status.getText().equals("Authentication failed."); i++)
			Thread.sleep(100);
		assertEquals("Authentication failed.", s.status.getText());
	}

	String writeSector17(boolean allowed) throws Exception {
		connect("ADMIN", allowed);
		assertNotNull(device.waitForLog("volume id", 5000));
		// The write goes to sector 17 through the device's latest MSP session; waiting for the
		// device's answer in the log makes sure it was handled before the file is read.
		MspSession.latest(device).write(17, "WRITTEN".getBytes("ISO-8859-1"));
		assertNotNull(device.waitForLog("msp: write " + (allowed ? "acknowledged" : "refused"), 5000));
		RandomAccessFile f = new RandomAccessFile(image, "r");
		byte[] b = new byte[7];
		f.seek(17 * 2048);
		f.readFully(b);
		f.close();
		return new String(b, "ISO-8859-1");
	}

	@Test
	public void writeReachesImageWhenAllowed() throws Exception {
		assertEquals("WRITTEN", writeSector17(true));
	}

	@Test
	public void writeIsRefusedWhenNotAllowed() throws Exception {
		// With writing not allowed, sector 17 keeps the seven zero bytes that setLength left
		// there.
		assertEquals("\0\0\0\0\0\0\0", writeSector17(false));
	}
}
