package nn.pp.rckbd;

/**
 * An active modifier and which keyboard set it (KeyEventHandler.KEYBOARD or SOFTKEYBOARD).
 */
public class ModifierOptions {
	public KeyDef keydef;
	public Boolean source;

	public ModifierOptions(KeyDef keydef, Boolean source) {
		this.keydef = keydef;
		// Both values are kept as given.
		this.source = source;
	}
}
