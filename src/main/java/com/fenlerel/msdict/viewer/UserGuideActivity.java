/*
 * Builds its screen in onCreate as a single WebView, titled from string resources, with no layout
 * file or saved state.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the user guide from assets/userguide/userguide.html.
 */
public class UserGuideActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.userguide_title);

		WebView view = new WebView(this);
		// android_asset URLs read from the app's packaged assets folder.
		view.loadUrl("file:///android_asset/userguide/userguide.html");
		setContentView(view);
	}
}
