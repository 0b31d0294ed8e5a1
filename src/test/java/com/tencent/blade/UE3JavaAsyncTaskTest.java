/*
 * Checks that TickAsyncTasks runs a task's GameThreadCallback only after FinishedTask was called
 * on it, and does not run it again on later ticks.
 */
package com.tencent.blade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game thread runs each finished task's callback once */
public class UE3JavaAsyncTaskTest
{
	@Test
	public void FinishedTaskRunsOnceUnfinishedWaits()
	{
		// One counter per task, held in an array so the anonymous callbacks can increment it
		// through a final local.
		final int[] nRuns = new int[2];
		UE3JavaAsyncTask finished = new UE3JavaAsyncTask();
		finished.GameThreadCallback = new UE3JavaAsyncTask.CallbackInterface() { public void Execute() { nRuns[0]++; } };
		UE3JavaAsyncTask waiting = new UE3JavaAsyncTask();
		waiting.GameThreadCallback = new UE3JavaAsyncTask.CallbackInterface() { public void Execute() { nRuns[1]++; } };

		finished.FinishedTask();
		UE3JavaAsyncTask.TickAsyncTasks();
		// The second tick shows a finished task is not run twice.
		UE3JavaAsyncTask.TickAsyncTasks();
		assertEquals(1, nRuns[0]);
		assertEquals(0, nRuns[1]);

		waiting.FinishedTask();
		UE3JavaAsyncTask.TickAsyncTasks();
		assertEquals(1, nRuns[1]);
	}
}
