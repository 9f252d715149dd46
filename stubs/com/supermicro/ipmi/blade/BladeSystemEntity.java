package com.supermicro.ipmi.blade;

/**
 * Stand-in for the controller vendor's management library: the blade chassis' data.
 */
public class BladeSystemEntity {
	BladeEntity[] blades;

	public BladeSystemEntity(BladeEntity[] blades) {
		this.blades = blades;
	}

	public BladeEntity[] getBlades() {
		return blades;
	}
}
