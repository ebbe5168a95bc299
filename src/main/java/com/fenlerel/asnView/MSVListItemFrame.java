package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVListItemFrame extends MSVFrame {
  
  static final String NUMBER_SUFFIX = ". ";
  /**
   * Widest numbering text, five digits plus the suffix. PrefixWidth measures a tail of it sized by
   * the index.
   */
  static final char[] MAX_STR_VALUE = ( "00000" + NUMBER_SUFFIX ).toCharArray();  
  static final char m_szPrefix[] = { 
      (char)0x2022, ' ' 
  };
  
  int   m_listIndex;      // index of this item in the list (varies from 0 to n-1)

  protected MSVListItemFrame(MSVDocumentNode pNode) {
    super(pNode);
  }

  public static MSVListItemFrame Create(MSVDocumentNode pNode) {
    return new MSVListItemFrame(pNode);
  }

  /** Computes the width of the frame excluding margins, paddings, indents
      and border widths.<BR>
      Calls MSVFrame.CalcWidths and then adds the indentation of list items.
      @param  miniMaxWidth
              Receives the minimum width of the frame
      @param  maxWidth
              Receives the maximum width of the frame, that is the width
              it naturally takes if the width isn't restricted by its
              parent
   */
  public void CalcWidths(MSVDocViewInternal view, IntRef miniMaxWidth, IntRef maxWidth) {
    super.CalcWidths(view, miniMaxWidth, maxWidth);
    int         nIndent;
    // One prefix box per nesting level plus one for this item's own marker. For example, level 2
    // with a 10-pixel prefix gives an indent of 30.
    nIndent = (NestingLevel() + 1 ) * PrefixWidth (view);
    miniMaxWidth.value += nIndent;
    maxWidth    .value += nIndent;
  }

  /**
   * Counts list nodes from this item's content node up to the root, the node itself included.
   */
  int NestingLevel() {    // nesting level of this item in the local list

    MSVDocumentNode pNode;
    int       iLevel;

    iLevel = 0;
    for (pNode = Content(); pNode != null; pNode = pNode.Parent()) 
       if (pNode.Type() == MSVDocumentNode.EList)
         iLevel++;
    return iLevel;
  }

  int PrefixWidth(MSVDocViewInternal view) 
  {
  	int iWidth;
		MSVStyle pStyle;
    pStyle = new MSVStyle();
    GetStyle( pStyle, MSVStyle.EFlgFont | MSVStyle.EFlgListStyle, view);
    view.UseFont(pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant);
    if (pStyle.listStyle == MSVStyle.EDisc) 
      iWidth = view.TextWidth(m_szPrefix, 0, m_szPrefix.length);
    else {
      // A number (index + 1) under 100 measures "00. ", under 1000 "000. ", and anything larger
      // the full "00000. ".
      if (m_listIndex + 1 < 100)
        iWidth = view.TextWidth(MAX_STR_VALUE, 3, MAX_STR_VALUE.length-3); 
      else if (m_listIndex + 1 < 1000)
        iWidth = view.TextWidth(MAX_STR_VALUE, 2, MAX_STR_VALUE.length-2); 
      else
        iWidth = view.TextWidth(MAX_STR_VALUE, 0, MAX_STR_VALUE.length);
    }
    return iWidth;
  }

  void Redraw(MSVRect Rectangle, MSVDocViewInternal view) 
  {
		super.Redraw(Rectangle, view);

		MSVStyle  pStyle    = new MSVStyle();
		int       iPrefixBox; // width of the 'prefix box'
		int       nTlX;       // top left x
		int       nTlY;       // top left y
		int       iTextW;

    GetStyle(pStyle, MSVStyle.EFlgFont | MSVStyle.EFlgTextColor | MSVStyle.EFlgListStyle, view);
    DebugUtils.Assert((pStyle.mask & MSVStyle.EFlgTextColor) != 0);
    view.SetTextColor(pStyle.textColor);
    view.UseFont(pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant);
    nTlX        = clientRectLeft();
    nTlY        = clientRectTop();
    iPrefixBox  = PrefixWidth(view);
    // The marker sits in the last indent box, just before the item's content.
    nTlX        += NestingLevel() * iPrefixBox;
    // Moves from the top of the line down to the text baseline.
    nTlY        += view.FontHeight() - view.FontDescent();
    if (pStyle.listStyle == MSVStyle.EDisc)
      view.DrawText(m_szPrefix, 0, m_szPrefix.length, nTlX, nTlY);
    else {
				// The number shown is one-based, so index 0 prints "1. ".
				StringBuffer str = new StringBuffer(NUMBER_SUFFIX.length() + 5);
      	str.append(m_listIndex+1).append(NUMBER_SUFFIX);
				char[] arr = new char[str.length()];
				str.getChars(0, str.length(), arr, 0);
        iTextW = view.TextWidth(arr, 0, arr.length);
        // Numbers are right-aligned in the prefix box. For example, a box of 30 and text of 18
        // start 12 to the right.
        view.DrawText(arr, 0, arr.length, nTlX + (iPrefixBox - iTextW), nTlY);
    }
  }

  public boolean Reflow(MSVDocViewInternal view) 
  {
		CalcEmCoeff(view);
    IntRef    nMinWidth   = new IntRef(0);
		int				iIndent;
		int				iFlowWidth;
		MSVFrame	pFrame;

    IntRef    maxWidth    = new IntRef(0);
    CalcWidths(view, nMinWidth, maxWidth);
    iIndent     = (NestingLevel() + 1) * PrefixWidth(view);
    iFlowWidth  = clientRectWidth();
    // Never flows narrower than the minimum width, so children are not squeezed below what they
    // need.
    if ( iFlowWidth + CalcExtraWidth(view) < nMinWidth.value)
      iFlowWidth = (int)(nMinWidth.value - CalcExtraWidth(view));

    pFrame    = FirstChild();
    m_nContentLength  = Content().ContentLength();
    int iLeft   = clientRectLeft();
    int iTop  = clientRectTop();
    int iCurrentY   = 0;
    // Children stack vertically, each shifted right by the indent. The frame widens to fit its
    // widest child.
    while (pFrame != null) {
      pFrame.SetPosition(iLeft + iIndent, iTop + iCurrentY);
      pFrame.SetSize(iFlowWidth - iIndent, pFrame.getHeight());
      if (!pFrame.Reflow(view)) {
        return false;
      }
      iCurrentY += pFrame.getHeight();
      if (iFlowWidth < pFrame.getWidth() + iIndent)
        iFlowWidth = pFrame.getWidth() + iIndent;
      m_nContentLength += pFrame.ContentLength();
      pFrame      = pFrame.NextSibling();
    }
    SetClientWidth(iFlowWidth);
    SetClientHeight(iCurrentY);
    return true;
  } 


  /**
   * Zero-based index among the list's items. It drives both the number drawn and the prefix width.
   */
  public void SetItemIndex(int iIndex)
  {
    m_listIndex= iIndex;
  }

}
