package nn.pp.rc;

import java.awt.Label;

/**
 * Shows the traffic in and out and the frames per second in the status line.
 */
public class TrafficMonitor extends Label {
	private volatile int fpsCount = 0;
	private boolean fpsEnabled = false;

	public TrafficMonitor() {
		super("", Label.LEFT);
	}

	public void enableFPS(boolean enable) {
		fpsEnabled = enable;
	}

	public void increaseFPSCount() {
		fpsCount++;
	}
}
