package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;

public class DictV2TOC 
{
	// Node types and attributes used by the TOC document
	private static final int MSV_NT_DOCUMENT = 0;
	private static final int MSV_NT_TEXT = 1;
	private static final int MSV_NT_LINK = 7;
	private static final int MSV_NT_CHILDREN = 8;
	private static final int MSV_NT_PARAGRAPH = 9;
	private static final int MSV_ATTR_HREF = 1;
	private static final int MSV_ATTR_ID = 2;

	/**
	 * m_pRootNode is the document given to SetDocument; m_pCurrentNode is the document or a
	 * paragraph whose sub-items are listed.
	 */
	MSVDocumentNode m_pRootNode;
	MSVDocumentNode m_pCurrentNode;
	
public DictV2TOC()
{
	
}	
public DictV2TOC(MSVDocumentNode pDocument)
{
	SetDocument(pDocument);
}	
private DictV2TOC(MSVDocumentNode pRoot, MSVDocumentNode pCurrent)
{
	m_pRootNode = pRoot;
	m_pCurrentNode = pCurrent;
}
public void SetDocument(MSVDocumentNode pDocument)
{
	// A null document leaves both nodes null, so ItemCount returns 0.
	m_pRootNode = m_pCurrentNode = null;
	if (pDocument != null)
	{
		DebugUtils.Assert(pDocument.Type() == MSV_NT_DOCUMENT && pDocument.LastChild() != null);
		DebugUtils.Assert(pDocument.LastChild() == pDocument.FirstChild());
		DebugUtils.Assert(pDocument.LastChild().Type() == MSV_NT_CHILDREN);
		m_pRootNode = m_pCurrentNode = pDocument;
	}
}
public int ItemCount()
{
	int nCount = 0;
	
	if (m_pCurrentNode != null)
	{
		DebugUtils.Assert(m_pCurrentNode.Type() == MSV_NT_DOCUMENT || m_pCurrentNode.Type() == MSV_NT_PARAGRAPH);
		MSVDocumentNode pCurrentChild = m_pCurrentNode.LastChild();
		DebugUtils.Assert(pCurrentChild != null);
		
		// A paragraph whose last child is not a CHILDREN node is a leaf and has no items.
		if (pCurrentChild.Type() == MSV_NT_CHILDREN)
		{
			MSVDocumentNode pCurrentItem = pCurrentChild.FirstChild();
			
			while (pCurrentItem != null)
			{
				DebugUtils.Assert(pCurrentItem.Type() == MSV_NT_PARAGRAPH);
				pCurrentItem = pCurrentItem.NextSibling();
				nCount++;
			}
		}
	}
	
	return nCount;
}
public String Id()
{
	return ItemId(m_pCurrentNode);
}
public String ItemId(int nItem)
{
	return ItemId(ItemAtIndex(nItem));
}
public String Text()
{
	return ItemText(m_pCurrentNode);
}
public String ItemText(int nItem)
{
	return ItemText(ItemAtIndex(nItem));
}
/**
 * Searches every paragraph in flow order, not only the current level; returns null for a null id
 * or when none matches.
 */
public String TextById(String artCode)
{
	String pszRet = null;
	
	if (artCode != null)
	{
		MSVDocumentNode pRun = m_pRootNode;
		
		while (pRun != null)
		{
			if (pRun.Type() == MSV_NT_PARAGRAPH)
			{
				String pszId = ItemId(pRun);
				
				if (pszId != null && pszId.compareTo(artCode) == 0)
				{
					pszRet = ItemText(pRun);
					break;
				}
			}
			pRun = pRun.NextInFlow();
		}
	}
	return pszRet;
}
public int Index()
{
	int nCount = 0;
	DebugUtils.Assert(m_pCurrentNode != null);
	DebugUtils.Assert(m_pCurrentNode.Type() == MSV_NT_PARAGRAPH);
	// The parent of a paragraph is its CHILDREN node, so counting the siblings before it gives its
	// index. Example: the third item yields 2.
	MSVDocumentNode pPrevNode = m_pCurrentNode.Parent();
	if (pPrevNode != null)
	{
		MSVDocumentNode pCurrentNode = pPrevNode.FirstChild();
		nCount = 0;
		while (pCurrentNode != m_pCurrentNode)
		{
			nCount++;
			pCurrentNode = pCurrentNode.NextSibling();
			DebugUtils.Assert(pCurrentNode != null);
		}
	}
	else
		nCount = 0;
	
	return nCount;
}
public boolean IsExpandable(int nItem)
{
	return ItemAtIndex(nItem).LastChild().Type() == MSV_NT_CHILDREN; 
}
public boolean HasAttachedDocument(int nItem)
{
	MSVDocumentNode pNode = ItemAtIndex(nItem);
	IntRef record = new IntRef();
	// One IntRef serves both outputs because only the returned flag is wanted.
	return (GetItemArticleData(pNode, record, record));
}
public void ExpandItem(int nItem)
{
	DebugUtils.Assert(IsExpandable(nItem));
	m_pCurrentNode = ItemAtIndex(nItem);
}
/**
 * The new view starts at the item but keeps this root, so its Collapse can climb back past the
 * item.
 */
public DictV2TOC GetChildTOC(int nItem)
{
	DebugUtils.Assert(IsExpandable(nItem));
	
	return new DictV2TOC(m_pRootNode, ItemAtIndex(nItem));
}
public void Collapse()
{
	DebugUtils.Assert(m_pCurrentNode != null);
	DebugUtils.Assert(m_pCurrentNode.Type() == MSV_NT_DOCUMENT
			|| m_pCurrentNode.Type() == MSV_NT_PARAGRAPH);

	// Climbs two levels: from the paragraph to its CHILDREN node, then to the paragraph or
	// document that owns it. At the root nothing changes.
	if (m_pCurrentNode != m_pRootNode)
	{
		m_pCurrentNode = m_pCurrentNode.Parent();
		DebugUtils.Assert(m_pCurrentNode.Type() == MSV_NT_CHILDREN);
		m_pCurrentNode = m_pCurrentNode.Parent();
		DebugUtils.Assert(m_pCurrentNode.Type() == MSV_NT_DOCUMENT
				|| m_pCurrentNode.Type() == MSV_NT_PARAGRAPH);
	}
}
public boolean CanCollapse()
{
	return (m_pCurrentNode != m_pRootNode);
}
public boolean GetItemArticleData(int n, IntRef pnRecord, IntRef pnOffset)
{
	return (GetItemArticleData(ItemAtIndex(n), pnRecord, pnOffset));
}
public boolean GetArticleData(IntRef pnRecord, IntRef pnOffset)
{
	return (GetItemArticleData(m_pCurrentNode, pnRecord, pnOffset));
}
/**
 * Returns false for a null id or when no paragraph's id matches, leaving the outputs unchanged.
 */
public boolean GetArticleDataById(String artCode, IntRef pnRecord, IntRef pnOffset)
{
	if (artCode == null)
		return false;
	
	MSVDocumentNode pRun = m_pRootNode;
	
	while (pRun != null)
	{
		if (pRun.Type() == MSV_NT_PARAGRAPH)
		{
			String pszId = ItemId(pRun);
			
			if (pszId != null && pszId.compareTo(artCode) == 0)
				return (GetItemArticleData(pRun, pnRecord, pnOffset));
		}
		pRun = pRun.NextInFlow();
	}
	
	return false;
}
/**
 * Matches on item text instead of id; the first paragraph in flow order with equal text wins.
 */
public boolean GetArticleDataByText(String artText, IntRef pnRecord, IntRef pnOffset)
{
	if (artText == null)
		return false;
	
	MSVDocumentNode pRun = m_pRootNode;
	
	while (pRun != null)
	{
		if (pRun.Type() == MSV_NT_PARAGRAPH)
		{
			String pszText = ItemText(pRun);
			
			if (pszText != null && pszText.compareTo(artText) == 0)
				return (GetItemArticleData(pRun, pnRecord, pnOffset));
		}
		pRun = pRun.NextInFlow();
	}
	
	return false;
}
protected static String ItemId(MSVDocumentNode pNode)
{
    String pszId = null;
	
	DebugUtils.Assert(pNode != null);
	DebugUtils.Assert(pNode.Type() == MSV_NT_PARAGRAPH);
	
	pNode = pNode.FirstChild();
	DebugUtils.Assert(pNode != null);
	DebugUtils.Assert(pNode.NextSibling() == null || pNode.NextSibling().Type() == MSV_NT_CHILDREN);
	
	// A link's id attribute takes priority; without one, or for a plain text item, the text itself
	// serves as the id.
	if (pNode.Type() == MSV_NT_LINK)
	{
		pszId = pNode.Attribute(MSV_ATTR_ID);
		if (pszId != null) // 2. id
			return pszId; 
		pNode = pNode.FirstChild(); // 3. text
	}
	
	DebugUtils.Assert(pNode != null);
	DebugUtils.Assert(pNode.Type() == MSV_NT_TEXT);
	pszId = new String(pNode.Text());
	
	return pszId; 
}
protected static String ItemText(MSVDocumentNode pNode)
{
	DebugUtils.Assert(pNode != null);
	DebugUtils.Assert(pNode.Type() == MSV_NT_PARAGRAPH);
	
	pNode = pNode.FirstChild();
	DebugUtils.Assert(pNode != null);
	DebugUtils.Assert(pNode.NextSibling() == null || pNode.NextSibling().Type() == MSV_NT_CHILDREN);

	if (pNode.Type() == MSV_NT_LINK)
	{
		pNode = pNode.FirstChild(); 
		DebugUtils.Assert(pNode != null && pNode.NextSibling() == null);
	}

	DebugUtils.Assert(pNode.Type() == MSV_NT_TEXT);
	return new String(pNode.Text()); 
}
protected MSVDocumentNode ItemAtIndex(int nItem)
{
	DebugUtils.Assert(nItem < ItemCount());
	DebugUtils.Assert(m_pCurrentNode.Type() == MSV_NT_DOCUMENT
			|| m_pCurrentNode.Type() == MSV_NT_PARAGRAPH);
	// Items are the children of the CHILDREN node that is the current node's last child; the
	// wanted item is reached by stepping nItem siblings.
	MSVDocumentNode pCurrentNode = m_pCurrentNode.LastChild().FirstChild();
	
	while (nItem > 0)
	{
		pCurrentNode = pCurrentNode.NextSibling();
		nItem--;
	}
	
	return pCurrentNode;
}
protected static boolean GetItemArticleData(MSVDocumentNode pNode, IntRef pnRecord, IntRef pnOffset)
{
	DebugUtils.Assert(pNode != null);
	DebugUtils.Assert(pNode.Type() == MSV_NT_PARAGRAPH);
	
	pNode = pNode.FirstChild();
	DebugUtils.Assert(pNode != null);
	DebugUtils.Assert(pNode.Type() == MSV_NT_TEXT || pNode.Type() == MSV_NT_LINK);
	DebugUtils.Assert(pNode.NextSibling() == null || pNode.NextSibling().Type() == MSV_NT_CHILDREN);
	
	// Plain text items and links without href have no article; the outputs are then left
	// untouched.
	if (pNode.Type() != MSV_NT_LINK)
		return false;
	
	String pszUrl = pNode.Attribute(MSV_ATTR_HREF);
	if (pszUrl == null)
		return false;
	DebugUtils.Assert(pszUrl.startsWith("rec://"));
	
	// Parse "rec://<record>/<offset>"
	int i = 6;
	
	pnRecord.value = 0;
	for (; pszUrl.charAt(i) >= '0' && pszUrl.charAt(i) <= '9'; i++)
	{
		pnRecord.value *= 10;
		pnRecord.value += (pszUrl.charAt(i) - '0');
	}
	i++;
	
	pnOffset.value = 0;
	for (; i < pszUrl.length() && pszUrl.charAt(i) >= '0' && pszUrl.charAt(i) <= '9'; i++)
	{
		pnOffset.value *= 10;
		pnOffset.value += (pszUrl.charAt(i) - '0');
	}
	
	return true;
}
}
