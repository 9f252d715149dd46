/*
 * Shows a drop-down of replay speeds and passes each new choice to the replay panel as a
 * percentage of real time.
 */
package nn.pp.sara;

import java.awt.Choice;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import nn.pp.rc.T;

/**
 * The replay speed, in percent of real time.
 */
class SpeedPanel extends Panel implements ItemListener {
	static final int[] SPEEDS = {25, 50, 100, 200, 400, 800};
	ReplayPanel replay;
	Choice speed = new Choice();

	SpeedPanel(ReplayPanel replay) {
		this.replay = replay;
		for (int i = 0; i < SPEEDS.length; i++)
			speed.add(SPEEDS[i] + " %");
		// Index 2 of SPEEDS is 100, so the list starts at real time.
		speed.select(2);
		speed.addItemListener(this);
		add(new Label(T.__("Speed")));
		add(speed);
	}

	public void itemStateChanged(ItemEvent e) {
		// The items were added in SPEEDS order, so the selected index is also the index of its
		// percentage; the fourth item, for example, gives 200.
		replay.setSpeed(SPEEDS[speed.getSelectedIndex()]);
	}
}
