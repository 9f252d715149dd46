package smc.ext;

import com.supermicro.ipmi.blade.BladeEntity;
import com.supermicro.ipmi.blade.BladeSystemEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Switches the chassis' KVM between blades (numbered from 1), through the device's blade service:
 * plain HTTP GETs with basic authentication on the device's port 80 (the system property
 * smc.ext.bladePort overrides it). GET /kvm/type answers the KVM type; /kvm/status answers
 * "current N" and one line "blade PRESENT KVMENABLE" per blade; /kvm/switch?blade=N switches.
 */
public class BladeKVMSwitch {
	public Config config = new Config();
	String user, password;

	public static class Config {
		String ip;

		public String getIp() {
			return ip;
		}
	}

	public static class CurrentAndNextKVM {
		public int current;
	}

	static String request(String host, String user, String password, String path) throws IOException {
		// The port comes from the system property smc.ext.bladePort and defaults to 80.
		URL url = new URL("http", host, Integer.getInteger("smc.ext.bladePort", 80).intValue(), path);
		// Connects directly and bypasses any proxy the JVM is configured with.
		HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		// A 1 s connect and 3 s read timeout make an unanswering device fail within seconds
		// instead of hanging.
		c.setConnectTimeout(1000);
		c.setReadTimeout(3000);
		c.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
		// Any status other than 200 becomes an IOException that carries the path, code and
		// message.
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException(path + ": " + c.getResponseCode() + " " + c.getResponseMessage());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Reads until end of stream, where read returns -1.
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		in.close();
		return body.toString("UTF-8");
	}

	public void init(String host, String user, String password) {
		config.ip = host;
		this.user = user;
		this.password = password;
	}

	private String[] status() throws IOException {
		return request(config.ip, user, password, "/kvm/status").split("\n");
	}

	private static BladeSystemEntity blades(String[] status) {
		ArrayList<BladeEntity> l = new ArrayList<BladeEntity>();
		for (int i = 0; i < status.length; i++) {
			// A line is split on single spaces; lines that do not start with "blade" are skipped.
			// A blade's place in the list is its number minus one, so the lines must come in blade
			// order.
			String[] f = status[i].trim().split(" ");
			if (f[0].equals("blade"))
				l.add(new BladeEntity(Integer.parseInt(f[1]), Integer.parseInt(f[2])));
		}
		return new BladeSystemEntity(l.toArray(new BladeEntity[l.size()]));
	}

	private static int current(String[] status) throws IOException {
		for (int i = 0; i < status.length; i++)
			if (status[i].startsWith("current "))
				return Integer.parseInt(status[i].substring(8).trim());
		throw new IOException("no current blade in the status");
	}

	/** @return the chassis' blades, or null when the device does not answer */
	public BladeSystemEntity getBladeSystemEntity() {
		try {
			return blades(status());
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isBladePresent(int index) throws IOException {
		BladeEntity[] b = blades(status()).getBlades();
		// A number outside 1..count gives false instead of throwing.
		return index >= 1 && index <= b.length && b[index - 1].getPresent() > 0;
	}

	public void requestKVM(int index) throws IOException {
		request(config.ip, user, password, "/kvm/switch?blade=" + index);
	}

	/**
	 * Switches to the nearest blade in the direction step that is present and has KVM enabled,
	 * wrapping around the chassis; @return its number (the current one if there is none).
	 */
	private int switchBy(int step) throws IOException {
		String[] st = status();
		BladeEntity[] b = blades(st).getBlades();
		int cur = current(st);
		// i runs from 1 to count-1, so every other blade is tried once, nearest first, and the
		// current one never is. Java's % keeps the sign of the dividend, so the added length keeps
		// n non-negative. With 4 blades, current 1 and step -1: ((0 - 1) % 4 + 4) % 4 = 3, which
		// is blade 4.
		for (int i = 1; i < b.length; i++) {
			int n = ((cur - 1 + step * i) % b.length + b.length) % b.length;
			// A present value above 0 counts as present, but KVM must be enabled with exactly 1.
			if (b[n].getPresent() > 0 && b[n].getKvmEnable() == 1) {
				requestKVM(n + 1);
				return n + 1;
			}
		}
		// Also reached with one blade or none, where the loop never runs.
		return cur;
	}

	public int switchToLeft() throws IOException {
		return switchBy(-1);
	}

	public int switchToRight() throws IOException {
		return switchBy(1);
	}

	public CurrentAndNextKVM getCurrentAndNextKVM() throws IOException {
		CurrentAndNextKVM kvm = new CurrentAndNextKVM();
		kvm.current = current(status());
		return kvm;
	}
}
