package nn.pp.rckbd;

/**
 * One key event for the device: the key number, bit 0x80 set while pressed.
 */
public class KeyboardEvent {
	public byte keycode;

	public KeyboardEvent(byte keycode) {
		// Bit 0x80 set means pressed, clear means released.
		this.keycode = keycode;
	}
}
