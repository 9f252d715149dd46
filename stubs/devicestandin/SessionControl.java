package devicestandin;

import java.io.IOException;
import java.util.List;

/**
 * STAND-IN part: what the device rules over its console sessions: exclusive access (one session
 * holds it, the others are told and their input is refused, new ones are refused with
 * QuitExclAccess), the number of sessions ("rc_users"), the WLAN quality (--wlan), monitor mode
 * (no input) and the chat, relayed to the other sessions with the sender's user name.
 */
public class SessionControl {
	DeviceStandIn device;
	/** the session holding exclusive access, or null */
	RfbSession exclusive;
	/** --wlan N, or -1: no WLAN */
	int wlanQuality = -1;

	SessionControl(DeviceStandIn device) {
		this.device = device;
	}

	/** a new session is refused while another holds exclusive access */
	synchronized boolean refused() {
		return exclusive != null;
	}

	/** after login: all sessions learn the new count, the new one the WLAN quality */
	void joined(RfbSession s) {
		if (wlanQuality >= 0)
			serverCommand(s, "wlan_quality", "" + wlanQuality);
		usersChanged();
	}

	void left(RfbSession s) {
		synchronized (this) {
			if (exclusive == s)
				setExclusive(null);
		}
		usersChanged();
	}

	private void usersChanged() {
		List<RfbSession> l = device.getSessions(RfbSession.class);
		device.log("rc_users " + l.size());
		for (RfbSession o : l)
			serverCommand(o, "rc_users", "" + l.size());
	}

	/** UserPropChangeEvent: "monitor_mode" yes/no, "exclusive_mode" active/inactive */
	synchronized void userProp(RfbSession s, String prop, String value) {
		if (prop.equals("monitor_mode"))
			s.monitorMode = value.equals("yes");
		else if (prop.equals("exclusive_mode")) {
			boolean on = value.equals("active");
			if (on && exclusive == null || !on && exclusive == s)
				setExclusive(on ? s : null);
			else
				serverCommand(s, "exclusive_mode", exclusive != null ? "active" : "inactive");
		}
	}

	/** every session is told the new state */
	private void setExclusive(RfbSession s) {
		exclusive = s;
		device.log("exclusive access " + (s != null ? "held by " + s.user : "released"));
		for (RfbSession o : device.getSessions(RfbSession.class))
			serverCommand(o, "exclusive_mode", s != null ? "active" : "inactive");
	}

	/** input is refused in monitor mode and while another session holds exclusive access */
	synchronized boolean acceptsInput(RfbSession s) {
		if (!s.monitorMode && (exclusive == null || exclusive == s))
			return true;
		device.log("input refused: " + (s.monitorMode ? "monitor mode" : "exclusive access"));
		return false;
	}

	void chat(RfbSession from, String line) {
		for (RfbSession o : device.getSessions(RfbSession.class))
			if (o != from)
				send(o, 7, from.user + ": " + line);		// UTFString
	}

	void serverCommand(RfbSession s, String command, String params) {
		send(s, 132, command, params);
	}

	private void send(RfbSession s, int type, String... strings) {
		try {
			s.send(type, strings);
		} catch (IOException e) {
			device.log("session of " + s.user + ": " + e);
		}
	}
}
