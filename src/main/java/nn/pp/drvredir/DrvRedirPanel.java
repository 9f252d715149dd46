package nn.pp.drvredir;

import java.net.URL;

import nn.pp.rc.CloseablePanel;
import nn.pp.rc.DriveRedirectionContainer;
import nn.pp.rc.RFBProfile;

/**
 * Shares local images with the device, one slot per drive.
 */
public class DrvRedirPanel extends CloseablePanel {
	public DrvRedirPanel(URL codeBase, RFBProfile profile) {
	}

	public void open(DriveRedirectionContainer container) {
	}

	public void close() {
	}
}
