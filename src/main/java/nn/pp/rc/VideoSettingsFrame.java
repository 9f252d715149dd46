package nn.pp.rc;

import java.awt.Frame;

/**
 * Lets the user adjust the device's video settings.
 */
public class VideoSettingsFrame extends Frame {
	public void updateVideoSettings(VideoSettings vs) {
	}
}
