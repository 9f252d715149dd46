package com.supermicro.ipmi;

import java.util.Observable;

/**
 * Stand-in for the controller vendor's management library: its message center, an observable
 * singleton.
 */
public class MessageCenter extends Observable {
	private static MessageCenter instance = null;

	public static synchronized MessageCenter getInstance() {
		if (instance == null)
			instance = new MessageCenter();
		return instance;
	}
}
