package nn.pp.rc;

/**
 * Counting semaphore: get blocks while no permit is left, post returns one.
 */
public class Semaphore {
	private int count;

	public Semaphore(int count) {
		this.count = count;
	}

	public synchronized void get() {
		// A loop, not an if: a woken thread checks again, since another may have taken the permit
		// first.
		while (count <= 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		count--;
	}

	public synchronized void post() {
		count++;
		notify();
	}
}
