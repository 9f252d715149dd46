package devicestandin;

import java.awt.image.BufferedImage;

/**
 * STAND-IN part: the device's own live screen, drawn with Java2D.
 */
public class DeviceScreen {
	DeviceStandIn device;
	int width, height;

	DeviceScreen(DeviceStandIn device, int width, int height) {
		this.device = device;
		this.width = width;
		this.height = height;
	}

	/** the current picture */
	public synchronized BufferedImage render() {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}
}
