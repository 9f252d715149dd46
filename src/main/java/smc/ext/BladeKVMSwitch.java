package smc.ext;

import com.supermicro.ipmi.blade.BladeSystemEntity;

/**
 * Switches the chassis' KVM between blades.
 */
public class BladeKVMSwitch {
	public Config config = new Config();

	public static class Config {
		String ip;

		public String getIp() {
			return ip;
		}
	}

	public static class CurrentAndNextKVM {
		public int current;
		public int next;
	}

	public void init(String host, String user, String password) {
		config.ip = host;
	}

	public BladeSystemEntity getBladeSystemEntity() {
		return null;
	}

	public boolean isBladePresent(int index) {
		return false;
	}

	public void requestKVM(int index) {
	}

	public int switchToLeft() {
		return 0;
	}

	public int switchToRight() {
		return 0;
	}

	public CurrentAndNextKVM getCurrentAndNextKVM() {
		return new CurrentAndNextKVM();
	}
}
