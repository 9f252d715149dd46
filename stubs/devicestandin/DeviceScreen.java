package devicestandin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * STAND-IN part: the device's own live screen, drawn with Java2D: its name, size and clock, and a
 * marker that steps every STEP ms, so the picture changes a few times a second and stays still
 * in between; then whatever DeviceInput draws on top. With --blank only the background.
 */
public class DeviceScreen {
	static final int STEP = 200;
	DeviceStandIn device;

	DeviceScreen(DeviceStandIn device) {
		this.device = device;
	}

	/** the current picture, a new image on each call */
	public synchronized BufferedImage render() {
		int width = device.width, height = device.height;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		long now = System.currentTimeMillis();
		g.setColor(new Color(0, 0, 128));
		g.fillRect(0, 0, width, height);
		if (device.blank)
			return img;
		g.setColor(new Color(0, 128, 128));
		for (int x = 0; x < width; x += 40)
			g.fillRect(x, height - 40, 20, 20);
		int steps = Math.max(1, (width - 20) / 20);
		g.setColor(Color.yellow);
		g.fillRect(10 + (int) (now / STEP % steps) * 20, height - 60, 20, 60);
		g.setColor(Color.white);
		g.setFont(new Font("SansSerif", Font.BOLD, 24));
		g.drawString(device.name, 20, 40);
		g.setFont(new Font("Monospaced", Font.PLAIN, 16));
		g.drawString(width + "x" + height + "   port " + device.port, 20, 70);
		g.setFont(new Font("Monospaced", Font.BOLD, 48));
		g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date(now)), 20, 140);
		if (device.blades != null)
			g.drawString("Blade " + device.blades.current, 300, 140);
		MspSession.draw(device, g, 170);
		device.input.draw(g, width, height);
		g.dispose();
		device.video.apply(img);
		return img;
	}
}
