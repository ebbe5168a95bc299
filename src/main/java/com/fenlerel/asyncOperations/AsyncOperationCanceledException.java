/*
 * Thrown from an operation's run so the executor reports OperationCanceled instead of
 * OperationFailed.
 */
package com.fenlerel.asyncOperations;

public class AsyncOperationCanceledException extends Exception
{

}
