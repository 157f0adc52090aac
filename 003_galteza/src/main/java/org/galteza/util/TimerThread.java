package org.galteza.util;

class TimerThread extends Thread {
    boolean running = true;
    private TaskQueue queue;
    
    TimerThread(TaskQueue queue) {
	this.queue = queue;
    }

    public void run() {
	try {
	    runTasks();
	} finally {
	    // Stop and drop any queued tasks
	    synchronized(queue) {
	        // Done under the queue lock, matching the reads of running in runTasks.
	        running = false;
	        queue.clear(); // Eliminate obsolete references
	    }
	}
    }

    /**
     * The main timer loop.
     */
    private void runTasks() {
	while (true) {
	    try {
                TimerTask task;
		int timeToSleep;
		boolean taskFired;
		
		synchronized(queue) {
		    // Wait for queue to become non-empty
		    while (queue.isEmpty() && running)
			queue.wait();
		    // Reached only when running is false and no tasks remain.
		    if (queue.isEmpty())
		        break; // Queue is empty and will forever remain; die
		
		    // Queue non-empty; look at first evt and do the right thing
		    long currentTime, executionTime;
		    task = queue.peek();
		    synchronized(task.lock) {
                        if(task.state == 3) { // cancelled
                            queue.removeMin();
                            continue;
                        }
                        
                        mainlock:{
                            currentTime = System.currentTimeMillis();
                            executionTime = task.nextExecutionTime;
                            if (taskFired = (executionTime <= currentTime)) {
                                if (task.period == 0) { // Non-repeating, remove
                                    queue.removeMin();
                                    task.state = 2; // executed
                                } else { // Repeating task, reschedule
                                    // A negative period counts from now: period -500 at time 1000
                                    // gives 1500. A positive period counts from the scheduled
                                    // time: 1000 plus 500 gives 1500 even if run at 1200.
                                    queue.rescheduleMin(
                                        task.period<0 ? currentTime   - task.period
                                                      : executionTime + task.period);
                                }
                            }
                        }
                    }
                    // Waits only until the head task is due; a notify on the queue wakes it
                    // earlier to re-check.
                    if (!taskFired) // Task hasn't yet fired; wait
                        queue.wait(executionTime - currentTime);
		}
		// Runs outside all locks, so a slow task does not hold up queue changes from other
		// threads.
		if(taskFired)  // Task fired; run it, holding no locks
		    task.run();
	    } catch(InterruptedException e) {
	    }
	}
    }
}
