package nn.pp.rc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that counts the bytes written, for the traffic monitor.
 */
public class MonitoringOutputStream extends FilterOutputStream {
	private long count = 0;

	public MonitoringOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
		count++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// Counted after out.write returns, so a write that throws adds nothing. write(byte[])
		// comes here through FilterOutputStream.
		count += len;
	}

	/** @return the bytes written since the last call */
	public synchronized long getAndResetCount() {
		long c = count;
		count = 0;
		return c;
	}
}
