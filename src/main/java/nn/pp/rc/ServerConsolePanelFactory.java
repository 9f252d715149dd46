package nn.pp.rc;

/**
 * Creates the console panel.
 */
public class ServerConsolePanelFactory {
	/**
	 * Always a new panel; init must run before the other methods, which use its console.
	 */
	public static ServerConsolePanelBase createPanel() {
		return new ServerConsolePanelBase();
	}
}
