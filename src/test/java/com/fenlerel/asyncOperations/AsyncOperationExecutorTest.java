/*
 * Starts an executor, waits until its worker thread sits idle, then stops it, waits for the stop
 * and joins the thread.
 */
package com.fenlerel.asyncOperations;

import org.junit.Test;

public class AsyncOperationExecutorTest {
	@Test(timeout = 5000)
	public void stopEndsIdleWorker() throws Exception {
		AsyncOperationExecutor executor = new AsyncOperationExecutor();
		// A daemon worker cannot keep the JVM running if stopping fails.
		executor.setDaemon(true);
		executor.StartExecutor();
		// the worker waits on its empty queue
		while (executor.getState() != Thread.State.WAITING)
			Thread.sleep(5);
		executor.StopExecutor();
		executor.WaitForStop();
		executor.join();
	}
}
