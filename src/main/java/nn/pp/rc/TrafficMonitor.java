/*
 * Shows the connection's traffic and, if enabled, frames per second in a status label. setStreams
 * starts a one-second timer when streams come and stops it when they go; each tick reads and
 * resets both byte counts and the frame count, so the figures are per second.
 */
package nn.pp.rc;

import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

/**
 * Shows the traffic in and out and the frames per second in the status line, once a second.
 */
public class TrafficMonitor extends Label implements ActionListener {
	private volatile int fpsCount = 0;
	private boolean fpsEnabled = false;
	private MonitoringDataInputStream in;
	private MonitoringOutputStream out;
	private GenericTimer timer = new GenericTimer(1000, this);

	public TrafficMonitor() {
		super("", Label.LEFT);
	}

	public void enableFPS(boolean enable) {
		fpsEnabled = enable;
	}

	public void increaseFPSCount() {
		fpsCount++;
	}

	/** the connection's streams while connected, null when the connection ends */
	public void setStreams(MonitoringDataInputStream in, MonitoringOutputStream out) {
		this.in = in;
		this.out = out;
		if (in != null) {
			timer.start();
		} else {
			timer.stop();
			setText("");
		}
	}

	public void actionPerformed(ActionEvent e) {
		MonitoringDataInputStream i = in;
		MonitoringOutputStream o = out;
		if (i == null || o == null)
			return;
		String s = MessageFormat.format(T.__("In: {0} KB/s  Out: {1} KB/s"),
				new Object[] { kb(i.getAndResetCount()), kb(o.getAndResetCount()) });
		int fps = fpsCount;
		fpsCount = 0;
		if (fpsEnabled)
			s += "  " + MessageFormat.format(T.__("{0} fps"), new Object[] { new Integer(fps) });
		setText(s);
	}

	/**
	 * Bytes to kilobytes with one decimal: 1536 bytes gives 1536 / 102.4 = 15, rounded 15, shown
	 * 1.5.
	 */
	private static String kb(long bytes) {
		return String.valueOf(Math.round(bytes / 102.4) / 10.0);
	}
}
