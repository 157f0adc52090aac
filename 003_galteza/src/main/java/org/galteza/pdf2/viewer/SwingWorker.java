package org.galteza.pdf2.viewer;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event thread.
 */
public abstract class SwingWorker {

    private Object value;
    private Thread thread;

    /** The work, run off the event thread; its result is returned by {@link #get}. */
    public abstract Object construct();

    /** Called on the event thread once construct() has returned. */
    public void finished() {
    }

    /** Wait for the work to end and return its result. */
    public Object get() {
        Thread t = thread;
        try {
            if (t != null) t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return value;
    }

    /** Start the work. */
    public void start() {
        thread = new Thread(new Runnable() {
            public void run() {
                value = construct();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
