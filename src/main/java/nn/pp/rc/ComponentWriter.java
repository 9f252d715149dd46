/*
 * Renders AWT components into RGB images and saves them as PNG or JPEG files.
 * captureScreenByRCCanvasPanel, captureScreen and write each paint into a fresh BufferedImage.
 * writeimage and write then choose the format from the file suffix via getSuffix, falling back to
 * PNG. testRead prints pixel values as hex using intTo4Bytes and bytesToHex, and main opens a
 * frame whose button saves a text area.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class ComponentWriter {

	/**
	 * Sizes the image from console.mysize and lets console.rdr paint into it, so the capture
	 * follows the panel's recorded size rather than getWidth/getHeight.
	 */
	public static BufferedImage captureScreenByRCCanvasPanel(RCCanvasPanel console){

		int w = console.mysize.width;
		int h = console.mysize.height;
		BufferedImage image = new BufferedImage(
			w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
        console.rdr.paint(g,false,console.mysize);
        // Disposing only releases the drawing context; the pixels stay in the image.
        g.dispose();

        return image;
	}

	public static void testRead(BufferedImage image){
		System.out.println("testRead");
		// Reads column x=200 for rows 0 to 199, so the image must be at least 201 wide and 200
		// high or getRGB throws.
		for(int i=0;i<200;i++){
			int color=image.getRGB(200, i);
			byte[] argb=new byte[4];			
			ComponentWriter.intTo4Bytes(argb,0,color);
			System.out.println(ComponentWriter.bytesToHex(argb)+",");
		}
	}

	/**
	 * Stores little-endian, lowest byte first: 0xFF336699 becomes 99 66 33 FF, so a printed ARGB
	 * pixel reads blue, green, red, alpha.
	 */
	public static void intTo4Bytes(byte[] bytedest,int offset, int intsrc) {

        bytedest[offset + 0] = (byte) intsrc;

        bytedest[offset + 1] = (byte) (intsrc >> 8);

        bytedest[offset + 2] = (byte) (intsrc >> 16);

        bytedest[offset + 3] = (byte) (intsrc >> 24);

    }

    public static final char[] hex = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] b) {
		// Each byte takes three chars, two hex digits plus a space: {0x0A, 0xFF} gives "0A FF "
		// with a trailing space, and an empty array gives "".
		char[] ret = new char[b.length * 3];
		int j = 0;
		for (int i = 0; i < b.length; i++) {
		// The mask drops sign-extended bits of the promoted byte, so byte -1 gives index 15, "F",
		// instead of a negative index.
		ret[j++] = hex[(b[i] & 0xF0) >> 4];
		ret[j++] = hex[b[i] & 0x0F];
		ret[j++] = ' ';
		}
		return new String(ret);
	}

	/**
	 * A component not yet laid out has zero width or height, and the BufferedImage constructor
	 * rejects that with IllegalArgumentException.
	 */
	public static BufferedImage captureScreen(Component comp){
		int w = comp.getWidth();
		int h = comp.getHeight();
		BufferedImage image = new BufferedImage(
			w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
        comp.paint(g);
        g.dispose();

        return image;
	}

	public static File writeimage(BufferedImage image, File file) throws IOException {
      
        String ext = null;
        try {
            // A name without a dot makes getSuffix throw, giving "shot" -> "shot.png"; an
            // unsupported suffix also gets ".png" appended, "shot.bmp" -> "shot.bmp.png", while
            // "shot.JPG" is kept because the check ignores case.
            ext = getSuffix(file);
        } catch (IOException ex) {
            // Unknown file type, use PNG by default
            ext = "png";
            file = new File(file.getAbsolutePath() + "." + ext);
        }
        if (!ext.equalsIgnoreCase("jpg") && !ext.equalsIgnoreCase("png")) {
            ext = "png";
            file = new File(file.getAbsolutePath() + "." + ext);
        }
        // Write the image
        if (!ImageIO.write(image, ext, file)) {
            // ImageIO.write returns false when no writer exists for the format, which becomes an
            // IOException here.
            throw new IOException("No writer for " + file);
        }
        // Callers should use the returned file, as its name may carry an appended ".png".
        return file;
    }

	/**
	 * Does the same as captureScreen followed by writeimage, in one call.
	 */
	public static File write(Component comp, File file) throws IOException {
        // Make a BufferedImage that matches the Component
        int w = comp.getWidth();
        int h = comp.getHeight();
        String ext = null;
        BufferedImage image = new BufferedImage(
            w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        comp.paint(g);
        g.dispose();

        // Figure out the target file format
        try {
            ext = getSuffix(file);
        } catch (IOException ex) {
            // Unknown file type, use PNG by default
            ext = "png";
            file = new File(file.getAbsolutePath() + "." + ext);
        }
        if (!ext.equalsIgnoreCase("jpg") && !ext.equalsIgnoreCase("png")) {
            // Other unknown file type, use PNG by default
            ext = "png";
            file = new File(file.getAbsolutePath() + "." + ext);
        }

        // Write the image
        if (!ImageIO.write(image, ext, file)) {
            throw new IOException("No writer for " + file);
        }
        return file;
    }
    
    /**
     * Returns the text after the last '.' in the file name of the given File.
     */
    public static String getSuffix(File file) throws IOException {
        // Only the name part is searched, so dots in directory names are ignored: "a.tar.gz"
        // yields "gz", and "name." yields "".
        String filename = file.getName();
        int dot = filename.lastIndexOf('.');
        if (dot == -1) {
            throw new IOException("No suffix in file " + file);
        }
        return filename.substring(dot + 1);
    }

	// test main
	public static void main(String[] args) throws IOException {

		// Create the component we want to write
		final JTextArea comp = new JTextArea();
		FileReader in = new FileReader(
			new File("c:\\COMMAND.TXT"));
		comp.read(in, null);
		in.close();

		// Some button actions
		JToolBar tb = new JToolBar();
		JButton write = new JButton("write");
		// Each click writes test.png in the working directory, replacing any earlier capture.
		write.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					ComponentWriter.write(comp, new File("test.png"));
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		tb.add(write);

		// Put the component in a JFrame
		JFrame f = new JFrame("ComponentWriter");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container cp = f.getContentPane();
		cp.add(new JScrollPane(comp));
		cp.add(tb, BorderLayout.NORTH);

		f.setSize(400, 300);
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
}
