/*
 * Outcome callbacks, invoked while the executor holds _currentOperationLock or its own monitor.
 */
package com.fenlerel.asyncOperations;

public interface AsyncOperationListener
{
	void OperationFinished(AsyncOperation pOperation);
	void OperationFailed(AsyncOperation pOperation, Throwable t);
	void OperationCanceled(AsyncOperation pOperation);
}
