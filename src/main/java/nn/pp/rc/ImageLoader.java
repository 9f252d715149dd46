package nn.pp.rc;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Loads images from the class path (or, with a code base, relative to it).
 */
public class ImageLoader {
	private URL codeBase;

	public ImageLoader(URL codeBase) {
		this.codeBase = codeBase;
	}

	public Image loadImage(String name) {
		URL url = getClass().getClassLoader().getResource(name);
		try {
			if (url == null && codeBase != null)
				url = new URL(codeBase, name);
		} catch (java.net.MalformedURLException e) {
		}
		if (url == null)
			return null;
		Image img = Toolkit.getDefaultToolkit().getImage(url);
		java.awt.MediaTracker mt = new java.awt.MediaTracker(new java.awt.Canvas());
		mt.addImage(img, 0);
		try {
			mt.waitForAll();
		} catch (InterruptedException e) {
		}
		return img;
	}
}
