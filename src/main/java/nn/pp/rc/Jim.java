package nn.pp.rc;

/**
 * Global switches of the console.
 */
public class Jim {
	/** set by SIMTestApplication: the console computes the test video result */
	public static boolean isCMTest = false;
}
