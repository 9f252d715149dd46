/*
 * Maps the replay times onto a scrollbar at one step per second from start. It seeks the
 * ReplayPanel when the user lets go of the slider, and shows the start, current and end times and
 * the play state.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import nn.pp.rc.T;

/**
 * The replay's position: a slider over the session times (one step a second) with the start,
 * replayed and end times; moving the slider seeks.
 */
class SliderPanel extends Panel implements AdjustmentListener {
	ReplayPanel replay;
	Scrollbar slider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 1);
	Label startLabel = new Label(), timeLabel = new Label("", Label.CENTER), endLabel = new Label("", Label.RIGHT);
	Label stateLabel = new Label();
	private Date start = new Date(0);
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	SliderPanel(ReplayPanel replay) {
		super(new BorderLayout());
		this.replay = replay;
		Panel p = new Panel(new BorderLayout());
		p.add(startLabel, "West");
		p.add(timeLabel, "Center");
		p.add(endLabel, "East");
		add(p, "North");
		add(slider, "Center");
		add(stateLabel, "South");
		slider.addAdjustmentListener(this);
		stop();
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Seeks only once the slider stops adjusting, not at every step of a drag.
		if (!e.getValueIsAdjusting())
			replay.seek(new Date(start.getTime() + slider.getValue() * 1000L));
	}

	void play() {
		stateLabel.setText(T.__("Playing"));
	}

	void pause() {
		stateLabel.setText(T.__("Paused"));
	}

	void stop() {
		stateLabel.setText(T.__("Stopped"));
		slider.setValue(0);
	}

	void setTime(Date time) {
		// A time 90 500 ms after start sets the slider to 90; integer division drops the part
		// second.
		slider.setValue((int) ((time.getTime() - start.getTime()) / 1000));
		timeLabel.setText(timeFormat.format(time));
	}

	void setReplayTimes(Date start, Date end) {
		this.start = start;
		// For a start at 10:00:00 and an end at 10:05:30, the maximum is 331 with visible 1, so
		// values run from 0 to 330.
		slider.setValues(0, 1, 0, (int) ((end.getTime() - start.getTime()) / 1000) + 1);
		startLabel.setText(timeFormat.format(start));
		endLabel.setText(timeFormat.format(end));
		validate();
	}
}
