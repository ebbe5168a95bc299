/*
 * Turns D-pad keys in an article view into word-by-word selection. Left and right step to the
 * neighbouring word or link, up and down jump to a word on the adjacent line, and center opens the
 * selected link or looks up the selected word. onKeyDown stores the view in _view only for the
 * length of one call, and every selection helper reads the document view through it. Each helper
 * moves the document cursor one character at a time and asks DoSelectWordAt whether a link or word
 * lies there.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.asnView.MSVDocumentNode;

public class ArticleViewWordSelectionHandler extends ArticleViewScrollKeyHandler {
	ArticleView _view;

	/**
	 * Selects the link at Offset, or else the word there, and returns false if neither exists. The
	 * first SetCursorPos places the cursor at the item start and the second, with true, extends
	 * the selection to its end. Afterwards selectionStart and selectionLength equal the item's
	 * nContentOffset and nContentLength.
	 */
	boolean DoSelectWordAt(int Offset) {
		MSVDocView dv = _view.getDocView();
		MSVDocView.TLink link = dv.GetLinkByDocOffset(Offset);
		if (link == null) {
			link = dv.GetWordByDocOffset(Offset);
			if (link == null)
				return false;
		}
		dv.SetCursorPos(link.nContentOffset, false);
		dv.SetCursorPos(link.nContentOffset + link.nContentLength, true);
		return true;
	}

	/**
	 * Starts at the first visible character and steps right one character at a time, testing each
	 * new position, until a word or link is selected. Returns false once the cursor can move no
	 * further.
	 */
	boolean SelectFirstWord() {
		MSVDocView dv = _view.getDocView();
		dv.SetCursorPos(dv.FirstVisibleCharOffset(), false);
		while (true) {
			if (!dv.MoveCursorRight(1, false))
				return false;
			if (DoSelectWordAt(dv.cursorPos()))
				return true;
		}
	}

	/**
	 * Same as SelectFirstWord, but starts at the last visible character and steps left.
	 */
	boolean SelectLastWord() {
		MSVDocView dv = _view.getDocView();
		dv.SetCursorPos(dv.LastVisibleCharOffset(), false);
		while (true) {
			if (!dv.MoveCursorLeft(1, false))
				return false;
			if (DoSelectWordAt(dv.cursorPos()))
				return true;
		}
	}

	boolean SelectWordAtLeft() {
		MSVDocView dv = _view.getDocView();
		boolean Result;
		final int selStart = dv.selectionStart();
		if (dv.selectionLength() == 0)
			return SelectLastWord();
		// Stepping left from the selection start lands before the current word, so the first hit
		// is the preceding word or link.
		dv.SetCursorPos(dv.selectionStart(), false);
		while (true) {
			Result = dv.MoveCursorLeft(1, false);
			if (!Result)
				break;
			Result = DoSelectWordAt(dv.cursorPos());
			if (Result)
				break;
		}
		if (!Result) // nothing new selected
			DoSelectWordAt(selStart); // restore previous selection
		return Result;
	}

	boolean SelectWordAtNextLine() {
		MSVDocView dv = _view.getDocView();
		if (dv.selectionLength() == 0)
			return SelectFirstWord();
		
		final int selStart = dv.selectionStart();

		dv.SetCursorPos(selStart, false);
		boolean result = dv.MoveCursorDown(1, false);
		if (result) {
			while (true) {
				result = DoSelectWordAt(dv.cursorPos());
				// Moving down can land inside the word already selected, so a hit counts only if
				// its start differs from selStart. Otherwise the scan continues right along the
				// line.
				if (result && dv.selectionStart() != selStart)
					break;
				result = dv.MoveCursorRight(1, false);
				if (!result)
					break;
			}
		}
		if (!result) // nothing new selected
			DoSelectWordAt(selStart); // restore previous selection
		return result;
	}

	boolean SelectWordAtPrevLine() {
		MSVDocView dv = _view.getDocView();
		boolean Result;
		if (dv.selectionLength() == 0)
			return SelectLastWord();
		
		final int selStart = dv.selectionStart();

		dv.SetCursorPos(selStart, false);
		dv.MoveCursorUp(1, false);
		// only staying at the very start of the document counts as a failed move
		Result = !(selStart == 0 && dv.selectionStart() == 0);
		if (Result) {
			while (true) {
				Result = DoSelectWordAt(dv.cursorPos());
				if (Result && dv.selectionStart() != selStart)
					break;
				Result = dv.MoveCursorLeft(1, false);
				if (!Result)
					break;
			}
		}
		if (!Result) // nothing new selected
			DoSelectWordAt(selStart); // restore previous selection
		return Result;
	}

	boolean SelectWordAtRight() {
		MSVDocView dv = _view.getDocView();
		boolean Result;
		final int selStart = dv.selectionStart();
		if (dv.selectionLength() == 0)
			return SelectFirstWord();
		// Starts from the end of the current selection so the first hit lies beyond the selected
		// word.
		dv.SetCursorPos(dv.selectionStart() + dv.selectionLength(), false);
		while (true) {
			Result = dv.MoveCursorRight(1, false);
			if (!Result)
				break;
			if (DoSelectWordAt(dv.cursorPos()))
				break;
		}
		if (!Result) // nothing new selected
			DoSelectWordAt(selStart); // restore previous selection
		return Result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view) {
		boolean Result = false;
		// The helpers below depend on _view, which is cleared again before returning.
		_view = view;
		MSVDocView dv = _view.getDocView();
		// Other keys, and center with an empty selection, leave Result false, so the event is not
		// consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			Result = SelectWordAtLeft();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			Result = SelectWordAtRight();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			Result = SelectWordAtNextLine();
			// When no word on the next or previous line can be selected, down and up fall back to
			// the inherited moveDown and moveUp with the key's repeat count.
			if (!Result)
				Result = moveDown(event.getRepeatCount(), dv);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			Result = SelectWordAtPrevLine();
			if (!Result)
				Result = moveUp(event.getRepeatCount(), dv);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (dv.selectionLength() > 0) {
				MSVDocView.TLink link = dv.GetLinkByDocOffset(dv.selectionStart());
				// The link is opened only when the selection covers exactly that link and it has
				// an href; any other selection goes to word lookup.
				if (link != null && link.nContentOffset == dv.selectionStart()
						&& link.nContentLength == dv.selectionLength()
						&& link.szHref != null) {
					view.openLink(link.szHref);
					Result = true;
				} else {
					String szText = dv.ExtractText(dv.selectionStart(), dv
							.selectionLength(), false);
					IntRef posOut = new IntRef();
					// The lookup also passes the language attribute inherited by the document node
					// at the selection start.
					String szSpeller = dv.GetDocNodeByOffset(dv
							.selectionStart(), posOut).InheritedAttribute(MSVDocumentNode.EAttrLanguage);
					view.openWord(szText, szSpeller);
					Result = true;
				}
			}
		}
		_view = null;
		return Result;
	}

}
