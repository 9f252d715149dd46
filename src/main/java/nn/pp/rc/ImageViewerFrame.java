package nn.pp.rc;

import java.awt.Frame;

/**
 * Shows one quick shot in full size.
 */
public class ImageViewerFrame extends Frame {
	public void openImage(String fileName) {
	}
}
