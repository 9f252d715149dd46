package nn.pp.rc;

import java.io.IOException;

/**
 * What the generic handler, canvas and mouse handlers need of a remote control protocol.
 */
public interface RCProto {
	boolean connected();
	void close();
	void setMonitorMode(boolean val);
	/**
	 * buttonMask uses 1 left, 2 middle, 4 right. relative false means x and y are desktop pixels.
	 */
	void writePointerEvent(boolean relative, int x, int y, int z, int buttonMask) throws IOException;
	void writeMouseSyncEvent() throws IOException;
}
