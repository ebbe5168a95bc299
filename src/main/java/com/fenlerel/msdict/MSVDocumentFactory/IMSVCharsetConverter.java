/*
 * Contract for decoding bytes from one buffer into chars of another, with resettable state.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

public interface IMSVCharsetConverter 
{
	public void ConvertToUnicode(MSVByteBuffer sourceBuffer, MSVCharBuffer DestinationBuffer);
	public void Reset();
}
