package smc.ext;

/**
 * The component that shows the OSD messages and repaints when they change.
 */
public interface OSDView {
	/**
	 * Called whenever the OSD messages change.
	 */
	void repaintOSD();
}
