package nn.pp.rc;

import java.util.Date;

/**
 * An event the device reports to a forensic console (SasEvent* types).
 */
public class SasEvent {
	/**
	 * One of the SasEvent* types; it decides which of the fields below apply.
	 */
	public int type;
	public Date time;
	/** the session the event concerns */
	public int sessionId;
	public String user, address;
	/** for SasEventInput */
	public InputEvent inputEvent;
	/** for SasEventKvmSwitch: the new port */
	public int kvmPort;

	public static class InputEvent {
		public int keycode;
	}
}
