/*
 * Key handler that moves the ArticleView's document with the D-pad: up and down step through
 * MSVDocView moves, left and right scroll horizontally, and center opens a selected link.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.asnView.MSVDocView;

public class ArticleViewScrollKeyHandler implements IArticleViewKeyHandler
{
	/**
	 * Pixels per horizontal step; a repeat count of 2 scrolls 60 pixels.
	 */
	protected final int HOR_SCROLL_STEP = 20;

	protected boolean moveDown(int keyRepeat, MSVDocView dv)
	{
		boolean res = false;
		// Moves once plus once per key repeat, so repeat 2 tries three moves. It stops early when
		// the document cannot move and returns true if any move happened.
		for (;;)
		{
			if (dv.MoveDown(true, false))
				res = true;
			else
				break;
			if (keyRepeat-- <= 0)
				break;
		}
		return res;
	}

	protected boolean moveLeft(int keyRepeat, MSVDocView dv)
	{
		// Left passes a positive amount and right a negative one. Either counts as handled only
		// when ScrollHor reports a nonzero shift.
		return dv.ScrollHor(HOR_SCROLL_STEP * (keyRepeat + 1)) != 0;
	}

	protected boolean moveRight(int keyRepeat, MSVDocView dv)
	{
		return dv.ScrollHor(-HOR_SCROLL_STEP * (keyRepeat + 1)) != 0;
	}

	protected boolean moveUp(int keyRepeat, MSVDocView dv)
	{
		boolean res = false;
		for (;;)
		{
			if (dv.MoveUp(true, false))
				res = true;
			else
				break;
			if (keyRepeat-- <= 0)
				break;
		}
		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event, ArticleView av)
	{
		boolean res = false;
		MSVDocView dv = av.getDocView();
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_DOWN:
				res = moveDown(event.getRepeatCount(), dv);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				res = moveUp(event.getRepeatCount(), dv);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (dv.selectionLength() > 0)
				{
					int selStart = dv.selectionStart();
					MSVDocView.TLink link = dv.GetLinkByDocOffset(selStart);
					if (link != null && link.szHref != null)
					{
						av.openLink(link.szHref);
					}
				}
				// Center always counts as handled, even with no selection or link.
				res = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				res = moveRight(event.getRepeatCount(), dv);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				res = moveLeft(event.getRepeatCount(), dv);
				break;
			default:
				break;
		}
		return res;
	}
}
