/*
 * Lays out a document as a tree of rectangular frames, each bound to one document node and linked
 * to its parent, first and last child and siblings. Reflow stacks children top to bottom inside
 * the client area, the outer box less margins, borders and padding, then sizes the frame and
 * totals its content length. Em-based style values become pixels through m_nEmCoeff, which
 * CalcEmCoeff takes from the font height and which Reflow and CalcWidths refresh first. Drawing,
 * hit testing and offset lookups descend through children, subtracting each child's content length
 * or testing its coordinates; the neighbour and flow methods walk the same links.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVFrame {

	public static MSVFrame CreateFrame(MSVDocumentNode aResponsibleNode) {
		return new MSVFrame(aResponsibleNode);
	}

	/**
	 * Merges the node's own style into ret first, then the view's default style, both limited to
	 * mergeFlags.
	 */
	public static void GetStyle(MSVDocumentNode node, MSVStyle ret, int mergeFlags,
			MSVDocViewInternal pDocView) {
		node.GetMergedStyle(ret, mergeFlags);
		ret.MergeWith(pDocView.DefaultStyle(), mergeFlags);
	}

	/**
	 * m_nContentLength stays 0 until Reflow sets it.
	 */
	protected MSVFrame(MSVDocumentNode aResponsibleNode) {
		m_pParent = m_pFirstChild = m_pLastChild = m_pPrevSibling = m_pNextSibling = null;
		m_pDocumentNode = aResponsibleNode;
		m_tly = m_bry = m_tlx = m_brx = 0;
		m_nEmCoeff = 0;
	}

	/**
	 * Pre-order successor bounded by pEnd: a node with children yields its first child; a leaf
	 * climbs to the first ancestor-or-self with a next sibling, stopping once it reaches pEnd. A
	 * result equal to pEnd becomes null, so pEnd works as an exclusive end.
	 */
	public static MSVDocumentNode NextDocNode(MSVDocumentNode pNode,
			MSVDocumentNode pEnd) {
		MSVDocumentNode pResult = null;
		if (pNode.FirstChild() == null) {
			for (MSVDocumentNode p = pNode; p != pEnd; p = p.Parent()) {
				if (p.NextSibling() != null) {
					pResult = p.NextSibling();
					break;
				}
			}
		} else {
			pResult = pNode.FirstChild();
		}
		if (pResult == pEnd)
			pResult = null;
		return pResult;
	}

	/**
	 * Appends at the end in constant time via m_pLastChild; the child must not already have a
	 * parent.
	 */
	public void AddChild(MSVFrame pChild) {
		DebugUtils.Assert(pChild.m_pParent == null);
		pChild.m_pParent = this;
		if (m_pFirstChild == null) {
			m_pFirstChild = pChild;
			m_pLastChild = pChild;
		} else {
			pChild.m_pPrevSibling = m_pLastChild;
			m_pLastChild.m_pNextSibling = pChild;
			m_pLastChild = pChild;
		}
	}

	/**
	 * Sums content lengths before this frame at each level and adds the parent's offset
	 * recursively; the root is at 0. Example: siblings of lengths 3, 5 and 2 under a parent of
	 * length 10, with this as the third, give 8 plus the parent's offset.
	 */
	public int CalcDocumentOffset() {
		MSVFrame pParent = Parent();
		if (pParent == null)
			return 0;
		int sz = 0;
		for (MSVFrame p = pParent.FirstChild(); p != null; p = p.NextSibling())
			sz += p.ContentLength();
		int szmy = 0;
		// When the children cover the parent's whole content, count the preceding
		// sibling frames; otherwise walk the document nodes up to this frame's node.
		if (pParent.ContentLength() == sz) {
			MSVFrame p;
			for (p = pParent.FirstChild(); p != this; p = p.NextSibling())
				szmy += p.ContentLength();
		} else {
			// Here the parent's own node carries content, so the lengths of nodes from the
			// parent's node up to this frame's node are counted instead.
			MSVDocumentNode p;
			for (p = pParent.Content(); p != Content(); p = p.NextInFlow())
				szmy += p.ContentLength();
		}
		return szmy + pParent.CalcDocumentOffset();
	}

	/**
	 * Selects this frame's font on the view as a side effect and keeps its height as the em
	 * coefficient.
	 */
	void CalcEmCoeff(MSVDocViewInternal pDocView) {
		MSVStyle style = new MSVStyle();
		GetStyle(style, MSVStyle.EFlgFont, pDocView);
		pDocView.UseFont(style.fontTypeface, style.fontSize, style.fontStyle,
				style.fontVariant);
		m_nEmCoeff = pDocView.FontHeight();
	}

	/**
	 * Horizontal margins and padding are em values converted to pixels; borders are already
	 * pixels. Example: borders 2 and 1 with no margins or padding give 3. Negative totals clamp to
	 * 0.
	 */
	protected long CalcExtraWidth(MSVDocViewInternal pDocView) {

		CalcEmCoeff(pDocView);

		long widthAdd = 0;
		MSVStyle pStyle = m_pDocumentNode.GetStyle();
		if (pStyle != null) {
			if ((pStyle.mask & MSVStyle.EFlgMargins) != 0) {
				widthAdd += EmToPix(pStyle.leftMargin);
				widthAdd += EmToPix(pStyle.rightMargin);
			}
			if ((pStyle.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(pStyle.leftBorder <= 3);
				widthAdd += pStyle.leftBorder;
				DebugUtils.Assert(pStyle.rightBorder <= 3);
				widthAdd += pStyle.rightBorder;
			}
			if ((pStyle.mask & MSVStyle.EFlgPadding) != 0) {
				widthAdd += EmToPix(pStyle.leftPadding);
				widthAdd += EmToPix(pStyle.rightPadding);
			}
		}
		return (widthAdd < 0) ? 0 : widthAdd;
	}

	/**
	 * Takes the widest minimum and maximum among children, not their sum, matching Reflow stacking
	 * children vertically, then adds this frame's horizontal insets. A leaf reports only its
	 * insets.
	 */
	public void CalcWidths(MSVDocViewInternal pDocView,
			IntRef pMinWidth, IntRef pMaxWidth) {
		CalcEmCoeff(pDocView);
		pMinWidth.value = 0;
		pMaxWidth.value = 0;
		IntRef r = new IntRef();
		IntRef m = new IntRef();
		for (MSVFrame p = m_pFirstChild; p != null; p = p.NextSibling()) {
			p.CalcWidths(pDocView, r, m);
			if (pMinWidth.value < r.value)
				pMinWidth.value = r.value;
			if (pMaxWidth.value < m.value)
				pMaxWidth.value = m.value;
		}
		// CalcExtraWidth reruns CalcEmCoeff, so this frame's font replaces whichever font the last
		// child selected.
		long widthadd = CalcExtraWidth(pDocView);
		pMinWidth.value += widthadd;
		pMaxWidth.value += widthadd;
	}

	public MSVDocumentNode Content() {
		return m_pDocumentNode;
	}

	public int ContentLength() {
		return m_nContentLength;
	}

	/**
	 * Hit test: with checkRange, points outside the client rect, edges inclusive, give null. A
	 * leaf reports offset 0 in its own node.
	 */
	public MSVFrame ContentOffsetFromPoint(MSVDocViewInternal pDocView,
			int x, int y, ContentOffsetFromPointResult pResult,
			boolean checkRange) {
		if (checkRange) {
			if (x < clientRectLeft()
					|| x > clientRectLeft() + clientRectWidth())
				return null;
			if (y < clientRectTop()
					|| y > clientRectTop() + clientRectHeight())
				return null;
		}
		MSVFrame ret;
		MSVFrame p = FirstChild();
		if (p == null) {
			pResult.offset = 0;
			pResult.content = Content();
			ret = this;
		} else {
			// A child as high as the client area means children are laid out horizontally.
			boolean in_rows = (p.getHeight() == clientRectHeight());
			// Picks the first child whose right (or bottom) edge passes the point, else the last
			// child. Example: bottoms 20, 40, 60 with y=45 choose the third; y=70 also gives the
			// third.
			if (in_rows) {
				while (p != LastChild() && p.m_brx <= x)
					p = p.NextSibling();
			} else {
				while (p != LastChild() && p.m_bry <= y)
					p = p.NextSibling();
			}
			ret = p.ContentOffsetFromPoint(pDocView, x, y, pResult, checkRange);
		}
		return ret;
	}

	/**
	 * An empty intersection skips the whole subtree; children draw clipped to this frame's visible
	 * part, after its own background and borders.
	 */
	public void Draw(MSVRect pr, MSVDocViewInternal pDocView) {
		MSVRect actdrect = pr.Intersection(m_tlx, m_tly, m_brx, m_bry);
		if (actdrect.getWidth() == 0)
			return;
		if (actdrect.getHeight() == 0)
			return;
		Redraw(actdrect, pDocView);
		for (MSVFrame p = m_pFirstChild; p != null; p = p.m_pNextSibling)
			p.Draw(actdrect, pDocView);
	}

	public int EmToPix(int x) {
		return MSVDocViewInternal.EmToPix(x, m_nEmCoeff);
	}

	/**
	 * Returns the node of the frame that follows this subtree in flow order, climbing ancestors
	 * until one has a next sibling, or null at the end of the tree.
	 */
	public MSVDocumentNode EndDocNode() {
		MSVFrame p = this;
		while (p.NextSibling() == null) {
			p = p.Parent();
			if (p == null)
				return null;
		}
		return p.NextSibling().m_pDocumentNode;
	}

	public MSVFrame FirstChild() {
		return m_pFirstChild;
	}

	/**
	 * The next sibling is saved first because the recursive call clears the child's sibling link.
	 */
	public void FreeMSVFrame() {
		for (MSVFrame p = m_pFirstChild, pNext; p != null; p = pNext) {
			pNext = p.m_pNextSibling;
			p.FreeMSVFrame();
		}
		m_pParent = null;
		m_pFirstChild = null;
		m_pLastChild = null;
		m_pPrevSibling = null;
		m_pNextSibling = null;
		m_pDocumentNode = null;
	}

	/**
	 * Finds the deepest frame holding the offset, then walks nodes from that frame's node, bounded
	 * by EndDocNode so the walk cannot enter later frames' content. newOffset receives the offset
	 * inside the returned node.
	 */
	public MSVDocumentNode GetDocNodeByOffset(int offset, IntRef newOffset) {

		MSVDocumentNode pEnd = EndDocNode();

		IntRef goff = new IntRef(offset);
		MSVFrame pf = GetFrameByOffset(offset, goff);
		// goff now holds the offset relative to the frame found.
		offset = (int) goff.value;
		if(pf==null)
			return null;
		for (MSVDocumentNode pNode = pf.Content(); pNode != null; pNode = NextDocNode(
				pNode, pEnd)) {
			if (offset < pNode.ContentLength()) {
				newOffset.value = offset;
				return pNode;
			}
			offset -= pNode.ContentLength();
		}
		return null;
	}

	/**
	 * Descends into the child holding the offset, converting it to child-relative. Example:
	 * children of lengths 4 and 6 with offset 7 reach the second child with 3. An offset past all
	 * children returns this frame; one at or beyond ContentLength returns null.
	 */
	public MSVFrame GetFrameByOffset(int offset, IntRef newOffset) {
		if (ContentLength() > offset) {

			newOffset.value = offset;
			for (MSVFrame p = FirstChild(); p != null; p = p.NextSibling()) {
				if (offset < p.ContentLength()) {

					return p.GetFrameByOffset(offset, newOffset);
				}
				offset -= p.ContentLength();
			}
			return this;
		}
		return null;
	}

	/**
	 * Finds the deepest frame whose vertical span includes y, edges inclusive, checking this frame
	 * and its later siblings. On a match it descends and stops checking that frame's siblings, so
	 * on a shared edge the earlier frame wins.
	 */
	public MSVFrame GetFrameByY(int y) {

		MSVFrame pFrame = null;
		MSVFrame p = this;
		while (p != null) {
			if (p.m_tly <= y && y <= p.m_bry) {
				pFrame = p;
				p = p.FirstChild();
			} else {
				p = p.NextSibling();
			}
		}
		return pFrame;
	}

	/**
	 * Offsets in the node content between this frame's node and its first child's node, and any
	 * leaf, map to the top-left corner; offsets past every child map to the client rect's
	 * bottom-right corner.
	 */
	public MSVPoint GetPointFromOffset(MSVDocViewInternal pDocView, int offset) {

		MSVFrame p = FirstChild();
		if (p == null)
			return new MSVPoint(m_tlx, m_tly);
		for (MSVDocumentNode pNode = Content(); pNode != p.Content(); pNode = pNode
				.NextInFlow()) {
			if (offset < pNode.ContentLength())
				return new MSVPoint(m_tlx, m_tly);
			offset -= pNode.ContentLength();
		}

		for (; p != null; p = p.NextSibling()) {
			if (p.ContentLength() > offset) {

				return p.GetPointFromOffset(pDocView, offset);
			}
			offset -= p.ContentLength();
		}
		return new MSVPoint(this.clientRectLeft() + this.clientRectWidth(),
				this.clientRectTop() + this.clientRectHeight());
	}

	public void GetStyle(MSVStyle ret, int mergeFlags,
			MSVDocViewInternal pDocView) {
		Content().GetMergedStyle(ret, mergeFlags);
		ret.MergeWith(pDocView.DefaultStyle(), mergeFlags);
	}

	/**
	 * Inclusive on all four edges.
	 */
	public boolean IsInRect(int x, int y) {
		return m_tlx <= x && x <= m_brx && m_tly <= y
				&& y <= m_bry;
	}

	public MSVFrame LastChild() {
		return m_pLastChild;
	}

	/**
	 * A plain frame reports no lines; LineHeight and LineLength trip DebugUtils.Assert(false) when
	 * reached.
	 */
	public int LineCount() {
		return 0;
	}

	public int LineHeight(int line) {
		DebugUtils.Assert(false);
		return this.clientRectHeight();
	}

	public int LineLength(int line) {
		DebugUtils.Assert(false);
		return this.ContentLength();
	}

	/**
	 * Climbs while the frame is the last child or shares its top with its next sibling, meaning
	 * side by side; a next sibling with another top or a zero height starts the next row and is
	 * entered. Inside, stacked children (last child lower than the parent's top) lead to the first
	 * child; a row of children is scanned right while the next one begins left of this frame's
	 * right edge.
	 */
	public MSVFrame LowerNeighbour() {
		MSVFrame p = this;
		for (;;) {
			if (p.NextSibling() != null) {
				if (p.getHeight() == 0
						|| p.NextSibling().m_tly != p.m_tly) {
					p = p.NextSibling();
					for (;;) {
						if (p.FirstChild() == null)
							return p;
						if (p.LastChild().m_tly > p.m_tly) {

							p = p.FirstChild();
						} else {
							p = p.FirstChild();
							while (p.NextSibling() != null
									&& p.NextSibling().m_tlx < m_brx)
								p = p.NextSibling();
						}
					}
				} else {

					DebugUtils.Assert(p.NextSibling().m_tlx > p.m_tlx);
					DebugUtils.Assert(p.Parent().m_tly == p.m_tly);
					p = p.Parent();
				}
			} else
				p = p.Parent();
			if (p == null)
				return null;
		}
	}

	/**
	 * Pre-order successor: first child, otherwise the next sibling of the nearest ancestor-or-self
	 * that has one; null after the last frame.
	 */
	public MSVFrame NextInFlow() {
		MSVFrame p;

		if (FirstChild() == null) {
			for (p = this; p != null; p = p.Parent()) {
				if (p.NextSibling() != null)
					return p.NextSibling();
			}
			return p;
		} else {
			p = FirstChild();
			return p;
		}
	}

	public MSVFrame NextSibling() {
		return m_pNextSibling;
	}

	public MSVFrame Parent() {
		return m_pParent;
	}

	/**
	 * Reverse pre-order: the deepest last descendant of the previous sibling, otherwise the
	 * parent.
	 */
	public MSVFrame PrevInFlow() {
		MSVFrame p;
		if (PrevSibling() != null) {
			for (p = PrevSibling(); p.LastChild() != null; p = p.LastChild())
				;
			return p;
		} else
			return Parent();
	}

	public MSVFrame PrevSibling() {
		return m_pPrevSibling;
	}

	/**
	 * Margins shrink the outer box without checking EFlgMargins; border strips are drawn in pixels
	 * and the background fills the rest, clipped to pr.
	 */
	void Redraw(MSVRect pr, MSVDocViewInternal pDocView) {
		MSVStyle pStyle = m_pDocumentNode.GetStyle();
		if (pStyle != null) {
			int left = m_tlx;
			int top = m_tly;
			int right = m_brx;
			int bottom = m_bry;
			left += EmToPix(pStyle.leftMargin);
			top += EmToPix(pStyle.topMargin);
			right -= EmToPix(pStyle.rightMargin);
			bottom -= EmToPix(pStyle.bottomMargin);
			// Top and bottom borders span the full width; the background fills inside all borders.
			int innerLeft = left;
			int innerRight = right;
			if ((pStyle.mask & MSVStyle.EFlgBorder) != 0) {
				pDocView.SetPenColor(pStyle.borderColor);
				pDocView.SetBrushColor(pStyle.borderColor);
				if (pStyle.leftBorder != 0) {
					pDocView.DrawRect(left, top, left + pStyle.leftBorder,
							bottom);
					innerLeft += pStyle.leftBorder;
				}
				if (pStyle.rightBorder != 0) {
					pDocView.DrawRect(right - pStyle.rightBorder, top, right,
							bottom);
					innerRight -= pStyle.rightBorder;
				}
				if (pStyle.topBorder != 0) {
					pDocView.DrawRect(left, top, right, top + pStyle.topBorder);
					// Moving top past the top border keeps the background from painting over it;
					// bottom is handled the same way.
					top += pStyle.topBorder;
				}
				if (pStyle.bottomBorder != 0) {
					pDocView.DrawRect(left, bottom - pStyle.bottomBorder,
							right, bottom);
					bottom -= pStyle.bottomBorder;
				}
			}
			if ((pStyle.mask & MSVStyle.EFlgBackColor) != 0) {
				pDocView.SetPenColor(pStyle.backColor);
				pDocView.SetBrushColor(pStyle.backColor);
				MSVRect pt = pr.Intersection(innerLeft, top, innerRight, bottom);
				pDocView.DrawRect(pt.tlx, pt.tly, pt.brx,
						pt.bry);
			}
		}
	}

	/**
	 * Returns false as soon as a child fails, leaving later children unplaced and this frame's
	 * size unchanged. Example: children of heights 10 and 15 sit at client top and top+10, and the
	 * client height becomes 25.
	 */
	public boolean Reflow(MSVDocViewInternal pDocView) {
		CalcEmCoeff(pDocView);
		MSVFrame pCurrentChild;
		pCurrentChild = m_pFirstChild;
		// clientRectWidth converts em insets, so CalcEmCoeff must run before this line.
		int maxwidth = clientRectWidth();
		int y = 0;
		int left = clientRectLeft();
		int top = clientRectTop();
		int itemIndex = 0;
		// Content length starts with this frame's own node and gains each child's length below.
		m_nContentLength = Content().ContentLength();
		for (; pCurrentChild != null; pCurrentChild = pCurrentChild.m_pNextSibling) {

			pCurrentChild.SetPosition(left, top + y);
			// Children get the full client width before their own reflow but keep their height; a
			// child that grows wider widens this frame.
			pCurrentChild.SetSize(maxwidth, pCurrentChild.getHeight());
			// List item nodes get their running index within this frame.
			if (pCurrentChild.Content().Type() == MSVDocumentNode.EListItem) {
				((MSVListItemFrame) pCurrentChild).SetItemIndex(itemIndex);
				itemIndex++;
			}
			boolean childRes;
			childRes = pCurrentChild.Reflow(pDocView);

			if (!childRes) {
				return false;
			}

			y += pCurrentChild.getHeight();
			if (maxwidth < pCurrentChild.getWidth())
				maxwidth = pCurrentChild.getWidth();
			m_nContentLength += pCurrentChild.ContentLength();
		}
		SetClientWidth(maxwidth);
		SetClientHeight(y);
		return true;
	}

	/**
	 * Reverses clientRectHeight by adding the vertical insets. Example: top and bottom borders of
	 * 1 and 2 with no margins or padding turn 25 into 28.
	 */
	public void SetClientHeight(int height) {
		MSVStyle pStyle = m_pDocumentNode.GetStyle();
		if (pStyle != null) {
			if ((pStyle.mask & MSVStyle.EFlgMargins) != 0) {
				height += EmToPix(pStyle.topMargin);
				height += EmToPix(pStyle.bottomMargin);
			}
			if ((pStyle.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(pStyle.topBorder <= 3);
				DebugUtils.Assert(pStyle.bottomBorder <= 3);
				height += pStyle.topBorder + pStyle.bottomBorder;
			}
			if ((pStyle.mask & MSVStyle.EFlgPadding) != 0) {
				height += EmToPix(pStyle.topPadding);
				height += EmToPix(pStyle.bottomPadding);
			}
		}
		SetSize(getWidth(), height);
	}

	public void SetClientWidth(int width) {
		MSVStyle pStyle = m_pDocumentNode.GetStyle();
		if (pStyle != null) {
			if ((pStyle.mask & MSVStyle.EFlgMargins) != 0) {
				width += EmToPix(pStyle.leftMargin);
				width += EmToPix(pStyle.rightMargin);
			}
			if ((pStyle.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(pStyle.leftBorder <= 3);
				DebugUtils.Assert(pStyle.rightBorder <= 3);
				width += pStyle.leftBorder + pStyle.rightBorder;
			}
			if ((pStyle.mask & MSVStyle.EFlgPadding) != 0) {
				width += EmToPix(pStyle.leftPadding);
				width += EmToPix(pStyle.rightPadding);
			}
		}
		SetSize(width, getHeight());
	}

	/**
	 * Moves the top-left corner and keeps the current width and height.
	 */
	public void SetPosition(int left, int top) {
		int width = getWidth();
		int height = getHeight();

		m_tlx = left;
		m_tly = top;

		SetSize(width, height);
	}

	/**
	 * Width and height are measured from the current top-left corner.
	 */
	public void SetSize(int width, int height) {

		m_brx = m_tlx + width;
		m_bry = m_tly + height;
	}

	/**
	 * Mirror of LowerNeighbour with previous siblings; a stacked previous frame leads to its last
	 * child, a row to its first child scanned right by this frame's right edge.
	 */
	public MSVFrame UpperNeighbour() {
		MSVFrame p = this;
		for (;;) {
			if (p.PrevSibling() != null) {
				if (p.PrevSibling().getHeight() == 0
						|| p.PrevSibling().m_tly != p.m_tly) {
					p = p.PrevSibling();
					for (;;) {
						if (p.LastChild() == null)
							return p;
						if (p.LastChild().m_tly > p.m_tly) {

							p = p.LastChild();
						} else {
							p = p.FirstChild();
							while (p.NextSibling() != null
									&& p.NextSibling().m_tlx < m_brx)
								p = p.NextSibling();
						}
					}
				} else {

					DebugUtils.Assert(p.PrevSibling().m_tlx < p.m_tlx);
					DebugUtils.Assert(p.Parent().m_tly == p.m_tly);
					p = p.Parent();
				}
			} else
				p = p.Parent();
			if (p == null)
				return null;
		}
	}

	/**
	 * Clamped at 0 so insets larger than the box cannot give a negative height; clientRectWidth
	 * clamps the same way, while clientRectLeft and clientRectTop only shift the corner.
	 */
	public int clientRectHeight() {
		int height = getHeight();
		MSVStyle pStyle = m_pDocumentNode.GetStyle();
		if (pStyle != null) {
			if ((pStyle.mask & MSVStyle.EFlgMargins) != 0) {
				height -= EmToPix(pStyle.topMargin);
				height -= EmToPix(pStyle.bottomMargin);
			}
			if ((pStyle.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(pStyle.topBorder <= 3);
				DebugUtils.Assert(pStyle.bottomBorder <= 3);
				height -= pStyle.topBorder + pStyle.bottomBorder;
			}
			if ((pStyle.mask & MSVStyle.EFlgPadding) != 0) {
				height -= EmToPix(pStyle.topPadding);
				height -= EmToPix(pStyle.bottomPadding);
			}
		}
		return (height < 0) ? 0 : height;
	}

	public int clientRectLeft() {
		int left = m_tlx;
		MSVStyle pStyle = m_pDocumentNode.GetStyle();
		if (pStyle != null) {
			if ((pStyle.mask & MSVStyle.EFlgMargins) != 0) {
				left += EmToPix(pStyle.leftMargin);
			}
			if ((pStyle.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(pStyle.leftBorder <= 3);
				left += pStyle.leftBorder;
			}
			if ((pStyle.mask & MSVStyle.EFlgPadding) != 0) {
				left += EmToPix(pStyle.leftPadding);
			}
		}
		return left;
	}

	public int clientRectTop() {
		int top = m_tly;
		MSVStyle pStyle = m_pDocumentNode.GetStyle();
		if (pStyle != null) {
			if ((pStyle.mask & MSVStyle.EFlgMargins) != 0) {
				top += EmToPix(pStyle.topMargin);
			}
			if ((pStyle.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(pStyle.topBorder <= 3);
				top += pStyle.topBorder;
			}
			if ((pStyle.mask & MSVStyle.EFlgPadding) != 0) {
				top += EmToPix(pStyle.topPadding);
			}
		}
		return top;
	}

	public int clientRectWidth() {
		int width = getWidth();
		MSVStyle pStyle = m_pDocumentNode.GetStyle();
		if (pStyle != null) {
			if ((pStyle.mask & MSVStyle.EFlgMargins) != 0) {
				width -= EmToPix(pStyle.leftMargin);
				width -= EmToPix(pStyle.rightMargin);
			}
			if ((pStyle.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(pStyle.leftBorder <= 3);
				DebugUtils.Assert(pStyle.rightBorder <= 3);
				width -= pStyle.leftBorder + pStyle.rightBorder;
			}
			if ((pStyle.mask & MSVStyle.EFlgPadding) != 0) {
				width -= EmToPix(pStyle.leftPadding);
				width -= EmToPix(pStyle.rightPadding);
			}
		}
		return (width < 0) ? 0 : width;
	}

	public int getHeight() {
		return m_bry - m_tly;
	}

	public int getWidth() {
		return m_brx - m_tlx;
	}

	/**
	 * Tree links, maintained by AddChild and cleared by FreeMSVFrame.
	 */
	MSVFrame m_pParent;
	MSVFrame m_pFirstChild;
	MSVFrame m_pLastChild;
	MSVFrame m_pPrevSibling;
	MSVFrame m_pNextSibling;
	
	MSVDocumentNode m_pDocumentNode;

	/**
	 * Outer box corners; getWidth and getHeight are their differences.
	 */
	public int m_bry;
	public int m_brx;
	public int m_tly;
	public int m_tlx;
	/**
	 * Font height from the last CalcEmCoeff, used by every em-to-pixel conversion in this frame.
	 */
	int m_nEmCoeff;
	/**
	 * Own node length plus all children's lengths, set by Reflow.
	 */
	int m_nContentLength;

	/**
	 * Out-parameter of ContentOffsetFromPoint: the node hit and the offset inside it.
	 */
	public static class ContentOffsetFromPointResult {
		MSVDocumentNode content;
		int offset;
	}
}
