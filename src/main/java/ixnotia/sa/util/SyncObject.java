package ixnotia.sa.util;

/**
 * Lets threads wait for the progress of a worker thread: the worker calls notifyChange
 * after each step and setDone at the end; waiters call waitForNotify.
 */
public class SyncObject {

	private boolean done = false;
	private boolean error = false;

	public synchronized boolean isDone() {
		return done;
	}

	public synchronized void setDone(boolean d) {
		done = d;
		notifyAll();
	}

	public synchronized void setError(boolean e) {
		error = e;
	}

	public synchronized void notifyChange() {
		notifyAll();
	}

	/**
	 * Waits for the next change, at most t milliseconds; returns at once when done.
	 */
	public synchronized void waitForNotify(long t) {
		if (done || t <= 0)
			return;
		try {
			wait(t);
		} catch (InterruptedException e) {
			Log.error_log.println("SyncObject::waitForNotify is interrupted.");
		}
	}
}
