/*
 * Builds the handler class name from the profile's protocol version, with characters 0–1 as major
 * and 3–4 as minor ("03.08" gives nn.pp.rc.RFBHandler_03_08), and instantiates it reflectively;
 * any failure, including a short string, prints a trace and returns null.
 */
package nn.pp.rc;

class RFBHandlerFactory {
	/**
	 * Creates Instance of real RFB Handler.
	 * 
	 * @return	null on error
	 */
	public static RFBHandler loadRfbHandler(RFBProfile profile) {
		RFBHandler real_rfb = null;
		try {
				String major = profile.protocol_version.substring(0, 2);
				String minor = profile.protocol_version.substring(3, 5);
				String className = "nn.pp.rc.RFBHandler_" + major + "_" + minor;
				real_rfb = (RFBHandler) Class.forName(className).newInstance();
		} catch (Throwable t) {
				t.printStackTrace();
		}
		return real_rfb;
	}
}
