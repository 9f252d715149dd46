package nn.pp.rc;

/**
 * The device's video settings, as reported in VideoSettingsEventS2C: one value per index below,
 * the standard settings first, then the advanced ones; each runs from 0 to its MAX.
 */
public class VideoSettings {
	public static final int BRIGHTNESS = 0;
	public static final int CONTRAST_RED = 1;
	public static final int CONTRAST_GREEN = 2;
	public static final int CONTRAST_BLUE = 3;
	public static final int CLOCK = 4;
	public static final int PHASE = 5;
	public static final int OFFSET_X = 6;
	public static final int OFFSET_Y = 7;
	public static final int COUNT = 8;
	/**
	 * MAX[i] is the highest value for the setting at index i; there are COUNT entries.
	 */
	public static final int[] MAX = { 127, 127, 127, 127, 2047, 31, 255, 255 };

	/** the values the device sent, by index */
	public int[] values = new int[0];
}
