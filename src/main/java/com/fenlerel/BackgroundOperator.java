/*
 * Runs operations one at a time on a single named background thread and delivers their results on
 * that thread. execute starts the thread through activate when needed and queues an
 * OperationExecutor. deactivate queues a DeactivateOperation behind the work already posted, and
 * it quits the looper only if no activate ran in between. abortCurrentActivity raises an activity
 * counter, so earlier executors skip their operation or drop their done call, and it asks the
 * running operation to abort. The counters and the current operation are guarded by the operator's
 * monitor.
 */
package com.fenlerel;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class BackgroundOperator {
	public interface BackgroundOperation {
		void cancel();
		void resetCancel();
		void abort();
		Object run();
		void done(Object result);
	}
	
	public static abstract class ErroringBackgroundOperation implements BackgroundOperation {

		public interface Result {}
		
		public static class Success implements Result {
			Object data;
			
			public Success(Object data) {
				super();
				this.data = data;
			}
			
			public Object get() {
				return data;
			}
		}
		
		public static class Error implements Result {
			String message;
			
			public Error(String message) {
				super();
				this.message = message;
			}
			
			public String getMesage() {
				return message;
			}
		}
		
		/**
		 * Aborting only sets the cancel flag, which OperationExecutor clears with resetCancel
		 * before and after each run.
		 */
		public void abort() {
			cancel();
		}
		
		@Override
		public abstract Result run();

		protected abstract void onDone(Object data);
		protected abstract void onError(String message);

		@Override
		public final void done(Object result) {
			// A result of neither type, such as null, calls neither callback. When run throws,
			// OperationExecutor passes an Error.
			if (result instanceof Success)
				onDone(((Success)result).get());
			else if (result instanceof Error)
				onError(((Error)result).getMesage());
		};
		
	}
	
	protected class DeactivateOperation implements Runnable {
		private int activationState;
		
		public DeactivateOperation(int activationState) {
			this.activationState = activationState;
		}
		
		@Override
		public void run() {
			synchronized (BackgroundOperator.this) {
				// quit only if the operator was not activated again after this was posted
				if (activationState != currentActivationState)
					return;
				// Quitting ends the thread, and clearing background makes the next activate create
				// a new one.
				background.getLooper().quit();
				background = null;
			}
		}
	}
	
	protected class OperationExecutor implements Runnable {
		private static final String TAG = "OperationExecutor";
		private BackgroundOperation operation;
		private int activityId;
		private boolean _checkActivity;
		
		public OperationExecutor(BackgroundOperation operation, boolean checkActivity) {
			this.operation = operation;
			// Records the activity counter at queue time, so a later abortCurrentActivity makes
			// this executor stale.
			this.activityId = currentActivityId;
			_checkActivity = checkActivity; 
		}
		
		@Override
		public void run() {
			synchronized (BackgroundOperator.this) {
				if (_checkActivity && activityId != currentActivityId)
					return;
				currentOperation = operation;
				operation.resetCancel();
			}
			Object result = null;
			try {
				// Runs outside the lock so that abortCurrentActivity can reach the operation while
				// it works.
				result = operation.run();
			} catch (Exception e) {
				Log.e(TAG, "Error in run:", e);
				// Other operations get a null result after an exception.
				if (operation instanceof ErroringBackgroundOperation)
					result = new ErroringBackgroundOperation.Error(e.toString());
			}
			synchronized (BackgroundOperator.this) {
				operation.resetCancel();
				currentOperation = null;
				// done runs on the background thread while the operator's lock is held.
				if (!_checkActivity || activityId == currentActivityId)
					operation.done(result);
			}
		}
	}

	private int currentActivityId = 0;
	private Handler background;
	private String name;
	private BackgroundOperation currentOperation;
	private int currentActivationState = 0;
	
	public BackgroundOperator(String name) {
		this.name = name;
	}
	
	public synchronized void abortCurrentActivity() {
		currentActivityId++;
		if (currentOperation != null)
			currentOperation.abort();
	}
	
	public synchronized void activate() {
		// On a running thread, activate raises the activation state instead, which voids any
		// deactivation already queued, so every execute cancels pending deactivations.
		if (background == null) {
			HandlerThread thread=new HandlerThread(name);
		  	thread.start();
		  	background = new Handler(thread.getLooper());
		} else currentActivationState++;
	}
	
	public synchronized void deactivate() {
		if (background != null)
			background.post(new DeactivateOperation(currentActivationState));
	}
	
	public synchronized void execute(BackgroundOperation operation) {
		activate();
		background.post(new OperationExecutor(operation, true));
	}
	
	public synchronized void execute(BackgroundOperation operation, boolean checkActivity) {
		activate();
		background.post(new OperationExecutor(operation, checkActivity));
	}
}
