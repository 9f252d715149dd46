package nn.pp.rckbd;

import java.util.Hashtable;

/**
 * One key of a keyboard layout.
 */
public class KeyDef {
	/** "no modifier" */
	public static final Short SHORTNOP = new Short((short) -1);

	public short keynr;
	boolean modifier;
	boolean permanentModifier;

	public KeyDef(int keynr, boolean modifier, boolean permanentModifier) {
		this.keynr = (short) keynr;
		this.modifier = modifier;
		this.permanentModifier = permanentModifier;
	}

	public boolean isModifier() {
		return modifier;
	}

	public boolean isPermanentModifier() {
		return permanentModifier;
	}

	/** the key number, with bit 0x80 set while pressed; the device tracks the modifiers itself */
	public byte getKeyCode(Hashtable modifiers, boolean clicked, int ctrlCount) {
		// Example: key 28 pressed is 28 | 0x80 = 156, which is -100 as a byte. The modifiers and
		// ctrlCount arguments leave the result unchanged.
		return (byte) (clicked ? (keynr | 0x80) : keynr);
	}
}
