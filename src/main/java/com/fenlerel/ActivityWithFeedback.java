/*
 * Lets an activity hand a result object back to the activity that started it. The parent starts
 * the child through startActivityWithFeedback, which marks the intent. When a marked child leaves
 * by goBack, or by the back key followed by onPause, it stores messageForParent in a static slot
 * that every instance shares. The next onResume of any ActivityWithFeedback passes that object to
 * onMessageFromChild and clears it.
 */
package com.fenlerel;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

public abstract class ActivityWithFeedback extends Activity {
	private static Object messageFromChild;
	private static final String parentIsActivityWithFeedbackKey = "com.fenlerel.ActivityWithFeedback$parentIsActivityWithFeedback";
	
	private boolean askForMessage;
	
	private static void markParentIsFromSameClass(Intent intent) {
		intent.putExtra(parentIsActivityWithFeedbackKey, true);
	}
	
	protected void goBack() {
		Intent intent = getIntent();
        if (intent.hasExtra(parentIsActivityWithFeedbackKey))
        	messageFromChild = messageForParent();
        finish();
	}

	protected abstract Object messageForParent();
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        Intent intent = getIntent();
	        if (intent.hasExtra(parentIsActivityWithFeedbackKey))
	        	askForMessage = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected abstract void onMessageFromChild(Object message);
	
	@Override
	protected void onPause() {
        if (askForMessage)
        	messageFromChild = messageForParent();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (messageFromChild != null) {
			onMessageFromChild(messageFromChild);
			messageFromChild = null;
		}
		// Cleared here so that a back press which did not lead to a pause is not acted on later.
		askForMessage = false;
		super.onResume();
	}
	
	protected void startActivityWithFeedback(Intent intent) {
		markParentIsFromSameClass(intent);
		startActivity(intent);
	}
}
