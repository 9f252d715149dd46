package nn.pp.rc;

/**
 * Measures milliseconds from start (or creation) to stop.
 */
public class StopWatch {
	private long startTime;

	public StopWatch() {
		start();
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	/** @return milliseconds since the last start */
	public long stop() {
		// stop doesn't restart; repeated calls measure from the same start.
		return System.currentTimeMillis() - startTime;
	}
}
