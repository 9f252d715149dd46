/*
 * Runs every GenericTimer on one daemon thread. addTimer keeps the chain sorted by expiration time
 * and wakes the thread; run sleeps until the first timer is due, then postExpiredTimers takes each
 * due timer off the chain, posts it outside the lock, and queues a repeating one again with its
 * delay counted from after the post. A timer's running flag is its membership of the chain, and
 * all chain changes happen under this object's lock.
 */
package nn.pp.rc;

/**
 * The one queue of GenericTimers: a thread that posts each timer when it expires and queues a
 * repeating one again. The timers are chained by nextTimer, ordered by expiration time.
 */
public class TimerQueue implements Runnable {
	private static TimerQueue sharedInstance = null;
	private GenericTimer firstTimer;
	private boolean running;

	public static synchronized TimerQueue sharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new TimerQueue();
		return sharedInstance;
	}

	/** stops the queue's thread and drops all timers */
	public static synchronized void cleanUp() {
		if (sharedInstance != null) {
			sharedInstance.stop();
			sharedInstance = null;
		}
	}

	/**
	 * Only one thread per queue, started on the first addTimer.
	 */
	synchronized void start() {
		if (running)
			return;
		running = true;
		Thread t = new Thread(this, "TimerQueue");
		t.setDaemon(true);
		t.start();
	}

	synchronized void stop() {
		running = false;
		for (GenericTimer t = firstTimer; t != null; t = t.nextTimer)
			t.running = false;
		firstTimer = null;
		notifyAll();
	}

	/**
	 * A timer already queued is ignored. It goes after every timer with an equal or earlier time,
	 * so timers due together post in the order they were added.
	 */
	synchronized void addTimer(GenericTimer timer, long expirationTime) {
		if (timer.running)
			return;
		GenericTimer prev = null, next = firstTimer;
		while (next != null && next.expirationTime <= expirationTime) {
			prev = next;
			next = next.nextTimer;
		}
		timer.expirationTime = expirationTime;
		timer.nextTimer = next;
		timer.running = true;
		if (prev == null)
			firstTimer = timer;
		else
			prev.nextTimer = timer;
		start();
		// Wakes the thread so it measures its wait against the new first timer.
		notifyAll();
	}

	synchronized void removeTimer(GenericTimer timer) {
		if (!timer.running)
			return;
		GenericTimer prev = null, t = firstTimer;
		while (t != null && t != timer) {
			prev = t;
			t = t.nextTimer;
		}
		if (t == null)
			return;
		if (prev == null)
			firstTimer = timer.nextTimer;
		else
			prev.nextTimer = timer.nextTimer;
		timer.nextTimer = null;
		timer.running = false;
	}

	synchronized boolean containsTimer(GenericTimer timer) {
		return timer.running;
	}

	/** posts the expired timers */
	private void postExpiredTimers() {
		while (true) {
			GenericTimer timer;
			synchronized (this) {
				timer = firstTimer;
				if (timer == null || timer.expirationTime > System.currentTimeMillis())
					return;
				removeTimer(timer);
			}
			try {
				timer.post();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			synchronized (this) {
				if (timer.isRepeats() && timer.notify && running)
					addTimer(timer, System.currentTimeMillis() + timer.getDelay());
			}
		}
	}

	public void run() {
		while (true) {
			postExpiredTimers();
			synchronized (this) {
				if (!running)
					return;
				try {
					long wait;
					if (firstTimer == null)
						wait();
					else if ((wait = firstTimer.expirationTime - System.currentTimeMillis()) > 0)
						wait(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
