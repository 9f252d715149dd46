package nn.pp.rckbd;

/**
 * Receives the key events that KeyEventHandler produces.
 */
public interface KeyboardListener {
	/**
	 * Gets each event as KeyEventHandler produces it.
	 */
	void fired(KeyboardEvent e);
}
