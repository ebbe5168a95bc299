/*
 * Android view that shows an MSVDocView document and draws it through a GraphicContext. The view's
 * scroll position is kept in step with the document's top-left, scaled by _scaleFactor. Key
 * presses go to a swappable key handler. Touches go through a GestureDetector whose listener
 * selects a link or word on press and reports it to an OnLinkListener on tap. A position requested
 * before layout waits in savedCharPos until onLayout or relayout. Zoom buttons change _scaleFactor
 * and resize the document view to the view's unscaled size.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVRect;

public class ArticleView extends View
{
	/**
	 * Set on the graphic context through setImageDrawer to paint document images.
	 */
	public interface ImageDrawer
	{
		void DrawImage(Canvas canvas, Paint paint, int dstX, int dstY, IMSVImage image);
	}

	/**
	 * Gets tapped links as their href, and tapped plain words with their language attribute.
	 */
	public interface OnLinkListener
	{
		void onLink(String link);
		void onWord(String word, String language);
	}

	private MSVDocView m_docView;
	private GraphicContext m_graphicContext;
	/**
	 * View pixels per document pixel: document coordinates are multiplied by it for scrolling, and
	 * touch coordinates are divided by it for hit tests.
	 */
	float _scaleFactor = 1.0f;
	ZoomButtonsController _zoomController = null;
	Scroller _scroller;
	/**
	 * Offset stored by MoveTo before layout; only values above zero are replayed, after which it
	 * is set to -1.
	 */
	private int savedCharPos;
	private boolean laidOut; 

	/**
	 * Before the first layout the document view has no real size, so the offset is stored for
	 * onLayout or relayout. After layout, the view scroll follows the document's new top-left in
	 * scaled pixels.
	 */
	public void MoveTo(int firstVisibleCharOffset)
	{
		if (laidOut)
		{
			m_docView.MoveTo(firstVisibleCharOffset);
			// Rounds by adding 0.5: topLeftY 100 at scale 1.25 gives 125.5, which becomes 125.
			scrollTo((int)(m_docView.getTopLeftX() * _scaleFactor + 0.5), (int)(m_docView.getTopLeftY() * _scaleFactor + 0.5));
			m_docView.SetCursorPos(firstVisibleCharOffset, false);
		}
		else
		{
			savedCharPos = firstVisibleCharOffset;
		}
	}

	public ArticleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Must exist before construct, which hands it to the MSVDocView.
		m_graphicContext = new GraphicContext(getContext());
		construct();
	}

	public void ClearContent()
	{
		m_docView.ClearContent();
	}

	public int FirstVisibleCharOffset()
	{
		return m_docView.FirstVisibleCharOffset();
	}

	/**
	 * Collapses the selection onto the cursor and redraws only when the graphic context reports a
	 * change.
	 */
	protected void clearSelection()
	{
		if (m_docView.selectionLength() > 0)
		{
			m_docView.SetSelection(m_docView.cursorPos(), m_docView.cursorPos(), false);
			if (m_graphicContext.dirty())
			{
				invalidate();
			}
		}
	}

	@Override
	protected int computeHorizontalScrollExtent()
	{
		return getWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset()
	{
		// Document offsets are unscaled, so they are multiplied by the zoom to match the view's
		// scroll units.
		return (int) (_scaleFactor * m_docView.VisibleRectOffsetX() + 0.5);
	}

	@Override
	protected int computeHorizontalScrollRange()
	{
		return (int) (_scaleFactor * m_docView.DocWidthInPixels() + 0.5);
	}

	@Override
	protected int computeVerticalScrollExtent()
	{
		return getHeight();
	}

	@Override
	protected int computeVerticalScrollOffset()
	{
		return (int) (_scaleFactor * m_docView.VisibleRectOffsetY() + 0.5);
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		return (int) (_scaleFactor * m_docView.DocHeightInPixels() + 0.5);
	}

	/**
	 * Starts with a zero-size document view; onMeasure and onLayout give it its real size. The
	 * default key handler selects words.
	 */
	protected void construct()
	{
		MSVRect rect = new MSVRect();
		rect.SetSize(0, 0);
		m_docView = new MSVDocView(m_graphicContext, rect, null);
		laidOut = false;
		_scroller = new Scroller(getContext());
		_keyHandler = new ArticleViewWordSelectionHandler();
	}

	/**
	 * The flag also gates openWord and the word lookup in onSingleTapUp, so turning it off leaves
	 * taps acting only on links.
	 */
	public void enableWordScrolling(boolean enable)
	{
		if(enable)
			_keyHandler = new ArticleViewWordSelectionHandler();
		else
			_keyHandler = new ArticleViewScrollKeyHandler();
		_wordSelecionAllowed = enable;
	}

	public MSVDocView getDocView()
	{
		return m_docView;
	}

	public int getDocumentWidth()
	{
		return m_docView.DocWidthInPixels();
	}

	public int getDocumnetLength()
	{
		return m_docView.DocumentLength();
	}

	public String getSelectedLanguage()
	{
		String language;
		if(m_docView.selectionLength() > 0)
		{
			// attribute 3 holds the language
			language = m_docView.GetAttribute(m_docView.selectionStart(), MSVDocumentNode.EAttrLanguage);
		}
		else
		{
			language = null;
		}

		return language;
	}

	public String getSelectedLink()
	{
		String link;
		if(m_docView.selectionLength() > 0)
		{
			MSVDocView.TLink link_ = m_docView.GetLinkByDocOffset(m_docView.selectionStart());
			if(link_ != null)
				link = link_.szHref;
			else
				link = null;
		}
		else
		{
			link = null;
		}
		return link;
	}

	public String getSelectedText()
	{
		String selectedText;
		if(m_docView.selectionLength()>0)
		{
			selectedText = m_docView.ExtractText(m_docView.selectionStart(), m_docView.selectionLength(), false);
		}
		else
			selectedText = null;
		return selectedText;
	}

	public String getText()
	{
		return m_docView.ExtractText(0, m_docView.DocumentLength(), false);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (_zoomController != null)
			_zoomController.setVisible(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// MSVDocView draws through the graphic context, so the current canvas is set there first.
		m_graphicContext.setCanvas(canvas);
		m_docView.Draw();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = false;

		// Stops any fling so its posted runnable stops moving the view away from the key-driven
		// position.
		_scroller.forceFinished(true);

		// The handler moves the document view itself, so the view scroll is then synced to the
		// document's top-left.
		if (_keyHandler.onKeyDown(keyCode, event, this))
		{
			// scroll to new position
			scrollTo((int)(m_docView.getTopLeftX() * _scaleFactor + 0.5), (int)(m_docView.getTopLeftY() * _scaleFactor + 0.5));

			if (m_graphicContext.dirty())
				invalidate();

			res = true;
		}
		else
			res = super.onKeyDown(keyCode, event);

		return res;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Each layout resets the zoom to 1, and the document view takes the view's bounds
		// unscaled.
		_scaleFactor = 1.0f;
		m_graphicContext.setScaleFactor(_scaleFactor);
		m_docView.SetPosition(left, top);
		m_docView.SetSize(right - left, bottom - top, true);
		laidOut = true;
		// Applies a position that MoveTo stored before layout.
		if (savedCharPos > 0)
		{
			m_docView.MoveTo(savedCharPos);
			savedCharPos = -1;
		}

		scrollTo((int)(m_docView.getTopLeftX() * _scaleFactor + 0.5), (int)(m_docView.getTopLeftY() * _scaleFactor + 0.5));
	}

	/**
	 * Height is clamped or fixed by its spec. When the width spec limits or fixes the width, the
	 * document is laid out again at that width, which can change its height, so the height is
	 * measured a second time. Example: document width 800 under AT_MOST 480 gives w = 480, then
	 * SetSize and a new height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int h = m_docView.DocHeightInPixels();

		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
		{
			if (h > MeasureSpec.getSize(heightMeasureSpec))
				h = MeasureSpec.getSize(heightMeasureSpec);
		}
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			h = MeasureSpec.getSize(heightMeasureSpec);

		int w = m_docView.DocWidthInPixels();
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
		{
			if (w > MeasureSpec.getSize(widthMeasureSpec))
			{
				w = MeasureSpec.getSize(widthMeasureSpec);
				m_docView.SetSize(w, h, true);
			}
		}
		else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
		{
			w = MeasureSpec.getSize(widthMeasureSpec);
			m_docView.SetSize(w, h, true);
		}

		h = m_docView.DocHeightInPixels();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
		{
			if (h > MeasureSpec.getSize(heightMeasureSpec))
				h = MeasureSpec.getSize(heightMeasureSpec);
		}
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			h = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Turns the view scroll back into document pixels: l = 125 at scale 1.25 gives 100.5,
		// which becomes 100. The document view's position then moves with the scroll, and its
		// visible rect scrolls to match.
		int x = (int)(l / _scaleFactor + 0.5);
		int y = (int)(t / _scaleFactor + 0.5);
		m_docView.SetPosition(getLeft() + x, getTop() + y);
		m_docView.ScrollHorTo(x);
		m_docView.ScrollVertTo(y);

		if (m_graphicContext.dirty())
		{
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Events the detector does not consume fall through to the default View handling.
		if (gestureDetector.onTouchEvent(event))
			return true;

		return super.onTouchEvent(event);
	}

	void openLink(String link)
	{
		if (_onLinkListener != null)
			_onLinkListener.onLink(link);
	}

	void openWord(String word, String language)
	{
		if (_wordSelecionAllowed && _onLinkListener != null)
			_onLinkListener.onWord(word, language);
	}

	/**
	 * Lays the document out again without a size change, replays any stored position and resyncs
	 * the scroll.
	 */
	public void relayout()
	{
		m_docView.Invalidate();
		laidOut = true;
		if(savedCharPos > 0)
		{
			m_docView.MoveTo(savedCharPos);
			savedCharPos = -1;
		}
		scrollTo((int)(m_docView.getTopLeftX() * _scaleFactor + 0.5), (int)(m_docView.getTopLeftY() * _scaleFactor + 0.5));
		invalidate();
	}

	@Override
	public void scrollBy(int x, int y)
	{
		// Relative scrolling starts from the document's own offset in view pixels rather than from
		// View's scroll fields.
		scrollTo((int)(m_docView.VisibleRectOffsetX() * _scaleFactor + 0.5) + x, (int)(m_docView.VisibleRectOffsetY() * _scaleFactor + 0.5) + y);
	}

	public void setDocument(MSVDocumentNode doc)
	{
		_scroller.forceFinished(true);
		m_docView.SetDocument(doc);
		// A new document always starts at the top-left with no fling running.
		scrollTo(0, 0);
		invalidate();
	}

	public void setImageDrawer(ArticleView.ImageDrawer id)
	{
		m_graphicContext.setImageDrawer(id);
	}

	public void setImageLoader(IMSVImageLoader il)
	{
		m_docView.setImageLoader(il);
	}

	public void setOnLinkListener(OnLinkListener listener)
	{
		_onLinkListener = listener;
	}

	/**
	 * Creates the controller once. Disabling it hides and drops the controller, so enabling it
	 * again builds a new one.
	 */
	public void setZoomEnabled(boolean enabled)
	{
		if (enabled)
		{
			if (_zoomController == null)
			{
				ZoomButtonsController.OnZoomListener zoomListener =
					new ZoomButtonsController.OnZoomListener()
					{
						@Override
						public void onVisibilityChanged(boolean visible)
						{
						}

						@Override
						public void onZoom(boolean zoomIn)
						{
							// Zoom in multiplies by 1.25 and zoom out by 0.8, so 1.0 goes to 1.25
							// and back to 1.0.
							float v = _scaleFactor;
							if (zoomIn)
								v += v / 4;
							else
								v -= v / 5;

							_scaleFactor = v;
							m_graphicContext.setScaleFactor(v);
							// The first visible character becomes the cursor before the resize,
							// and the view then scrolls to the document's resulting top-left.
							int firstVisibleOffset = m_docView.FirstVisibleCharOffset();
							m_docView.SetCursorPos(firstVisibleOffset, false);
							// The document view gets the view size in document pixels: 480 px at
							// scale 1.25 gives 384.
							m_docView.SetSize((int)(getWidth() / _scaleFactor + 0.5), (int)(getHeight() / _scaleFactor + 0.5), false);
							scrollTo((int)(m_docView.getTopLeftX() * _scaleFactor + 0.5), (int)(m_docView.getTopLeftY() * _scaleFactor + 0.5));

							invalidate();

							// Zoom out stays enabled only while the scaled document is wider than
							// the view; zoom in stops at scale 3.
							_zoomController.setZoomOutEnabled(computeHorizontalScrollRange() > computeHorizontalScrollExtent());
							_zoomController.setZoomInEnabled(_scaleFactor < 3.0f);
						}

					};
				_zoomController = new ZoomButtonsController(this);
				_zoomController.setOnZoomListener(zoomListener);
			}
		}
		else
		{
			if (_zoomController != null)
			{
				_zoomController.setVisible(false);
				_zoomController = null;
			}
		}
	}

	private IArticleViewKeyHandler _keyHandler;
	private OnLinkListener _onLinkListener;
	private boolean _wordSelecionAllowed = true;

	/**
	 * Turns touches into fling and scroll movement, selection on press, and link or word callbacks
	 * on tap.
	 */
	GestureDetector.OnGestureListener _gestureListener = new GestureDetector.OnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Any touch stops a running fling, clears the selection and shows the zoom buttons, if
			// enabled.
			_scroller.forceFinished(true);
			clearSelection();

			if (_zoomController != null)
			{
				_zoomController.setZoomOutEnabled(computeHorizontalScrollRange() > computeHorizontalScrollExtent());
				_zoomController.setVisible(true);
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			clearSelection();
			// Velocities are negated because content scrolls against the finger; the scroll is
			// clamped to the scaled document ranges less the view's size.
			_scroller.fling(computeHorizontalScrollOffset(), computeVerticalScrollOffset(),
					(int) -velocityX, (int) -velocityY, 0, computeHorizontalScrollRange() - computeHorizontalScrollExtent(),
					0, computeVerticalScrollRange() - computeVerticalScrollExtent());
			// Steps the scroller about every 42 ms on the UI thread until it finishes or a
			// forceFinished call stops it.
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					if (_scroller.computeScrollOffset())
					{
						scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
						postDelayed(this, 42);
					}
				}
			};

			post(r);

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			performLongClick();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			clearSelection();
			scrollBy((int)distanceX, (int)distanceY);

			return true;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			// Turns the touch point into document coordinates by dividing by the zoom and adding
			// the document's top-left. It then selects a link with an href at that offset, or
			// otherwise the word there, passing the end before the start.
			int textPos = m_docView.PointToDocOffset(
				(int)(e.getX() / _scaleFactor + 0.5) + m_docView.getTopLeftX(),
				(int)(e.getY() / _scaleFactor + 0.5) + m_docView.getTopLeftY(), true);
			if (textPos < 0)
				clearSelection();
			else
			{
				MSVDocView.TLink link = m_docView.GetLinkByDocOffset(textPos);

				if (link == null || link.szHref == null)
				{
					link = m_docView.GetWordByDocOffset(textPos);
					if(link != null)
					{
						m_docView.SetSelection(link.nContentOffset + link.nContentLength, link.nContentOffset, false);

						if (m_graphicContext.dirty())
							invalidate();
					}
					else
					{
						clearSelection();
					}
				}
				else
				{
					m_docView.SetSelection(link.nContentOffset + link.nContentLength, link.nContentOffset, false);
					if (m_graphicContext.dirty())
						invalidate();
				}
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			boolean result = false;
			// Acts only on an existing selection, such as the one onShowPress makes. The selection
			// is cleared first, and its start offset decides between opening a link and reporting
			// a word with its language.
			if (_onLinkListener != null && m_docView.selectionLength() != 0)
			{
				int textPos = m_docView.selectionStart();
				clearSelection();
				MSVDocView.TLink link = m_docView.GetLinkByDocOffset(textPos);
				if (link == null || link.szHref == null)
				{
					if(_wordSelecionAllowed)
					{
						link = m_docView.GetWordByDocOffset(textPos);
						if(link != null)
						{
							String selText = m_docView.ExtractText(link.nContentOffset, link.nContentLength, false);
							String selLang = m_docView.GetAttribute(link.nContentOffset, MSVDocumentNode.EAttrLanguage);
							openWord(selText, selLang);
							result = true;
						}
					}
				}
				else
				{
					openLink(link.szHref);
					result = true;
				}
			}

			return result;
		}
	};

	/**
	 * Declared after _gestureListener, because field initializers run in order and would otherwise
	 * pass null.
	 */
	private GestureDetector gestureDetector = new GestureDetector(_gestureListener);
}
