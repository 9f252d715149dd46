package nn.pp.rc;

/**
 * Tells which JVM the console runs in, so version dependent parts (SSL, drive redirection) can
 * pick their implementation.
 */
public class JVMVersionInfo {
	private static JVMVersionInfo instance = null;
	/** 4 for "1.4.2_05", 17 for "17.0.15", 0 where the version doesn't parse */
	private int feature;
	private boolean nsJava;

	private JVMVersionInfo(String version, String vendor) {
		// "1.4.2_05" splits into 1, 4, 2, 05, and "17.0.15" into 17, 0, 15.
		String[] parts = version.split("[._\\-+]");
		try {
			feature = Integer.parseInt(parts[0]);
			if (feature == 1 && parts.length > 1) // "1.4": before Java 9 the "1." prefix
				feature = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			// Feature 0 makes every isJavaNN() false.
			feature = 0;
		}
		nsJava = vendor != null && vendor.startsWith("Netscape");
	}

	/**
	 * Synchronized, so exactly one instance is made and all callers share it.
	 */
	public static synchronized JVMVersionInfo getJVMVersionInfo() {
		if (instance == null)
			instance = new JVMVersionInfo(System.getProperty("java.version", "1.0"),
					System.getProperty("java.vendor"));
		return instance;
	}

	private boolean atLeast(int min) {
		return feature >= min;
	}

	public boolean isJava13() { return atLeast(3); }
	public boolean isJava14() { return atLeast(4); }
	public boolean isJava15() { return atLeast(5); }
	public boolean isNSJava() { return nsJava; }
}
