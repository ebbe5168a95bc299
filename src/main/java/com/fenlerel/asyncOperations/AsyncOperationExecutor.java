/*
 * Runs queued AsyncOperations one at a time, in queue order, on its own thread and reports each
 * outcome to the listener queued with it. Queue access, start and stop synchronize on the
 * executor, while the running operation and its listener are guarded by _currentOperationLock.
 * doRun takes that lock only after leaving the executor monitor. A cancel or forget request for a
 * running operation only calls its cancel(), so the outcome reported depends on how run ends;
 * forgetting also clears the listener, so nothing is reported.
 */
package com.fenlerel.asyncOperations;

import com.fenlerel.debug.DebugUtils;

import java.util.Vector;

public class AsyncOperationExecutor extends Thread
{
	public AsyncOperationExecutor()
	{
		_operations = new Vector();
		_runExecutor = false;
		_executorRunning = false;
		_currentOperationLock = new Object();
		_currentExecutingOperation = null;
		_currentOperationListener = null;
	}
	
	/**
	 * A running operation just gets cancel(). A queued one is removed and its listener told
	 * OperationCanceled right away on the caller's thread, and only the first queued match is
	 * removed.
	 */
	public synchronized void CancelOperation(AsyncOperation pOperation)
	{
		synchronized (_currentOperationLock)
		{
			if (_currentExecutingOperation == pOperation)
			{
				_currentExecutingOperation.cancel();
				return;
			}
		}
		
		int i = 0;
		while (i < _operations.size())
		{
			AsyncOperationDesc desc = (AsyncOperationDesc)_operations.elementAt(i);
			if (desc._operation == pOperation)
			{
				_operations.removeElementAt(i);
				if (desc._listener != null)
					desc._listener.OperationCanceled(pOperation);
				break;
			}
			i++;
		}
	}
	
	/**
	 * Removes queued operations of the class without notifying their listeners, and cancels a
	 * running one after clearing its listener.
	 */
	public synchronized void ForgetAllOf(Class oClass)
	{
		synchronized (_currentOperationLock)
		{
			if (oClass.isInstance(_currentExecutingOperation))
			{
				_currentOperationListener = null;
				_currentExecutingOperation.cancel();
			}
		}

		int i = 0;
		while (i < _operations.size())
		{
			if (oClass.isInstance(((AsyncOperationDesc)_operations.elementAt(i))._operation))
			{
				_operations.removeElementAt(i);
			}
			else
				i++;
		}
	}

	/**
	 * Like CancelOperation, but no listener is called.
	 */
	public synchronized void ForgetOperation(AsyncOperation pOperation)
	{
    if (pOperation == null)
      return;
    
		synchronized (_currentOperationLock)
		{
			if (_currentExecutingOperation == pOperation)
			{
				_currentOperationListener = null;
				_currentExecutingOperation.cancel();
        return;
			}
		}
    
		int i = 0;
		while (i < _operations.size())
		{
      if (((AsyncOperationDesc)_operations.elementAt(i))._operation == pOperation)
      {
				_operations.removeElementAt(i);
        return;
      }
      else
        i++;
		}
	}
	
	public synchronized void QueueOperation(AsyncOperation pOperation, 
																					AsyncOperationListener pListener)
	{
		AsyncOperationDesc desc = new AsyncOperationDesc();
		desc._operation = pOperation;
		desc._listener = pListener;
		_operations.addElement(desc);
		notify();
	}
	
	/**
	 * Thread.start may run only once, so the executor cannot be restarted after it stops.
	 */
	public synchronized void StartExecutor()
	{
		DebugUtils.Assert(!_executorRunning);
		_runExecutor = true;
		_executorRunning = true;
		start();
	}
	
	/**
	 * doRun returns only when the queue is empty, so operations already queued still run before
	 * the thread ends.
	 */
	public synchronized void StopExecutor()
	{
		_runExecutor = false;
		notifyAll();
	}
	
	public synchronized void WaitForStop()
	{
		while (_executorRunning == true)
		{
			try
			{
				wait();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Any Throwable from doRun is swallowed so that _executorRunning is always cleared and
	 * WaitForStop is woken.
	 */
	public void run()
	{
		try
		{
			doRun();
		}
		catch (Throwable t)
		{
		}
		
		synchronized (this)
		{
			_executorRunning = false;
			notify();
		}
	}
	
	public void doRun()
	{
		while (true)
		{
			AsyncOperation pOperation = null;

			synchronized (this)
			{
				// wait for a queued operation, or leave once stopped and the queue is empty
				while (true)
				{
					if (_operations.size() == 0)
					{
						if (_runExecutor)
						{
							try
							{
								// Interrupts are ignored; the loop re-checks the queue and the
								// stop flag.
								wait();
							}
							catch (Exception e)
							{
							}
						}
						else
							return;
					}
					else
						break;
				}
				
				AsyncOperationDesc desc = (AsyncOperationDesc)_operations.elementAt(0);
				pOperation = desc._operation;
				_currentOperationListener = desc._listener;
				_currentExecutingOperation = pOperation;
				// The operation becomes current before the monitor is released, so a later
				// CancelOperation reaches cancel() instead of searching the queue.
				_operations.removeElementAt(0);
			}

			try
			{
				pOperation.run();
				// The listener is read again at completion, so a ForgetOperation issued during run
				// suppresses the callback. It is cleared before the call, so an exception thrown by
				// OperationFinished does not also reach OperationFailed.
				synchronized (_currentOperationLock)
				{
					_currentExecutingOperation = null;
					AsyncOperationListener listener = _currentOperationListener;
					_currentOperationListener = null;
					if (listener != null)
						listener.OperationFinished(pOperation);
				}
			}
			catch (AsyncOperationCanceledException e)
			{
				synchronized (_currentOperationLock)
				{
					_currentExecutingOperation = null;
					if (_currentOperationListener != null)
						_currentOperationListener.OperationCanceled(pOperation);
					_currentOperationListener = null;
				}
			}
			catch (Throwable t)
			{
				synchronized (_currentOperationLock)
				{
					_currentExecutingOperation = null;
					if (_currentOperationListener != null)
						_currentOperationListener.OperationFailed(pOperation, t);
					_currentOperationListener = null;
				}
			}

			pOperation = null;
		}
	}
	
	protected Vector _operations;
	protected boolean _runExecutor;
	protected boolean _executorRunning;
	AsyncOperation _currentExecutingOperation;
	AsyncOperationListener _currentOperationListener;
	Object _currentOperationLock;
	
	protected static class AsyncOperationDesc
	{
		AsyncOperation _operation;
		AsyncOperationListener _listener;
	}
}
