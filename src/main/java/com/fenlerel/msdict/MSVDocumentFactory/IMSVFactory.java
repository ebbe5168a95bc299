/*
 * Creates the document factory from a stylesheet and a charset converter.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.asnView.MSVStyleSheet;

public interface IMSVFactory 
{
	public MsvDocumentFactory CrateDocumentFactory (MSVStyleSheet Stylesheet, IMSVCharsetConverter converter);
}
