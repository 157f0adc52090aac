package org.galteza.util;

/**
 * Object whose finalize() method causes a timer to be cancelled.
 * This class is instantiated for the sole purpose of running it's finalize()
 * method, when the owner Timer is about to be gc-ed.  This allows
 * the Timer and it's task queue and timer thread to be gc-ed
 * <i>even</i> if there are outstanding (non-cancelled) tasks on the Timer.
 * It can't work by catching a finalize() call in the timer because even if
 * an "empty" TimerThread is waiting patiently, it isn't going to notice the
 * next time it wakes up.  The only way to ensure all threads that were started
 * uniquely for the Timer are gone eventually is to have a second object whose
 * sole reference is from the Timer, and which *does* have a finalize()
 * method, and to force it's finalize() method to terminate the Timer's thread.
 */
class TimerFinalizer {
    private final Timer timer;
    TimerFinalizer(Timer timer) {
	this.timer = timer;
    }
    protected void finalize() throws Throwable {
	// Locking the queue matches how TimerThread reads running. notify wakes a thread blocked in
	// queue.wait so it sees the flag, and the thread exits once it finds the queue empty.
	synchronized(Timer.getQueue(timer)) {
	    Timer.getThread(timer).running = false;
	    Timer.getQueue(timer).notify();
	}
    }
}
