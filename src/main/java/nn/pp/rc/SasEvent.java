package nn.pp.rc;

import java.util.Date;

/**
 * An event the device reports to a forensic console.
 */
public class SasEvent {
	public int type;
	public Date time;
	public InputEvent inputEvent;

	public static class InputEvent {
		public int keycode;
	}
}
