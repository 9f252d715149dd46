package nn.pp.sara;

import java.awt.Panel;
import java.util.Date;

/**
 * Part of the replay control.
 */
class SpeedPanel extends Panel {
	ReplayPanel replay;

	SpeedPanel(ReplayPanel replay) {
		this.replay = replay;
	}

	void play() {
	}

	void pause() {
	}

	void stop() {
	}

	void setTime(Date time) {
	}

	void setReplayTimes(Date start, Date end) {
	}
}
