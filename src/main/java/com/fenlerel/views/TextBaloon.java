/*
 * Shows one reused Toast as a text popup near a point on screen, raised by a density-scaled
 * offset. SetText records whether the text changed, and the next ShowAt cancels the old toast
 * first in that case.
 */
package com.fenlerel.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class TextBaloon {
	CharSequence _oldText;
	private int OFFSET_ABOVE = 60;
	boolean _needReset = false;
	

	Toast _myToast = null;

	/** Class for Popup Toast String at some specified point */

	public TextBaloon(Context context) {

		DisplayMetrics dm = new DisplayMetrics();
		Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		d.getMetrics(dm);

		// Converts the offset to pixels; for example, 60 at a scaled density of 2.0 gives 120.
		// setAboveOffset later replaces it without scaling.
		OFFSET_ABOVE *= dm.scaledDensity;

		_myToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
	}

	public void SetText(CharSequence text) {
		_myToast.setText(text);
		_needReset = ! text.toString().equals(_oldText);
		_oldText = text.toString();
	}

	public void ShowAt(View v, int x, int y) {
		
		if(_needReset)
		{
			_myToast.cancel();
			_needReset  = false;
		}
			
		// Centres the toast on x; for example, x=300, width 200 and margin 0 give 200.
		int nOffsetX = (int) (x - _myToast.getView().getWidth() / 2 - _myToast
				.getHorizontalMargin());
		_myToast.setGravity(Gravity.TOP | Gravity.LEFT, nOffsetX, y
				- OFFSET_ABOVE);
		_myToast.show();
	}

	public void dismiss() {
		_needReset = false;
		_myToast.cancel();
	}

	public void setAboveOffset(int newOffset) {
		OFFSET_ABOVE = newOffset;
	}
}
