package org.galteza.util;

/**
 * Runs {@link TimerTask}s from its {@link TaskQueue} on one daemon {@link TimerThread},
 * which its {@link TimerFinalizer} stops once the Timer is no longer used.
 */
public class Timer {
    private final TaskQueue queue = new TaskQueue();
    private final TimerThread thread = new TimerThread(queue);
    private final TimerFinalizer finalizer = new TimerFinalizer(this);

    public Timer() {
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Give code in this package access to the queue and the thread.
     */
    static TaskQueue getQueue(Timer t) {
        return t.queue;
    }
    static TimerThread getThread(Timer t) {
        return t.thread;
    }
}
