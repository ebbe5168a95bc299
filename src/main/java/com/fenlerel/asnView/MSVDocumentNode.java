/*
 * Builds a document tree of typed nodes, each holding a type code, optional attributes indexed by
 * the EAttr constants, an optional style and, for text nodes, a char array. Each node links to its
 * parent, first and last child and both siblings, and the append methods update the links on both
 * ends. NextInFlow and PrevInFlow step through the tree in document order, and CalcDocumentOffset
 * sums ContentLength along that walk from the root to find a node's character offset. Attribute
 * lookup, link detection and style merging climb parent links, and text nodes take their style
 * from their parent.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVDocumentNode {	
	/**
	 * Node type codes, used by Type(), ContentLength(), IsWordBreak() and as indexes into the name
	 * table in GetElementName.
	 */
	public static final int EBody = 0;
	public static final int EText = 1;
	public static final int EParagraph = 2;
	public static final int EInlineFormat = 3;
	public static final int ETable = 4;
	public static final int ETableRow = 5;
	public static final int ETableCell = 6;
	public static final int EAnchor = 7;
	public static final int EList = 8;
	public static final int EListItem = 9;
	public static final int ELineBreak = 10;
	public static final int EHiddenBreak = 11;
	public static final int EDiv = 12;
	public static final int EImage = 13;
	public static final int EUnknown = 14;
	
	/**
	 * Attribute slot indexes into the attributes array; EAttrCount sets its size.
	 */
	public static final int EAttrClass = 0;
	public static final int EAttrHref = 1;
	public static final int EAttrName = 2;
	public static final int EAttrLanguage = 3;
	public static final int EAttrSrc = 4;
	
	public static final int EAttrCount = 5;
	
	/**
	 * Allocated only by SetAttribute with a non-null value, so nodes without attributes keep this
	 * null.
	 */
	String attributes[];

	public static MSVDocumentNode Create(int m_Type)
	{
		return new MSVDocumentNode(m_Type);
	}
	
	protected MSVDocumentNode(int type)
	{
		m_Type = type;
	}
	
	public MSVDocumentNode Parent()
	{
		return m_pParent;
	}
	
	public String Attribute(int attr)
	{
		// A node that never had an attribute set reports null for every slot.
		if (attributes != null)
			return attributes[attr];
		return null;
	}
	
	public String InheritedAttribute(int attr)
	{
		MSVDocumentNode node = this;
		do {
			// Text nodes are skipped, and lookup climbs to the first ancestor whose slot is
			// non-null.
			if (node.Type() != EText)
			{
				String s = node.Attribute(attr);
				if (s != null)
					return s;
			}
			node = node.Parent();
		} while (node != null);
		
		return null;
	}
	
	public int CalcDocumentOffset()
	{
		// find the document root
		MSVDocumentNode doc = this;
		while (doc.Parent() != null)
			doc = doc.Parent();
		
		int offset = 0;
		
		// Sums the lengths of all nodes before this one in document order; for body > p > text
		// "abc", br, text "de", the second text gets 0 + 0 + 3 + 1 = 4.
		while (doc != this)
		{
			offset += doc.ContentLength();
			doc = doc.NextInFlow();
		}
		
		return offset;
	}
	
	// returns an upper estimate of the content length
	// (i.e. does not take into account spaces folding)
	public int ContentLength()
	{
		if (Type() == EText)
		{
			// Text counts its chars, breaks and images count as one character, and all container
			// types count zero.
			return (m_arrText == null) ? 0 : m_arrText.length;
		}
		if (Type() == ELineBreak || Type() == EHiddenBreak)
			return 1;
		if (Type() == EImage)
			return 1;
		return 0;
	}
	
	public String ExtractText(int offset, int maxLength)
	{
		DebugUtils.Assert(m_Type == EText);
		
		int len = m_arrText.length;
		String s;
		// An offset equal to the length yields an empty string through the else branch; for length
		// 5, offset 3 and maxLength 10, maxLength is clamped to 2.
		if (offset > len)
			s = "";
		else
		{
			if (maxLength > len - offset)
				maxLength = len - offset;
			s = new String(m_arrText, offset, maxLength);
		}
 
		return s;
	}
	
	public boolean IsLink()
	{
		MSVDocumentNode node = this;
		while (node != null)
		{
			// Only an anchor with an href counts; a named anchor without href does not make its
			// descendants links.
			if ((node.Type() == EAnchor) && node.Attribute(EAttrHref) != null)
				return true;
			node = node.Parent();
		}
		return false;
	}
	
	public int Type()
	{
		return m_Type;
	}
	
	public void RemoveAttribute(int aAttrType)
	{
		SetAttribute(aAttrType, null);
	}
	
	public void SetAttribute(int aAttrType, String aVal)
	{
		// Removing from a node with no attributes array is a no-op, so it is never allocated just
		// to store null.
		if (aVal == null && attributes == null)
			return;
		if (attributes == null)
		{
			attributes = new String[EAttrCount];
		}
		if (aVal != null)
		{
			attributes[aAttrType] = aVal;
		}
		else
			attributes[aAttrType] = null;
	}
	
	public static String GetElementName(int type)
	{
		// Indexed by type code; text and hidden break have no element name, and EUnknown (14)
		// falls past the end and also gets null.
		String[] elementNames = new String[] { "body", null, "p", "span", "table", "tr", "td", "a", "ul", "li", "br", null, "div", "img" };
		if (type < elementNames.length)
			return elementNames[type];
		else
			return null;
	}
	
	public String GetElementName()
	{
		return GetElementName(Type());
	}
	
	public MSVDocumentNode PrevSibling()
	{
		return m_pPrevSibling;
	}
	
	public MSVDocumentNode NextSibling()
	{
		return m_pNextSibling;
	}
	
	public MSVDocumentNode FirstChild()
	{
		return m_pFirstChild;
	}
	
	public MSVDocumentNode LastChild()
	{
		return m_pLastChild;
	}
	
	public void FreeMSVDocumentNode()
	{
		m_arrText = null;
		m_pStyle = null;
		// Unlinks this node from its siblings and moves the parent's first or last child pointer
		// when this node was at an end.
		if (PrevSibling() != null)
			PrevSibling().m_pNextSibling = NextSibling();
		else
		{
			if (Parent() != null)
				Parent().m_pFirstChild = NextSibling();
		}
		if (NextSibling() != null)
			NextSibling().m_pPrevSibling = PrevSibling();
		else
		{
			if (Parent() != null)
				Parent().m_pLastChild = PrevSibling();
		}
		
		// walk the tree to delete subnodes
		MSVDocumentNode n = this;
		while (true)
		{
			if (n.FirstChild() == null)
				if (n == this)
					break;
				else
					n = n.Parent();
			while (n.FirstChild().FirstChild() != null)
				n = n.FirstChild();
			
			MSVDocumentNode firstChild = n.FirstChild();
			firstChild.FreeMSVDocumentNode();
		}
		m_pFirstChild = null;
		m_pLastChild = null;
		m_pPrevSibling = null;
		m_pNextSibling = null;
		m_pParent = null;
	}
	
	public MSVDocumentNode AppendSibling(int newNodeType)
	{
		DebugUtils.Assert(m_pParent != null);
		MSVDocumentNode n =  new MSVDocumentNode(newNodeType);
		// Inserts the new node directly after this one under the same parent, so this node must
		// already have a parent.
		n.m_pParent = m_pParent;
		n.m_pPrevSibling = this;
		n.m_pNextSibling = m_pNextSibling;
		m_pNextSibling = n;
		if (n.m_pNextSibling == null)
			m_pParent.m_pLastChild = n;
		else
			n.m_pNextSibling.m_pPrevSibling = n;
		
		return n;
	}
	
	public MSVDocumentNode AppendChild(MSVDocumentNode pNode)
	{
		DebugUtils.Assert(pNode.Parent() == null);
	
		// The node is added after the current last child; an empty child list makes it both first
		// and last.
		pNode.m_pPrevSibling = m_pLastChild;
		pNode.m_pParent = this;
		if (m_pFirstChild == null)
		{
			m_pLastChild = pNode;
			m_pFirstChild = pNode;
		}
		else
		{
			m_pLastChild.m_pNextSibling = pNode;
			m_pLastChild = pNode;
		}
		return pNode;
	}
	
	public MSVDocumentNode AppendChild(int newNodeType)
	{
		return AppendChild(MSVDocumentNode.Create(newNodeType));
	}
	
	public MSVDocumentNode NextInFlow()
	{
		MSVDocumentNode result;
	
		// now jump one forward from here
		if (FirstChild() == null)
		{
			result = this;
			while (result != null)
			{
				if (result.NextSibling() != null)
				{
					result = result.NextSibling();
					break;
				}
				result = result.Parent();
			}
			return result;
		}
		else
		{
			return FirstChild();
		}
	}
	
	public MSVDocumentNode PrevInFlow()
	{
		MSVDocumentNode result;
	
		// now jump one back from here
		if (PrevSibling() != null)
		{
			result = PrevSibling();
			while (result.LastChild() != null)
				result = result.LastChild();
		}
		else
		{
			result = Parent();
		}
		return result;
	}
	
	public void SetText(String text)
	{
		DebugUtils.Assert(m_Type == EText);
		SetText(text, text.length());
	}
	public void SetText(String text, int len)
	{
		DebugUtils.Assert(m_Type == EText);
		// Replaces any previous text with the first len characters of text.
		m_arrText = new char[len];
		text.getChars(0, len, m_arrText, 0);
	}
	public void AppendText(String text)
	{
		AppendText(text, text.length());
	}
	public void AppendText(String text, int len)
	{
		if (m_arrText == null)
		{
			SetText(text, len);
		}
		else
		{
			int l = m_arrText.length;
			// Grows by copying into a new array; "ab" plus three characters of "cde" gives a
			// five-char array "abcde".
			char[] newText = new char[l + len];
			System.arraycopy(m_arrText, 0, newText, 0, l);
			text.getChars(0, len, newText, l);
			m_arrText = newText;
		}
	}
	public char[] Text()
	{
		return m_arrText;
	}
	
	public MSVStyle GetStyle()
	{
		DebugUtils.Assert(m_Type != EText || m_pStyle == null);
		return m_pStyle;
	}
	public void SetStyle(MSVStyle aStyle)
	{
		DebugUtils.Assert(m_Type != EText);
		m_pStyle = aStyle;
	}
	
	// merges the styles of this node and its ancestors into aStyle
	public void GetMergedStyle(MSVStyle aStyle, int aStyleMergeFlags)
	{
		MSVDocumentNode p;
	
		// Text nodes hold no style, so the parent's style is used as the base.
		if (Type() == EText)
		{
			DebugUtils.Assert(m_pStyle == null);
			p = Parent();
			if (p == null) // should never happen
				return;
		}
		else
			p = this;
		if (p.GetStyle() != null)
			aStyle.Set(p.GetStyle());
	
		if (p.Parent() != null)
			p.Parent().MergeStyle(aStyle, MSVStyle.EFlgMergable & aStyleMergeFlags);
	}
	public boolean IsWordBreak()
	{
		boolean b;
		
		switch (Type())
		{
		// Text and inline elements such as span and anchor continue a word; all other node types
		// break it.
		case MSVDocumentNode.EText:
		case MSVDocumentNode.EInlineFormat:
		case MSVDocumentNode.EAnchor:
		case MSVDocumentNode.EUnknown:
			b = false;
			break;
		default:
			b = true;
		}
	
		return b;
	}
	protected void MergeStyle(MSVStyle s, int mask)
	{
		// Walks from this node up to the root, merging each ancestor's style into s for the masked
		// fields until all of them are set.
		if ((MSVStyle.EFlgMergable & mask) != 0)
		{
	
			// legacy - adjust font size
			int adj = 0;
	
			MSVDocumentNode p = this;
			while (true)
			{
				// FONT adjustment mechanism
				if ((mask & s.mask & MSVStyle.EFlgFontSize) != 0)
				{
					// A relative smaller or larger size becomes a step in adj and is cleared from
					// the mask, so an ancestor's size can be merged in; if that value is also
					// relative, the next pass consumes it too.
					if (s.fontSize == MSVStyle.ESizeSmaller) // low
					{
						adj--;
						s.mask &= ~MSVStyle.EFlgFontSize;
					}
					else if (s.fontSize == MSVStyle.ESizeLarger) 
					{
						adj++;
						s.mask &= ~MSVStyle.EFlgFontSize;
					}
				}
	
				if ((s.mask & mask) == mask)
					break;
				
				if (p.GetStyle() != null)
					s.MergeWith(p.GetStyle(), mask);
				
				p = p.Parent();
				if (p == null)
					break;
			}
			if (adj != 0)
			{
				// The accumulated steps are applied to the final size and clamped to the range
				// from ESizeSuperSmall to ESizeXXLarge.
				if (s.fontSize + adj < MSVStyle.ESizeSuperSmall)
					s.fontSize = MSVStyle.ESizeSuperSmall;
				else if (s.fontSize + adj > MSVStyle.ESizeXXLarge)
					s.fontSize = MSVStyle.ESizeXXLarge;
				else
					s.fontSize += adj;
				DebugUtils.Assert((s.mask & MSVStyle.EFlgFontSize) != 0);
			}
		}
	}
	
	/**
	 * Char content, used only by text nodes.
	 */
	protected char m_arrText[];
	protected int m_Type;
	protected MSVStyle m_pStyle;
	protected MSVDocumentNode m_pParent;
	/**
	 * Tree links kept consistent by the append methods.
	 */
	protected MSVDocumentNode m_pFirstChild, m_pLastChild, m_pNextSibling, m_pPrevSibling;
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Writes children first and then the node's own text, wrapped in the element's tags;
		// nameless types such as text add no tags.
		String name = GetElementName();
		if (name != null)
		{
			sb.append('<');
			sb.append(GetElementName());
			sb.append('>');
		}
		MSVDocumentNode nextChild = FirstChild();
		while (nextChild != null)
		{
			sb.append(nextChild.toString());
			nextChild = nextChild.NextSibling();
		}
		if (m_arrText != null && m_arrText.length > 0)
		{
			sb.append(m_arrText);
		}
		if (name != null)
		{
			sb.append("</");
			sb.append(GetElementName());
			sb.append('>');
		}
		return sb.toString();
	}
}
