package com.fenlerel.asnView;

import com.fenlerel.IntRef;

/**
 * Frame that shows one image. Its client size is the image size, or 0 by 0 when there is no image.
 */
public class MSVImageFrame extends MSVFrame 
{
  IMSVImage     m_pImage;

  protected MSVImageFrame(MSVDocumentNode pNode) 
  {
    super(pNode);
    m_pImage = null;
  }

  public static MSVImageFrame CreateImageFrame(MSVDocumentNode pNode) 
  {
    return new MSVImageFrame(pNode);
  }

  /** Computes the width of the frame excluding margins, paddings, indents
      and border widths.<BR>
      Calls MSVFrame.CalcWidths and then adds the size of the image, if any.
      @param  miniMaxWidth
              Receives the minimum width of the frame
      @param  maxWidth
              Receives the maximum width of the frame, that is the width
              it naturally takes if the width isn't restricted by its
              parent
   */
  public void CalcWidths(MSVDocViewInternal view, IntRef miniMaxWidth, IntRef maxWidth) {
  	IMSVImage pImage;
		int iImageWidth;

		super.CalcWidths(view, miniMaxWidth, maxWidth);
    iImageWidth = 0;
    if ((pImage = GetImage(view)) != null)
      iImageWidth = pImage.getWidth();
		miniMaxWidth.value += iImageWidth;
		maxWidth.value += iImageWidth;
  }

	public void FreeMSVFrame()
	{
		m_pImage = null;
	}

  /**
   * Loads the image lazily and caches it, naming it by the EAttrSrc attribute of its node. Any
   * exception from the view leaves the result null, and a null result is retried on the next call.
   */
  IMSVImage GetImage(MSVDocViewInternal view) {
    String str;

    if (m_pImage != null)
      return m_pImage;
    if ((str = Content().Attribute(MSVDocumentNode.EAttrSrc)) != null) {
      try {
        m_pImage = view.GetImage(str);
      } catch (Exception e) {
        m_pImage = null;
      }
    }
    return m_pImage;
  }

  void Redraw(MSVRect Rectangle, MSVDocViewInternal view) {

    super.Redraw(Rectangle, view);

    view.DrawImage(
      clientRectLeft(), 
      clientRectTop(), 
      GetImage(view)
    );

    // The image counts as selected when its document offset lies in the half-open range
    // [selectionStart, selectionEnd).
    if (view.hasSelection()) {              // draw selection in image
      int nOffset = CalcDocumentOffset();
      if (nOffset >= view.selectionStart()
        && nOffset  < view.selectionEnd())
      {
        MSVStyle pStyle = new MSVStyle();
        GetStyle(pStyle, MSVStyle.EFlgTextColor | MSVStyle.EFlgBackColor, view);
        int iDrawMode = view.GetSelectionDrawMode();
        long l_textColor = view.GetSelectionBackColor(pStyle.textColor, pStyle.backColor);
        // The draw-mode bits are independent, so several of these effects may combine.
        if ((iDrawMode & IMSVGraphicContext.ESelDrawBackground) != 0) {   // highlight text background
          view.SetPenColor(l_textColor);
          view.SetBrushColor(l_textColor);
          view.DrawRect(m_tlx, m_tly, m_brx, m_bry);
        }
        if ((iDrawMode & IMSVGraphicContext.ESelDrawText) != 0) {      // 'invert' text
          view.DrawImage(clientRectLeft(), clientRectTop(), GetImage(view));
        }
        if ((iDrawMode & IMSVGraphicContext.ESelDrawFrame) != 0) {     // 'outline' text
          view.SetPenColor(l_textColor);
          view.DrawLine(m_tlx, m_tly, m_brx, m_tly);
          view.DrawLine(m_tlx, m_bry, m_brx, m_bry);
          view.DrawLine(m_tlx, m_tly, m_tlx, m_bry);
          view.DrawLine(m_brx, m_tly, m_brx, m_bry);
        }
      }
    }
  }

	public boolean Reflow(MSVDocViewInternal view)
	{
		IMSVImage pImage;

		CalcEmCoeff(view);
		// Clears the cache so every reflow fetches the image from the view again.
		m_pImage = null;
		if ((pImage = GetImage(view)) != null) {
			SetClientHeight(pImage.getHeight());
			SetClientWidth (pImage.getWidth ());
		} else {
			SetClientHeight(0);
			SetClientWidth(0);
		}
		m_nContentLength = Content().ContentLength();
		return true;
	}
}
