/*
 * Checks ComponentWriter in two ways. write must turn a sized component into a PNG named after the
 * given file with .png appended, pixel for pixel. getSuffix must return the text after the last
 * dot of the file name and throw IOException when the name has none.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.junit.Test;

public class ComponentWriterTest {
	@Test
	public void writeGivesPngWithComponentPixels() throws Exception {
		JPanel comp = new JPanel() {
			protected void paintComponent(Graphics g) {
				g.setColor(Color.red);
				g.fillRect(0, 0, 30, 20);
				g.setColor(Color.blue);
				g.fillRect(30, 0, 30, 20);
			}
		};
		// No layout manager sizes the panel, so the size is set by hand; 60x20 gives two halves of
		// 30 columns.
		comp.setSize(60, 20);
		File f = File.createTempFile("comp", ".gif");
		File out = ComponentWriter.write(comp, f);
		f.delete();
		out.deleteOnExit();
		// The .gif suffix of the given name is kept, and .png is appended to it.
		assertEquals(f.getPath() + ".png", out.getPath());
		BufferedImage img = ImageIO.read(out);
		assertEquals(60, img.getWidth());
		assertEquals(20, img.getHeight());
		// Pixel 29,19 is the last one of the red half and 30,0 the first one of the blue half, so
		// both borders of the split are checked.
		assertEquals(Color.red.getRGB(), img.getRGB(29, 19));
		assertEquals(Color.blue.getRGB(), img.getRGB(30, 0));
	}

	@Test
	public void suffixIsTextAfterLastDot() throws Exception {
		// The dot in the directory name dir.d must not count; only the file name's last dot does.
		assertEquals("gz", ComponentWriter.getSuffix(new File("dir.d/x.tar.gz")));
		try {
			ComponentWriter.getSuffix(new File("dir.d/COMMAND"));
			fail("a name without a dot has no suffix");
		} catch (IOException e) {
		}
	}
}
