/*
 * Shows play, pause and stop buttons that send clicks to the ReplayPanel; its play, pause and stop
 * methods set which buttons are enabled and the pause label.
 */
package nn.pp.sara;

import java.awt.Button;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import nn.pp.rc.T;

/**
 * The replay's play, pause and stop buttons; play(), pause() and stop() show the state the
 * device reported.
 */
class ButtonsPanel extends Panel implements ActionListener {
	ReplayPanel replay;
	Button playButton = new Button(T.__("Play"));
	Button pauseButton = new Button(T.__("Pause"));
	Button stopButton = new Button(T.__("Stop"));

	ButtonsPanel(URL codeBase, ReplayPanel replay) {
		this.replay = replay;
		add(playButton);
		add(pauseButton);
		add(stopButton);
		playButton.addActionListener(this);
		pauseButton.addActionListener(this);
		stopButton.addActionListener(this);
		// Starts in the stopped state: only Play is enabled.
		stop();
	}

	/**
	 * Any source other than Play or Pause counts as Stop.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == playButton)
			replay.play();
		else if (e.getSource() == pauseButton)
			replay.pause();
		else
			replay.stop();
	}

	void play() {
		setButtons(false, T.__("Pause"), true);
	}

	void pause() {
		// While paused, Play and the relabelled Resume button are enabled, and Resume again calls
		// replay.pause().
		setButtons(true, T.__("Resume"), true);
	}

	void stop() {
		setButtons(true, T.__("Pause"), false);
	}

	private void setButtons(boolean play, String pauseLabel, boolean pauseAndStop) {
		playButton.setEnabled(play);
		pauseButton.setLabel(pauseLabel);
		pauseButton.setEnabled(pauseAndStop);
		stopButton.setEnabled(pauseAndStop);
	}
}
