package nn.pp.rckbd;

/**
 * A keyboard layout: its key definitions. The base class answers pc104, pc109 and Mac.
 */
public class KbdLayout {
	protected String name = "pc104";
	protected KeyDef[] keydefs;

	public KbdLayout() {
		keydefs = new KeyDef[130];
		for (int i = 0; i < keydefs.length; i++)
			keydefs[i] = new KeyDef(i, false, false);
	}

	public KeyDef[] getKeyDefs() {
		return keydefs;
	}

	public String getName() {
		return name;
	}
}
