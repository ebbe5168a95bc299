/*
 * Work unit that AsyncOperationExecutor runs on its thread; cancel may arrive while run executes.
 */
package com.fenlerel.asyncOperations;

public interface AsyncOperation
{
	void run() throws Exception;
	void cancel();
}
