/*
 * Carries one session playback event: the type says which of the optional parts is filled, session
 * times for SESSION_TIMES and the replay time for REPLAY_TIME.
 */
package nn.pp.rc;

import java.util.Date;

/**
 * A session playback event: 1 session times, 2 replay time, 3 played, 4 paused, 5 stopped.
 */
public class SpEvent {
	public static final int SESSION_TIMES = 1;
	public static final int REPLAY_TIME = 2;
	public static final int PLAYED = 3;
	public static final int PAUSED = 4;
	public static final int STOPPED = 5;

	public int type;
	public SessionTimes sessionTimes;
	public ReplayTime replayTime;

	public static class SessionTimes {
		public Date start, end;
	}

	public static class ReplayTime {
		public Date time;
	}

	public SpEvent() {
	}

	/** from SpCommandPlay, SpCommandPause or SpCommandStop */
	public SpEvent(int command) {
		switch (command) {
			case RFBproto.SpCommandPlay: type = PLAYED; break;
			case RFBproto.SpCommandPause: type = PAUSED; break;
			case RFBproto.SpCommandStop: type = STOPPED; break;
		}
	}

	/**
	 * Sets the type too, so calling it turns any event into a session-times event.
	 */
	public void setSessionTimes(Date start, Date end) {
		type = SESSION_TIMES;
		sessionTimes = new SessionTimes();
		sessionTimes.start = start;
		sessionTimes.end = end;
	}

	public void setReplayTime(Date time) {
		type = REPLAY_TIME;
		replayTime = new ReplayTime();
		replayTime.time = time;
	}

	public void played() {
		type = PLAYED;
	}
}
