package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

/*  Creates the frame tree from a document tree
*/
public class MSVFrameFactory
{
  /** The root frame
   */
  MSVFrame m_pRoot;

  /** The current frame
   */
  MSVFrame m_pCurrent;

  /** The current text frame
  */
  private MSVTextFrame m_pCurrentTextFrame;

  /** The last text node
   */
  private MSVDocumentNode m_pLastTextNode;


  /**
   * Closes the open text frame, if any: records the last node it covers and moves the current
   * position back to its parent. Does nothing when no text frame is open, so callers may call it
   * unconditionally.
   */
  protected void AddTextFrame() 
  {
      if (m_pCurrentTextFrame != null) {
          DebugUtils.Assert(m_pCurrent == m_pCurrentTextFrame);
          m_pCurrentTextFrame.SetLastNode(m_pLastTextNode);  
          m_pCurrent = m_pCurrentTextFrame.Parent();
          m_pCurrentTextFrame = null;
      }
  }

  /**
   * Walks the subtree of pNode depth-first without recursion. StartElement is called on entry to
   * every node and EndElement on exit, including pNode itself. Returns false as soon as a frame
   * cannot be created, and m_pRoot may then hold a partial tree.
   */
  boolean Build(MSVDocumentNode pNode) {
    
    MSVDocumentNode pCurrentDocNode = pNode;
    DebugUtils.Assert (pNode != null);
    m_pRoot         = MSVFrame.CreateFrame(pNode);
    m_pCurrent      = m_pRoot;
    m_pCurrentTextFrame   = null;
    m_pLastTextNode       = null;
    if(pNode != null)
    for (;;) {
      if ( !StartElement( pCurrentDocNode ) )  // depth-first-search of the MSVDocument tree
                                            // returns false if a frame could not be created
        return false;
      if (pCurrentDocNode.FirstChild() != null)
        pCurrentDocNode    = pCurrentDocNode.FirstChild();  // descend into the children
      else {
        // Climbs back up, closing each node, until a sibling is found or pNode itself has been
        // closed. Siblings of pNode are never visited.
        for (;;) {
          EndElement( pCurrentDocNode );
          if (pCurrentDocNode == pNode)    // we've finished traversing the subtree
            return true;                    // of pNode
          if (pCurrentDocNode.NextSibling() == null)
            pCurrentDocNode = pCurrentDocNode.Parent();
          else {
            pCurrentDocNode = pCurrentDocNode.NextSibling();
            break;
          }
        }
      }
    }
    // Reached only when pNode is null.
    return false;
  }

  /** Returns the frame tree constructed with root node in pNode.<BR>
      The method returns null if it couldn't create the tree.<BR>
      If the method returned null, then the caller does not have to
      free anything.<BR>
   */
  public MSVFrame BuildFrame(MSVDocumentNode pNode) {

    // On failure the partly built tree is released here, so a null result leaves nothing for the
    // caller to free.
    if ( !Build(pNode) ) {
      if (m_pRoot != null)
        m_pRoot.FreeMSVFrame();
      return null; // we couldn't create the frame tree
    }
    return m_pRoot;
  }

  /**
   * Must mirror StartElement. Every type that pushed a frame pops one here, while inline types
   * that joined an open text frame pop nothing.
   */
  void EndElement(MSVDocumentNode pNode) {

    switch (pNode.Type()) {
    case MSVDocumentNode.EBody:
      AddTextFrame();
      DebugUtils.Assert(m_pCurrent == m_pRoot);
      break;
    case MSVDocumentNode.EText:
    case MSVDocumentNode.EInlineFormat:
    case MSVDocumentNode.EAnchor:
    case MSVDocumentNode.ELineBreak:
    case MSVDocumentNode.EHiddenBreak:
      break;
    case MSVDocumentNode.EParagraph:
      AddTextFrame();
      break;
    case MSVDocumentNode.ETable:
    case MSVDocumentNode.ETableRow:
    case MSVDocumentNode.ETableCell:
    case MSVDocumentNode.EList:
    case MSVDocumentNode.EListItem:
    case MSVDocumentNode.EDiv:
      AddTextFrame();
      m_pCurrent = m_pCurrent.Parent();
      break;
    case MSVDocumentNode.EImage:
      // StartElement always places an image inside a text frame, so this pops only the image frame
      // and leaves the text frame open.
      DebugUtils.Assert(m_pCurrentTextFrame != null);
      m_pCurrent = m_pCurrent.Parent();
      break;
    default:
      DebugUtils.Assert(false);
      break;
    }
  }

  /**
   * Returns false only when creating a frame yields null.
   */
  boolean StartElement( MSVDocumentNode pNode ) {

    MSVFrame pNewFrame = null;
    DebugUtils.Assert (m_pCurrent != null);

    switch (pNode.Type()) {
    case MSVDocumentNode.EBody:
      DebugUtils.Assert( ( m_pRoot != null ) && ( m_pRoot == m_pCurrent ));
      return true;
    default:
      DebugUtils.Assert( false );
      // unknown nodes are handled like inline text
    case MSVDocumentNode.EText:
    case MSVDocumentNode.EInlineFormat:
    case MSVDocumentNode.EAnchor:
    case MSVDocumentNode.ELineBreak:
    case MSVDocumentNode.EHiddenBreak:
      m_pLastTextNode = pNode;
      if (m_pCurrentTextFrame != null)  // keep adding to the current text frame
        return true;
      // otherwise start a new text frame
    case MSVDocumentNode.EParagraph:
      // Closes any open text frame first, so the new frame is attached to the text frame's parent
      // and not inside it.
      AddTextFrame();
      m_pCurrentTextFrame = MSVTextFrame.Create(pNode);
      pNewFrame = m_pCurrentTextFrame;
      m_pLastTextNode = pNode;
      break;
    case MSVDocumentNode.ETable:
      AddTextFrame();
      pNewFrame = MSVTableFrame.Create(pNode);
      break;
    case MSVDocumentNode.ETableRow:
      DebugUtils.Assert( m_pCurrentTextFrame == null );
      AddTextFrame();
      pNewFrame = MSVTableRowFrame.Create(pNode);
      break;
    case MSVDocumentNode.ETableCell:
    case MSVDocumentNode.EList:
    case MSVDocumentNode.EDiv:
      AddTextFrame();
      pNewFrame = MSVFrame.CreateFrame(pNode);
      break;
    case MSVDocumentNode.EListItem:
      AddTextFrame();
      pNewFrame = MSVListItemFrame.Create(pNode);
      break;
    case MSVDocumentNode.EImage:
      // An image outside text gets a text frame of its own. That frame stays open, so following
      // inline nodes join it.
      if (m_pCurrentTextFrame == null) {
        m_pCurrentTextFrame = MSVTextFrame.Create(pNode);
        if (m_pCurrentTextFrame == null)
          return false;
        m_pCurrent.AddChild(m_pCurrentTextFrame);  // this will constitute a text
        m_pCurrent = m_pCurrentTextFrame;             // frame in itself
      }
      pNewFrame = MSVImageFrame.CreateImageFrame(pNode);
      m_pLastTextNode = pNode;
      break;
    }

    if (pNewFrame == null)
      return false;
    m_pCurrent.AddChild(pNewFrame);
    m_pCurrent = pNewFrame;
    return true;
  }
}
