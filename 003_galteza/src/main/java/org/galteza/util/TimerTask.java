package org.galteza.util;

public abstract class TimerTask implements Runnable {

	protected TimerTask() { }

	/**
	 * The action to be performed by this timer task.
	 */
	public abstract void run();

	/**
	 * Cancels this timer task, so it will not be run again.
	 * @return true if this task was scheduled when this method was called,
	 *  false otherwise.
	 */
  	public boolean cancel() {
		synchronized (lock) {
			// Returns true only from SCHEDULED, but the state always becomes CANCELLED, even after
			// execution.
			boolean ret = state == SCHEDULED;
			state = CANCELLED;
			return ret;
		}
	}   
	
	/**
	 * Returns the scheduled execution time of this task, derived from the
	 * next execution time and the period.
	 */
	public long scheduledExecutionTime() {
		synchronized (lock) {
			// Either sign of period gives next time minus its size: next 5000 with period 1000 or
			// -1000 both give 4000.
			return (period < 0 ? nextExecutionTime + period : nextExecutionTime - period);
		}
	}
		
	final Object lock = new Object();
	int state = VIRGIN;
	static final int VIRGIN = 0;
	static final int SCHEDULED = 1; 	 	 
	static final int EXECUTED = 2;
	static final int CANCELLED = 3;
	long nextExecutionTime;
	long period = 0;

}
