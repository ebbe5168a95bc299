package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/**
 * Implemented by handlers that process key presses for an ArticleView.
 */
public interface IArticleViewKeyHandler {
	/**
	 * Key down event handler
	 * @param keyCode - key code
	 * @param event - event; can be used in some handlers
	 * @param view - article view; can be used in some handlers
	 * @return true - if consuming the event
	 */
	boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view);
}
