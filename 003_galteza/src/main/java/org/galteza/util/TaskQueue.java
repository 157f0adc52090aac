package org.galteza.util;

/**
 * A priority queue of tasks ordered by nextExecutionTime.
 * This class is a priority queue implemented as a binary heap. 
 * The methods of this class do <i>not</i> synchronize on the
 * priority queue: If multiple threads will access a TaskQueue
 * concurrently, synchronization must be done externally.
 */
class TaskQueue {
    
    /**
     * Priority queue represented as a balanced binary heap: the two children
     * of heap[n] are heap[2*n] and heap[2*n+1].  The priority queue is
     * ordered by nextExecutionTime: The TimerTask with the lowest 
     * value of nextExecutionTime is in heap[1] (assuming the queue is
     * nonempty).  For each node n in the heap, and each descendant d 
     * of n, n.nextExecutionTime <= d.nextExecutionTime.
     */
    private TimerTask[] heap = new TimerTask[128];
    
    /**
     * The number of tasks in the priority queue.  (The tasks are stored in 
     * heap[1] up to heap[size]).
     */
    private int size = 0;
    
    /**
     * Add a new task to the priority queue.
     */
    void add(TimerTask task) {
	// Grow backing store if necessary
	if (++size == heap.length) {
	    // heap[0] is never used, so the array grows when size reaches its length: adding the 128th
	    // task grows it to 256 slots.
	    TimerTask[] newHeap = new TimerTask[2*heap.length];
	    System.arraycopy(heap, 0, newHeap, 0, size);
	    heap = newHeap;
	}
	
	heap[size] = task;
	siftUp(size);
    }
    
    /**
     * Return the "head task" of the priority queue.  (The head task is an
     * task with the lowest nextExecutionTime.)
     */
    TimerTask peek() {
	// Returns null when the queue is empty, as freed slots are always nulled.
	return heap[1];
    }
    
    /**
     * Remove the head task from the priority queue.
     */
    void removeMin() {
	// The caller must ensure the queue is non-empty.
	heap[1] = heap[size];
	heap[size--] = null;  // Drop extra reference to prevent memory leak
	siftDown(1);
    }
    
    /**
     * Sets the nextExecutionTime associated with the head task to the
     * specified value, and adjusts priority queue accordingly.
     */
    void rescheduleMin(long newTime) {
	heap[1].nextExecutionTime = newTime;
	// The head has no parent, so sifting down alone restores heap order whatever the new time.
	siftDown(1);
    }
    
    /**
     * Returns true if the priority queue contains no elements.
     */
    boolean isEmpty() {
	return size==0;
    }
    
    /**
     * Removes all elements from the priority queue.
     */
    void clear() {
	for (int i=1; i<=size; i++)
	    heap[i] = null;
	size = 0;
    }
    
    private void siftUp(int k) {
	while (k > 1) {
	    // j is the parent of k; stops at the root or once the parent is no later.
	    int j = k>>1;
	    if (heap[j].nextExecutionTime <= heap[k].nextExecutionTime)
		break;
	    TimerTask tmp = heap[j];  heap[j] = heap[k];  heap[k] = tmp;
	    k = j;
	}
    }
    
    private void siftDown(int k) {
	while (true) {
	    int j = k << 1;  // j is the child to swap with (initially left child)
	    if (j > size)
		break;
	    // Swapping with the smaller child keeps both subtrees in order.
	    if (j+1 <= size &&
		heap[j].nextExecutionTime > heap[j+1].nextExecutionTime)
		j++; // j indexes smallest kid
	    if (heap[k].nextExecutionTime <= heap[j].nextExecutionTime)
		break;
	    TimerTask tmp = heap[j];  heap[j] = heap[k];  heap[k] = tmp;
	    k = j;
	}
    }
}
