package com.fenlerel.asnView;

public interface IBERDataHandler {
	public void StartElement(int nElement);
	public void EndElement(int nElement);
	public void AddData(byte[] pData, int nPos, int nLen); // write data for current tag
	public void SetAttribute(int nElement, byte[] pData, int nPos, int nLen); // an alternative variant when tag is known
	
	/**
	 * May return null, in which case the tag produces no start, end or attribute events.
	 */
	public BERParser.TTagInfo AppTagInfo(int nAppTag);
}
