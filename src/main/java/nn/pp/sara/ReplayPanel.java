/*
 * Replay controls for a recorded session: a time slider, play/pause/stop buttons and a speed
 * selector. play, pause, stop, seek and setSpeed only send requests through the parent forensic
 * panel's rcHandler. replayState and the button and slider displays change only when handleSpEvent
 * later receives a PLAYED, PAUSED or STOPPED event. SESSION_TIMES and REPLAY_TIME events set the
 * slider's range and position.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import nn.pp.rc.SpEvent;

class ReplayPanel extends FramePanel 
{
    private static final int STATE_PLAYING = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_STOPPED = 2;

    /**
     * Starts stopped; written only by played, paused and stopped.
     */
    int replayState = STATE_STOPPED;
    
    SliderPanel sliderPanel;
    ButtonsPanel buttonsPanel;
    SpeedPanel speedPanel;
    SasForensicPanel forensicPanel;

    public ReplayPanel(URL codeBase, SasForensicPanel parentPanel)
    {
        super(codeBase, parentPanel);
        forensicPanel = parentPanel;
        sliderPanel = new SliderPanel(this);
        buttonsPanel = new ButtonsPanel(codeBase, this);
        speedPanel = new SpeedPanel(this);
        // The child panels must exist before addLayout places them.
        addLayout();
    }

    private void addLayout() 
    {
        setLayout(new BorderLayout());

        mainPanel = new Panel(new BorderLayout());
        // mainPanel comes from the superclass; the frame buttons go on its left edge.
        mainPanel.add(getFrameButtonPanel(), "West");

        Panel p = new Panel(new BorderLayout());
        p.add(sliderPanel, "Center");

		Panel p1 = new Panel(new BorderLayout());
		p1.add(buttonsPanel, BorderLayout.WEST);
		p1.add(speedPanel, "Center");
        p.add(p1, "South");
        mainPanel.add(p, "Center");

        showInitial();
    }

    /**
     * Enables or disables only the slider and buttons; the speed panel keeps its state.
     */
    public void setEnabled(boolean b)
    {
        sliderPanel.setEnabled(b);
        buttonsPanel.setEnabled(b);
    }

    protected String getFrameName() { return "Replay Control"; }

    /**
     * Each do method sends one request when rcHandler is present. When it is null nothing is sent,
     * and an IOException is dropped, so the displayed state stays as it was.
     */
    private void doPlay()
    {
        if (forensicPanel.rcHandler != null) 
        {
            try { forensicPanel.rcHandler.sendPlay(); }
            catch (IOException e) {}
        }
    }

    private void doPause()
    {
        if (forensicPanel.rcHandler != null) 
        {
            try { forensicPanel.rcHandler.sendPause(); }
            catch (IOException e) {}
        }
    }

    private void doStop()
    {
        if (forensicPanel.rcHandler != null) 
        {
            try { forensicPanel.rcHandler.sendStop(); }
            catch (IOException e) {}
        }
    }

    private void doSeek(Date pos)
    {
        if (forensicPanel.rcHandler != null) 
        {
            try { forensicPanel.rcHandler.sendSeek(pos); }
            catch (IOException e) {}
        }
    }

    private void doSetSpeed(int speed)
    {
        if (forensicPanel.rcHandler != null) 
        {
            try { forensicPanel.rcHandler.sendSpeed(speed); }
            catch (IOException e) {}
        }
    }

	private void setReplayTime(Date time)
	{
		sliderPanel.setTime(time);
	}

	private void setReplayTimes(Date start, Date end)
	{
		sliderPanel.setReplayTimes(start, end);
	}

    /**
     * Unblanks the display when playback is confirmed; stopped blanks it again, while paused
     * leaves it as it is.
     */
    private void played()
    {
        replayState = STATE_PLAYING;
        forensicPanel.rcHandler.setBlank(false);
        buttonsPanel.play();
        sliderPanel.play();
    }

    private void paused()
    {
        replayState = STATE_PAUSED;
        buttonsPanel.pause();
        sliderPanel.pause();
    }

    private void stopped()
    {
        replayState = STATE_STOPPED;
        forensicPanel.rcHandler.setBlank(true);
        buttonsPanel.stop();
        sliderPanel.stop();
    }

    /**
     * Other event types are ignored.
     */
    public void handleSpEvent(SpEvent evt)
    {
        switch (evt.type) 
        {
            case SpEvent.SESSION_TIMES:
                setReplayTimes(evt.sessionTimes.start, evt.sessionTimes.end);
                break;
            case SpEvent.REPLAY_TIME:
                setReplayTime(evt.replayTime.time);
                break;
            case SpEvent.PLAYED:
                played();
                break;
            case SpEvent.PAUSED:
                paused();
                break;
            case SpEvent.STOPPED:
                stopped();
                break;
        }
    }

    void play()
    {
        // Play is sent from both the paused and the stopped state.
        if (replayState != STATE_PLAYING) doPlay();
    }

    void pause()
    {
        // Pause toggles: while playing it asks to pause, while paused it asks to resume, and while
        // stopped it does nothing.
        if (replayState == STATE_PLAYING) doPause();
        else if (replayState == STATE_PAUSED) doPlay();
    }

    void stop()
    {
        if (replayState != STATE_STOPPED) doStop();
    }

    void seek(Date pos)
    {
        // Seeks are sent only while playing; a position chosen while paused or stopped is not
        // sent.
        if (replayState == STATE_PLAYING) doSeek(pos);
    }

    void setSpeed(int speed)
    {
        // Speed changes are sent in any state.
        doSetSpeed(speed);
    }
}
