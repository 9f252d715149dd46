package nn.pp.rc;

import java.awt.Panel;

/**
 * The window that hosts the drive redirection panel and the quick shot thumbnails.
 */
public interface DriveRedirectionContainer {
	/**
	 * Shows or hides the drive redirection panel. The panel's close button hides it through this.
	 */
	void showDriveRedirection(boolean show);
	void showThumbnailPane(boolean show, Panel panel);
}
