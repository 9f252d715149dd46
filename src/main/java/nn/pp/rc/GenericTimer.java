package nn.pp.rc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

public class GenericTimer implements Serializable
{
//
// Instance Variables
//

    /** The timer's listener. **/
    protected ActionListener actionListener;

    /**
     * The delay is in milliseconds. Only setDelay rejects negative values; the constructor does
     * not.
     */
    int delay;

    /** Indicates if the <code>Timer</code>
        will fire repeatedly. */
    boolean repeats = true;

    /** Time (in millis)the next firing will occur. **/
    long expirationTime;

    /** If the <code>Timer</code> is running,
        <code>nextTimer</code> is the next timer in the Queue. **/
    GenericTimer nextTimer;

    /** Indicates whether the timer is active and in the TimerQueue. **/
    boolean running;

    boolean notify;
	


    //
    // Constructors
    //

    /**
     * Constructs a <code>GenericTimer</code>. After the <code>GenericTimer</code> is constructed
     * the programmer must call <code>start</code> to get the <code>GenericTimer</code>
     * to start.
     *
     * @see #start
     */
    public GenericTimer(int delay, ActionListener listener) {
        super();
        this.delay = delay;
        this.actionListener = listener;
    }

    /**
     * All timers share one queue, so start and stop are relative to that one instance.
     */
    TimerQueue timerQueue() {
        return TimerQueue.sharedInstance();
    }
	

    /**
     * Sets the <code>Timer</code>'s delay.
     * Note: this method does not cause the <code>GenericTimer</code> to be
     * restarted if the <code>GenericTimer</code> is currently running. If you
     * want to change the initial delay and this <code>GenericTimer</code>
     * is currently running you must stop() it, then set the delay,
     * then start it.
     *
     * @param   delay The new delay between messages in milliseconds
     */
    public void setDelay(int delay) {
		if (delay < 0) {
			throw new IllegalArgumentException(T.__("Invalid delay:") + " " + delay);
		}
        this.delay = delay;
    }

     /**
     * Returns the <code>Timer</code>'s delay.
     *
     * @return the <code>Timer</code>'s delay
     * @see GenericTimer#setDelay
     */
    public int getDelay() {
        return delay;
    }

    /**
     * Specifies whether the <code>Timer</code> will repeat or not.
     *
     * @param   flag    specify <code>false</code> to make the <code>Timer</code>
     * stop after sending its first action event
     */
    public void setRepeats(boolean flag) {
        repeats = flag;
    }

    /**
     * Returns <code>true</code> if the <code>Timer</code> will send an
     * action event
     * multiple times.
     *
     * @return <code>true</code> if the <code>Timer</code> will send an action
     * event to its listeners multiple times
     * @see #setRepeats
     */
    public boolean isRepeats() {
        return repeats;
    }


    /**
     * Returns true if the <code>Timer</code> is running.
     *
     * @return  <code>true</code> if the <code>Timer</code> is running in the
     * timer queue
     * @see #start
     */
    public boolean isRunning() {
        return timerQueue().containsTimer(this);
    }


    /**
     * Starts the <code>Timer</code>,
     * causing it to start sending action events
     * to its listeners.
     *
     * @see #stop
     */
    public void start() {
        notify = true;
        // Fires first at the current time plus the delay. Calling start again while running leaves
        // the outcome to TimerQueue.
        timerQueue().addTimer(this, System.currentTimeMillis() + getDelay());
    }

    /**
     * Stops the <code>Timer</code>,
     * causing it to stop sending action events
     * to its listeners.
     *
     * @see #start
     */
    public void stop() {
        // Clearing notify first makes sure an event already on its way is dropped in post and a
        // repeating timer is not queued again; repeats stays, so start() repeats as before.
        notify = false; // no more events are posted
        timerQueue().removeTimer(this);
    }

    /**
     * Sends an <code>ActionEvent</code> to the listener,
     * unless the timer has been stopped.
     */
    synchronized void post() {
        // The check is synchronized, so a stop that runs during post waits until the listener
        // returns.
        if (notify) {
	        actionListener.actionPerformed(new ActionEvent(this, 0, ""));
        }
    }
}
