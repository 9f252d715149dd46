package com.supermicro.ipmi.blade;

/**
 * Stand-in for the controller vendor's management library: the blade chassis' data.
 */
public class BladeSystemEntity {
	BladeEntity[] blades = new BladeEntity[0];

	public BladeEntity[] getBlades() {
		return blades;
	}
}
