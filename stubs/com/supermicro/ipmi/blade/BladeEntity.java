package com.supermicro.ipmi.blade;

/**
 * Stand-in for the controller vendor's management library: one blade's data.
 */
public class BladeEntity {
	int present;
	int kvmEnable;

	public BladeEntity(int present, int kvmEnable) {
		this.present = present;
		this.kvmEnable = kvmEnable;
	}

	public int getPresent() {
		return present;
	}

	public int getKvmEnable() {
		return kvmEnable;
	}
}
