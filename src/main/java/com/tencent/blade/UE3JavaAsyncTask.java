package com.tencent.blade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks work finished on other threads and runs its callback on the game thread
 * to give access to GameThread vars
 */
public class UE3JavaAsyncTask {
    
	/** List of all currently running async task */
    private static List<UE3JavaAsyncTask> RunningTasks = new ArrayList<UE3JavaAsyncTask>();

    /** Tracks if the task has finished yet or not */
    private AtomicInteger IsReadyForGameThread = new AtomicInteger(0);

    /** This section of code should be run on the game thread */
    CallbackInterface GameThreadCallback;
    
    public interface CallbackInterface {
    	void Execute();
    }
    
    UE3JavaAsyncTask() {
        synchronized(UE3JavaAsyncTask.class){
        	// Registered under the class lock, the same lock TickAsyncTasks holds, so adding never
        	// overlaps iteration.
        	RunningTasks.add(this);
        }
    }
    
    /** Called by executing threads to signal completion */
    public void FinishedTask() {
    	// Any number of calls counts as finished, since the check is only > 0.
    	IsReadyForGameThread.incrementAndGet();
    }
    
    /**
     * Runs the callback once the task has finished
     * @return true if the task has completed and can be removed
     */
    private boolean CheckForCompletion() {
    	if (IsReadyForGameThread.get() > 0) {
    		// A null callback still lets the task finish and be removed.
    		if (GameThreadCallback != null) {
    			GameThreadCallback.Execute();
    		}
    		return true;
    	}
    	return false;
    }

    /** Runs the callbacks of finished tasks and removes them from the running list */
    public static void TickAsyncTasks() {
    	synchronized(UE3JavaAsyncTask.class){
	        List<UE3JavaAsyncTask> removeTasks = new ArrayList<UE3JavaAsyncTask>();
	        
	        // Finished tasks are collected and removed after the loop, because removing during a
	        // for-each would throw ConcurrentModificationException. Removal also makes each
	        // callback run only once.
	        for (UE3JavaAsyncTask Task : RunningTasks) {
	        	if (Task.CheckForCompletion()) {
	        		removeTasks.add(Task);
	        	}
	        }
	        RunningTasks.removeAll(removeTasks);
    	}
    }
}
