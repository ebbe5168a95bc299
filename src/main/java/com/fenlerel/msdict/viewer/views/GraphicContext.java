/*
 * Implements the document renderer's drawing and text-measuring interface on an Android Canvas and
 * Paint. The renderer works in logical units: toFloat multiplies by _scaleFactor for drawing, and
 * toInt divides and rounds for reported widths and heights. Drawing calls paint only while a
 * canvas is set through setCanvas; without one they set the dirty flag that dirty() reports, and
 * RestoreState drops the canvas. UseFont sets the paint's size, typeface and variant before text
 * is measured or drawn. For small caps it derives a reduced size at which lowercase ASCII letters
 * are drawn as capitals.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.IMSVGraphicContext;
import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.MSVStyle;

class GraphicContext implements IMSVGraphicContext {
	/**
	 * Shared by all drawing and measuring calls. UseFont configures its size and typeface, and
	 * each draw method sets its color just before drawing.
	 */
	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Metrics of m_paint, refreshed in UseFont only when the size or typeface changes; FontHeight
	 * and FontDescent read them.
	 */
	private Paint.FontMetrics m_fontMetrics = m_paint.getFontMetrics();
	private int m_textColor = 0xFF000000;
	private int m_penColor = 0xFF000000;
	private int m_brushColor = 0xFFFFFFFF;
	/**
	 * A value of -1 marks the cache as empty so the next UseFont rebuilds size and typeface.
	 * setScaleFactor resets all three because the pixel size depends on the scale.
	 */
	private int m_oldTextSize = -1;
	private int m_oldTypefaceStyle = -1;
	private int m_oldTypeface = -1;
	private Canvas m_Canvas;
	private boolean m_bDirty;
	private float _scaleFactor = 1;
	float _visibleX1, _visibleY1, _visibleX2, _visibleY2;	// visible rect. in pixels
	private Typeface m_typefaceMSSYMB;
	private DisplayMetrics m_displayMetrics;
	private ArticleView.ImageDrawer imageDrawer;
	/**
	 * Variant from the last UseFont; it switches CharWidth, TextWidth and DrawText to small-caps
	 * handling.
	 */
	private int m_variant;
	private float m_smallCapsTextSize;
	
	public void setScaleFactor(float scale) {
		_scaleFactor = scale;
		m_oldTextSize = -1;
		m_oldTypefaceStyle = -1;
		m_oldTypeface = -1;
	}
	
	// Performance UI: Basically a fast CharWidth for small caps
	protected char[] CharWidth_text = new char[1];
	protected float[] CharWidth_widths = new float[1];
	
	/**
	 * Reads the display metrics, whose scaledDensity UseFont uses to turn size steps into pixels,
	 * and loads the symbol typeface from the app assets.
	 */
	GraphicContext(Context context) {
		WindowManager wm = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
		m_displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(m_displayMetrics);
		m_typefaceMSSYMB = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
	}

	public void BackupState() {
	}

	/**
	 * In small caps a lowercase ASCII letter is measured as its capital at m_smallCapsTextSize,
	 * and the paint size is put back afterwards. Every result goes through toInt into logical
	 * units.
	 */
	public int CharWidth(char c) {
		switch (m_variant) {
		default:
			CharWidth_text[0] = c;
			m_paint.getTextWidths(CharWidth_text, 0, 1, CharWidth_widths);
			break;
		case MSVStyle.EVariantSmallCaps:
			if(isSmall(c)) {
				CharWidth_text[0] = toUpper(c);
				float oldSize = m_paint.getTextSize();
				m_paint.setTextSize(m_smallCapsTextSize);
				m_paint.getTextWidths(CharWidth_text, 0, 1, CharWidth_widths);
				m_paint.setTextSize(oldSize);
			} else {
				CharWidth_text[0] = c;
				m_paint.getTextWidths(CharWidth_text, 0, 1, CharWidth_widths);
			}
			break;
		}
		return toInt(CharWidth_widths[0]);
	}

	public void ClearRect(int left, int top, int width, int height) {
		if (m_Canvas == null)
			m_bDirty = true;
	}

	public boolean CombiningDiacriticalMarksSupport() {
		return true;
	}

	public void DrawCursor(int x, int y, int height) {
	}

	public void DrawImage(int left, int top, IMSVImage img) {
		if (imageDrawer == null) 
			return;
		if (m_Canvas == null)
			m_bDirty = true;
		else {
			// The canvas is scaled so the image drawer works in logical coordinates, then scaled
			// by the reciprocal to restore the transform.
			m_Canvas.scale(_scaleFactor,_scaleFactor);
			imageDrawer.DrawImage(m_Canvas, m_paint, left, top, img);
			m_Canvas.scale(1/_scaleFactor,1/_scaleFactor);
		}
	}

	public void DrawLine(int x1, int y1, int x2, int y2) {
		if (m_Canvas == null)
			m_bDirty = true;
		else {
			m_paint.setColor(m_penColor);
			m_Canvas.drawLine(toFloat(x1), toFloat(y1), toFloat(x2), toFloat(y2), m_paint);
		}
	}

	public void DrawPoint(int x, int y) {
		if (m_Canvas == null)
			m_bDirty = true;
		else {
			m_paint.setColor(m_penColor);
			m_Canvas.drawPoint(toFloat(x), toFloat(y), m_paint);
		}
	}

	public void DrawRect(int left, int top, int right, int bottom) {
		if (m_Canvas == null)
			m_bDirty = true;
		else {
			// The previous paint style is restored so that later text and line drawing is not
			// filled.
			Paint.Style oldStyle = m_paint.getStyle();
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setColor(m_brushColor);
			m_Canvas.drawRect(toFloat(left), toFloat(top), toFloat(right), toFloat(bottom), m_paint);
			m_paint.setStyle(oldStyle);
		}
	}

	public void DrawText(char[] text, int countStart, int countEnd, int x, int y) {
		if (m_Canvas == null)
			m_bDirty = true;
		else {
			m_paint.setColor(m_textColor);
			switch (m_variant) {
			// Splits the run into stretches that are all lowercase or all not lowercase. Lowercase
			// stretches are uppercased and drawn at the small-caps size, and x_ advances by each
			// stretch's measured width. countEnd is used as a character count here, as in the
			// default branch.
			case MSVStyle.EVariantSmallCaps:	{	// small caps
				float x_ = toFloat(x);
				IntRef count = new IntRef();
				count.value = countEnd;
				IntRef start = new IntRef();
				start.value = countStart;
				while(0 < count.value) {
					boolean small = findFirstIndexOfDifferentCap(text, start, count);
					int end = (int)start.value;
					// countStart still holds the stretch's beginning until the update at the loop
					// end, so cnt is the stretch length.
					int cnt = end - countStart;
					if(small) {
						float oldSize = m_paint.getTextSize();
						m_paint.setTextSize(m_smallCapsTextSize);
						char[] smallTxt = copyToUpper(text, countStart, cnt);
						m_Canvas.drawText(smallTxt, 0, cnt, x_, toFloat(y), m_paint);
						x_ += m_paint.measureText(smallTxt, 0, cnt);
						m_paint.setTextSize(oldSize);
					} else {
						m_Canvas.drawText(text, countStart, cnt, x_, toFloat(y), m_paint);						
						x_ += m_paint.measureText(text, countStart, cnt);
					}
					countStart = end;
				}					
				}
				break;			
			default:
				m_Canvas.drawText(text, countStart, countEnd, toFloat(x), toFloat(y), m_paint);
			}
		}
	}

	public int FontDescent() {
		return toInt(m_fontMetrics.descent);
	}

	public int FontHeight() {
		// Android gives ascent as a negative number, so height is descent minus ascent; for
		// example ascent -15 and descent 4 at scale 1 give 19.
		return toInt(-m_fontMetrics.ascent + m_fontMetrics.descent);
	}

	public long GetSelectionBackColor(long foreColor, long backColor) {
		// The selection colors are fixed and ignore both passed colors.
		return 0xFF000080;
	}

	public int GetSelectionDrawMode() {
		return ESelDrawRectAndText;
	}

	public long GetSelectionTextColor(long foreColor, long backColor) {
		return 0xFFFFFFFF;
	}

	public void RestoreState() {
		if(m_Canvas != null) {
			m_Canvas = null;
			m_bDirty = false;
		}
	}

	public void SetBrushColor(long color) {
		// Only the low 32 bits are kept and alpha is forced opaque; for example 0x00FF00 becomes
		// 0xFF00FF00.
		m_brushColor = (0xFF000000 | (int)color);
	}

	public void SetClippingRect(int left, int top, int right, int bottom) {
	}

	public void SetPenColor(long color) {
		m_penColor = (0xFF000000 | (int)color);		
	}

	public void SetTextColor(long color) {
		m_textColor = (0xFF000000 | (int)color);
	}

	public int TextWidth(char[] text, int start, int count) {
		int ret = 0;
		switch (m_variant) {
		default:
			ret = toInt(m_paint.measureText(text, start, count));
			break;
		// Uses the same stretch splitting as DrawText, summing pixel widths and rounding once
		// through toInt at the end.
		case MSVStyle.EVariantSmallCaps:	{	// small caps
			float x = 0f;
			IntRef count2 = new IntRef();
			count2.value = count;
			IntRef start2 = new IntRef();
			start2.value = start;
			while(0 < count2.value) {
				boolean small = findFirstIndexOfDifferentCap(text, start2, count2);
				int end = (int)start2.value;
				int cnt = end - start;
				if(small) {
					float oldSize = m_paint.getTextSize();
					m_paint.setTextSize(m_smallCapsTextSize);
					char[] smallTxt = copyToUpper(text, start, cnt);
					x += m_paint.measureText(smallTxt, 0, cnt);
					m_paint.setTextSize(oldSize);
				} else {
					x += m_paint.measureText(text, start, cnt);
				}
				start = end;
			}					
			ret = toInt(x);
			}
			break;
		}
		return ret;
	}

	public void UseFont(int Name, int Size, int Attrs, int variant) {
		boolean fontChanged = false;
		m_variant = variant;
		if (m_oldTextSize != Size) {
			// Size is a step index: 0 to 3 give 14, 16, 18 and 20 times scale and scaledDensity,
			// and any other value gives 16. For example, step 2 at scale 1.5 and density 2 gives
			// 54 pixels.
			float textSize = 16 * _scaleFactor * m_displayMetrics.scaledDensity;
			switch (Size) {
			case 0:
				textSize = 14 * _scaleFactor * m_displayMetrics.scaledDensity;
				break;
			case 1:
				textSize = 16 * _scaleFactor * m_displayMetrics.scaledDensity;
				break;
			case 2:
				textSize = 18 * _scaleFactor * m_displayMetrics.scaledDensity;
				break;
			case 3:
				textSize = 20 * _scaleFactor * m_displayMetrics.scaledDensity;
				break;
			}
			m_paint.setTextSize(textSize);
			m_oldTextSize = Size;
			fontChanged = true;
		}		
		int style = 0;
		if((Attrs & MSVStyle.EBold)!=0)	// bold
			style |= Typeface.BOLD;
		if((Attrs & MSVStyle.EItalic)!=0)	// italic
			style |= Typeface.ITALIC;
		if (m_oldTypefaceStyle != style || m_oldTypeface != Name) {
			Typeface t=null;

			// Name values 4 to 8 pick generic families, 1 to 3 the symbol font from assets, and
			// anything else the default typeface.
			switch (Name) {		
		    case 4:
				t = Typeface.create(Typeface.SERIF, style);
				break;
		    case 5:
				t = Typeface.create(Typeface.SANS_SERIF, style);
				break;
		    case 6:
				t = Typeface.create("Cursive", style);
				break;
		    case 7:
				t = Typeface.create("Fantasy", style);
				break;
		    case 8:
				t = Typeface.create(Typeface.MONOSPACE, style);
				break;
		    case 1:
		    case 2:
		    case 3:
					t = m_typefaceMSSYMB;				
					break;
			default:
					t = Typeface.defaultFromStyle(style);
			}
			
			// fake bold and italic, as typeface.create may have returned non-existing style
			int fakeStyle = style & ~t.getStyle(); 
			// Style bits the typeface lacks are simulated, bold with fake bold text and italic
			// with a skew of -0.25; bits it has switch the simulation off.
			m_paint.setFakeBoldText((fakeStyle & Typeface.BOLD)!=0);
			if((fakeStyle & Typeface.ITALIC)!=0)
				m_paint.setTextSkewX(-0.25f);
			else
				m_paint.setTextSkewX(0f);
			
			m_paint.setTypeface(t);
			m_oldTypefaceStyle = style;
			m_oldTypeface = Name;
			fontChanged = true;
		}
		if(fontChanged)
			m_paint.getFontMetrics(m_fontMetrics);
		// Recomputed on every call because the variant may change even when the font does not.
		calcSmallCapsTextSize();
	}

	protected void calcSmallCapsTextSize() {
		switch (m_variant) {
		case MSVStyle.EVariantNormal:	// normal
			break;
		case MSVStyle.EVariantSmallCaps:	{	// small caps
			Rect bounds = new Rect();
			// bounds.top is the negative height above the baseline, so the ratio is positive; for
			// example, tops of -7 for 'a' and -10 for 'A' at size 20 give 14.
			m_paint.getTextBounds("A", 0, 1, bounds);
			float capHeigth = bounds.top;
			m_paint.getTextBounds("a", 0, 1, bounds);
			m_smallCapsTextSize = m_paint.getTextSize() * bounds.top / capHeigth;
			}
			break;			
		default:
		}	
	}
	
	public boolean dirty() {
		return m_bDirty;
	}
	
	public void setCanvas(Canvas Canvas) {
		m_Canvas = Canvas;
		m_bDirty = false;
	}
	
	public void setImageDrawer(ArticleView.ImageDrawer ImageDrawer) {		
		imageDrawer = ImageDrawer;
	}

	/**
	 * Only ASCII a to z count as lowercase, so other letters are never shrunk in small caps.
	 */
	protected static boolean isSmall(char c) {
		return ('a' <= c && c <= 'z');
	}
	
	protected static char toUpper(char c) {
		if(isSmall(c))
			return (char)('A' + (c - 'a'));		
		else 
			return c;
	}
	
	/**
	 * Returns a new array of len uppercased characters copied from start, filled from the end
	 * backwards.
	 */
	protected static char[] copyToUpper(char[] c, int start, int len) {
		char[] ret = new char[len];	// TODO: pooling; perform in place							
		while(0 < len--) {
			ret[len] = toUpper(c[start+len]);
	 	}
		return ret;
	}
	
	/**
	 * Advances start past the longest stretch sharing the lowercase state of text[start], reduces
	 * count by its length and returns whether that stretch is lowercase. count must be positive,
	 * since text[start] is always read. For example, "aBc" from 0 with count 3 returns true with
	 * start 1 and count 2.
	 */
	protected static boolean findFirstIndexOfDifferentCap(char[] text, IntRef start, IntRef count) {
		int i = (int)start.value;
		int end = (int)count.value + (int)start.value;
		boolean firstSmall = isSmall(text[i]);
		i++;
		while(i<end && isSmall(text[i]) == firstSmall)
			i++;
		count.value -= (i - start.value);
		start.value = i;
		return firstSmall;		
	}
	/**
	 * Converts pixels to logical units, rounding half up for non-negative values; for example, 33
	 * pixels at scale 2 give 17.
	 */
	protected int toInt(float tf) {
		return (int) (((tf/_scaleFactor)+0.5));
	}

	protected float toFloat(int ti) {
		return ti*_scaleFactor; 
	};
}
