package nn.pp.rc;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads images from the class path.
 */
public class ImageLoader {
	/** the console's images are in its jar, so the code base isn't needed */
	public ImageLoader(URL codeBase) {
	}

	/** @return the loaded image, or null where there is none of that name */
	public Image loadImage(String name) {
		// The name is resolved from the class path root, not relative to this package.
		URL url = getClass().getClassLoader().getResource(name);
		return url == null ? null : new ImageIcon(url).getImage();
	}
}
