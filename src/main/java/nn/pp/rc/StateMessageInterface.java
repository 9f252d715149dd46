package nn.pp.rc;

/**
 * Told by the console panel when the connection state changes, e.g. the applet that shows the
 * state message.
 */
public interface StateMessageInterface {
	/**
	 * true on connect, false on disconnect.
	 */
	void setStateMessage(boolean conState);
}
