package com.fenlerel.asnView;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MSVDocumentNodeTest {
	/** A node put between two siblings is reached walking back from the later one, and freeing that one keeps it. */
	@Test
	public void appendSiblingBetweenTwoNodes() {
		MSVDocumentNode p = MSVDocumentNode.Create(MSVDocumentNode.EParagraph);
		MSVDocumentNode first = p.AppendChild(MSVDocumentNode.EText);
		MSVDocumentNode last = p.AppendChild(MSVDocumentNode.ELineBreak);
		MSVDocumentNode middle = first.AppendSibling(MSVDocumentNode.EText);
		assertSame(middle, last.PrevInFlow());
		last.FreeMSVDocumentNode();
		assertSame(middle, p.LastChild());
	}
}
