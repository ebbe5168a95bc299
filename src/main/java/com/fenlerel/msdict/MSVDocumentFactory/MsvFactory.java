/*
 * Default IMSVFactory: each factory it creates is the Android subclass, which routes listed
 * symbols to a symbol font.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.asnView.MSVStyleSheet;

public class MsvFactory implements IMSVFactory
{

	public MsvDocumentFactory CrateDocumentFactory(MSVStyleSheet Stylesheet, IMSVCharsetConverter converter) 
	{
		return new AndroidMsvDocumentFactory(Stylesheet, converter);
	}

}
