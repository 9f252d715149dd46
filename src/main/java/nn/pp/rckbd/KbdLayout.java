package nn.pp.rckbd;

/**
 * A keyboard layout: its key definitions, one per key number 0 to 129, with the modifiers (shift 41
 * and 53, ctrl 54 and 58, alt 55, AltGr 57) and the lock keys (caps 28, scroll 73, num 85) as
 * permanent modifiers. The base class answers pc104, pc109 and Mac.
 */
public class KbdLayout {
	static final int[] MODIFIERS = {41, 53, 54, 58, 55, 57};
	static final int[] LOCKS = {28, 73, 85};

	protected KeyDef[] keydefs;

	public KbdLayout() {
		// One definition for each key number 0 to 129. A lock key is both a modifier and a
		// permanent modifier.
		keydefs = new KeyDef[130];
		for (int i = 0; i < keydefs.length; i++)
			keydefs[i] = new KeyDef(i, contains(MODIFIERS, i) || contains(LOCKS, i), contains(LOCKS, i));
	}

	private static boolean contains(int[] a, int v) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == v)
				return true;
		return false;
	}

	public KeyDef[] getKeyDefs() {
		return keydefs;
	}

	/** the name the layout was asked for: KbdFactory keeps one instance per name */
	public String getName() {
		KbdFactory f = KbdFactory.getInstance();
		Object[] names = f.getKbdLayoutNames();
		// If one instance is kept under several names, the first name listed wins. SoftKbdImpl
		// builds its rows from this name.
		for (int i = 0; i < names.length; i++)
			if (f.getKbdLayout((String) names[i]) == this)
				return (String) names[i];
		return "pc104"; // asked for by another name
	}
}
