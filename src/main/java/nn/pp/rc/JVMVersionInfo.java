package nn.pp.rc;

/**
 * Tells which JVM the console runs in, so version dependent parts (SSL, drive redirection) can
 * pick their implementation.
 */
public class JVMVersionInfo {
	private static JVMVersionInfo instance = null;
	private int major, minor;
	private boolean nsJava;

	private JVMVersionInfo(String version, String vendor) {
		// "1.4.2_05" gives 1.4, "17.0.15" gives 17.0
		String[] parts = version.split("[._\\-+]");
		try {
			major = Integer.parseInt(parts[0]);
			minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		} catch (NumberFormatException e) {
			major = 1;
			minor = 0;
		}
		if (major > 1) { // "9", "17": no "1." prefix any more
			minor = major;
			major = 1;
		}
		nsJava = vendor != null && vendor.startsWith("Netscape");
	}

	public static synchronized JVMVersionInfo getJVMVersionInfo() {
		if (instance == null)
			instance = new JVMVersionInfo(System.getProperty("java.version", "1.0"),
					System.getProperty("java.vendor"));
		return instance;
	}

	private boolean atLeast(int min) {
		return major == 1 && minor >= min;
	}

	public boolean isJava13() { return atLeast(3); }
	public boolean isJava14() { return atLeast(4); }
	public boolean isJava15() { return atLeast(5); }
	public boolean isNSJava() { return nsJava; }
}
