package nn.pp.rc;

/**
 * Source of the console's parameters: applet parameters or command line options.
 */
public interface ParameterReader {
	/** reports a fatal parameter problem; implementations throw */
	void parameterError(String message) throws Exception;
	/** the host the console connects to */
	String getRemoteHost() throws Exception;
	/** the value of a parameter, null if absent and not required */
	String readParameter(String name, boolean required) throws Exception;
	/** the values of name0, name1, ... up to the first missing index */
	String[] readArrayParameter(String basename) throws Exception;
}
