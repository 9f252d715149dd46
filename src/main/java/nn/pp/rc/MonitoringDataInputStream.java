package nn.pp.rc;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream that counts the bytes read, for the traffic monitor.
 */
public class MonitoringDataInputStream extends DataInputStream {

	public MonitoringDataInputStream(InputStream in) {
		// The counter sits below the buffering of DataInputStream, so it counts bytes taken from
		// the source, not bytes handed to callers.
		super(new Counter(in));
	}

	/** @return the bytes read since the last call */
	public long getAndResetCount() {
		return ((Counter)in).getAndReset();
	}

	/** sits below the DataInputStream, so every read is counted */
	private static class Counter extends FilterInputStream {
		private long count = 0;

		Counter(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			int b = in.read();
			// End of stream (-1) adds nothing.
			if (b >= 0) count++;
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			// FilterInputStream.read(byte[]) calls this method, so whole-array reads are counted
			// too.
			int n = in.read(b, off, len);
			if (n > 0) count += n;
			return n;
		}

		synchronized long getAndReset() {
			long c = count;
			count = 0;
			return c;
		}
	}
}
