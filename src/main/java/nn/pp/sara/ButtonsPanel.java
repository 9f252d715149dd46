package nn.pp.sara;

import java.awt.Panel;
import java.net.URL;

/**
 * The replay's play, pause and stop buttons.
 */
class ButtonsPanel extends Panel {
	ReplayPanel replay;

	ButtonsPanel(URL codeBase, ReplayPanel replay) {
		this.replay = replay;
	}

	void play() {
	}

	void pause() {
	}

	void stop() {
	}
}
