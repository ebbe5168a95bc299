package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.IBERDataHandler;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.DictionaryException;

import java.io.UnsupportedEncodingException;

class DictV2Header
{
	/**
	 * One entry of the main, image or variant list, filled field by field from the attributes of
	 * one LIST_ITEM element; szLastPhrase keeps the raw bytes undecoded.
	 */
	protected static class TListRecord
	{
		protected int nRecord;
		protected int nPhraseCount;
		protected byte[] szLastPhrase;
	}

	/**
	 * Indexed by tag number, so entry n must describe the BER constant whose value is n. The
	 * second argument is 0 for the tags StartElement handles as elements and 1 for the tags
	 * SetAttribute reads as values.
	 */
	protected static final BERParser.TTagInfo[] tagInfoArr = {
		new BERParser.TTagInfo(BER.HEADER, 0),
		new BERParser.TTagInfo(BER.SHORT_NAME, 1),
		new BERParser.TTagInfo(BER.TITLE, 0),
		new BERParser.TTagInfo(BER.COPYRIGHT, 0),
		new BERParser.TTagInfo(BER.PRODUCT_ID, 1),
		new BERParser.TTagInfo(BER.SITE_ID, 1),
		new BERParser.TTagInfo(BER.BUNDLE_ID, 1),
		new BERParser.TTagInfo(BER.LIST, 0),
		new BERParser.TTagInfo(BER.LIST_RECORD_COUNT, 1),
		new BERParser.TTagInfo(BER.LIST_ITEM, 0),
		new BERParser.TTagInfo(BER.LIST_ITEM_RECORD, 1),
		new BERParser.TTagInfo(BER.LIST_ITEM_PHRASE_COUNT, 1),
		new BERParser.TTagInfo(BER.LIST_ITEM_LAST_PHRASE, 1),
		new BERParser.TTagInfo(BER.STRCMP_RECORD, 1),
		new BERParser.TTagInfo(BER.CSS_RECORD, 1),
		new BERParser.TTagInfo(BER.ENCODING, 1),
		new BERParser.TTagInfo(BER.SPECIAL_ARTICLES_TOC_RECORD, 1),
		new BERParser.TTagInfo(BER.SPECIAL_ARTICLES_TOC_OFFSET, 1),
		new BERParser.TTagInfo(BER.PUBLISHER, 1),
		new BERParser.TTagInfo(BER.LANGUAGE, 1),
		new BERParser.TTagInfo(BER.SPECIALIZED, 1),
		new BERParser.TTagInfo(BER.IMAGE_LIST, 0),
		new BERParser.TTagInfo(BER.VARIANT_LIST, 0),
		new BERParser.TTagInfo(BER.VARIANT_STRCMP_RECORD, 1),
		new BERParser.TTagInfo(BER.VERSION, 1),
	};

	private String m_szShortName = null;
	private String m_szLanguage = null;
	private String m_szCharset = null;
	private String m_szPublisher = null;
	private byte m_nProductId = 0;
	private byte m_nSiteId = 0;
	private byte m_nBundleId = 0;
	private TListRecord[] m_pList = null;
	private TListRecord[] m_pVariantList = null;
	private TListRecord[] m_pImageList = null;
	private int m_nStrcmpRecord = 0;
	private int m_nVariantStrcmpRecord = 0xffff;
	private int m_nStylesheetRecord = 0;
	private byte[] m_pTitle = null;
	private byte[] m_pCopyright = null;
	/**
	 * 0xffff marks the special-topics table of contents as absent: SpecialTopicsTOC returns false
	 * while the record is at least 0xffff, and a two-byte attribute of exactly 0xffff does the
	 * same.
	 */
	private int m_nSpecialTopicsTOCRecord = 0xffff;
	private int m_nSpecialTopicsTOCOffset = 0xffff;
	private boolean m_bSpecialized = false;
	private int m_nVersion = 0;
	
    public DictV2Header(byte[] data) throws DictionaryCorruptedException 
	{
		HeaderFactory hf = new HeaderFactory();
		hf.InitHeader(data);
	}
    
	/**
	 * Non-static so that its callbacks can assign the outer header's fields directly; its own
	 * fields hold parse state that matters only during one InitHeader call.
	 */
	protected class HeaderFactory implements IBERDataHandler 
	{
		protected final static byte UNKNOWN = 0x00;
		protected final static byte HEADER = 0x01;
		protected final static byte TITLE = 0x02;
		protected final static byte COPYRIGHT = 0x03;
		protected final static byte LIST = 0x04;
		protected final static byte LIST_ITEM = 0x05;
		protected final static byte IMAGE_LIST = 0x06;
		protected final static byte IMAGE_LIST_ITEM = 0x07;
		protected final static byte VARIANT_LIST = 0x08;
		protected final static byte VARIANT_LIST_ITEM = 0x09;
		
		protected byte m_nParsingState;
		private int m_nNestingLevel;
		private byte[] m_pData;
		/**
		 * Index of the record that item attributes fill; it is reset to 0 when a list opens and
		 * advanced in EndElement as each item closes, so items fill records in document order.
		 */
		private int m_nCurrentListItem;

		@Override
		public BERParser.TTagInfo AppTagInfo(int tag) 
		{
			return tag < tagInfoArr.length ? tagInfoArr[tag] : null;
		}

		@Override
		public void StartElement(int appTag) 
		{
			// Depth is raised before the switch, so each case is the depth of the element now
			// opening; depths beyond 3 change nothing.
			m_nNestingLevel++;
			switch (m_nNestingLevel) 
			{
			case 1:
				// Expecting HEADER
				switch (appTag) 
				{
				case BER.HEADER:
					m_nParsingState = HEADER;
					break;
				default:
					// Any top-level element other than HEADER rejects the header; the corruption
					// exception is wrapped here and unwrapped in InitHeader.
					throw new DictionaryExceptionWrapper(
							new DictionaryCorruptedException());
				}
				break;
			case 2:
				// Expecting [BER.TITLE] || [BER.COPYRIGHT] || [BER.LIST] ||
				// [BER.IMAGE_LIST] ||
				// [BER.VARIANT_LIST]
				switch (appTag) 
				{
				case BER.TITLE:
					m_nParsingState = TITLE;
					break;
				case BER.COPYRIGHT:
					m_nParsingState = COPYRIGHT;
					break;
				case BER.LIST:
					m_nCurrentListItem = 0;
					m_nParsingState = LIST;
					break;
				case BER.IMAGE_LIST:
					m_nCurrentListItem = 0;
					m_nParsingState = IMAGE_LIST;
					break;
				case BER.VARIANT_LIST:
					m_nCurrentListItem = 0;
					m_nParsingState = VARIANT_LIST;
					break;
				// An unknown depth-2 element leaves the state at HEADER, so nothing inside it is
				// stored.
				default:
					// just ignore
					break;
				}
				break;
			case 3:
				// Expecting [BER.LIST_ITEM] inside any of the lists
				switch (appTag) 
				{
				case BER.LIST_ITEM:
					switch (m_nParsingState) 
					{
					case LIST:
						m_nParsingState = LIST_ITEM;
						break;
					case IMAGE_LIST:
						m_nParsingState = IMAGE_LIST_ITEM;
						break;
					case VARIANT_LIST:
						m_nParsingState = VARIANT_LIST_ITEM;
						break;
					default:
						DebugUtils.Assert(false);
					}
					break;
				case BER.TITLE:
				case BER.COPYRIGHT:
					throw new DictionaryExceptionWrapper(
							new DictionaryCorruptedException());
				default:
					// do nothing
					break;
				}
				break;
			}
		}
		
		@Override
		public void SetAttribute( int appTag, byte[] data, int dataOffset, int len ) 
		{
			// Each branch needs both the depth and the state to match, and attributes in any other
			// combination are ignored. Header attributes are matched at depth 1 because only
			// StartElement changes the depth.
			if ( m_nNestingLevel == 1 && m_nParsingState == HEADER ) 
			{
				switch (appTag) 
				{
					case BER.SHORT_NAME:
						// String
						DebugUtils.Assert( m_szShortName == null );
						try 
						{
							// The short name is decoded as UTF-8, while ENCODING, PUBLISHER and
							// LANGUAGE below are decoded as ASCII. Every Java platform must
							// support both charsets, so these catch blocks are not expected to
							// run.
							m_szShortName = new String(data, dataOffset, len, "utf-8");
						}
						catch (UnsupportedEncodingException e) 
						{
							throw new IllegalArgumentException( e.toString() );
						}
						break;
					case BER.PRODUCT_ID:
						// byte
						DebugUtils.Assert( len == 1 );
						m_nProductId = data[0];
						break;
					case BER.SITE_ID:
						// byte
						DebugUtils.Assert( len == 1 );
						m_nSiteId = data[0];
						break;
					case BER.BUNDLE_ID:
						// byte
						DebugUtils.Assert( len == 1 );
						m_nBundleId = data[0];
						break;
					case BER.STRCMP_RECORD:
						// unsigned short
						m_nStrcmpRecord = UShortAttr(data, dataOffset, len);
						break;
					case BER.CSS_RECORD:
						// unsigned short
						m_nStylesheetRecord = UShortAttr(data, dataOffset, len);
						break;
					case BER.ENCODING:
						// String
						DebugUtils.Assert( m_szCharset == null );
						try 
						{
							m_szCharset = new String(data, dataOffset, len, "ASCII");
						}
						catch (UnsupportedEncodingException e) 
						{
							throw new IllegalArgumentException( e.toString() );
						}
						break;
					case BER.SPECIAL_ARTICLES_TOC_RECORD:
						// unsigned short
						m_nSpecialTopicsTOCRecord = UShortAttr(data, dataOffset, len);
						break;
					case BER.SPECIAL_ARTICLES_TOC_OFFSET:
						// unsigned short
						m_nSpecialTopicsTOCOffset = UShortAttr(data, dataOffset, len);
						break;
					case BER.PUBLISHER:
						// String
						DebugUtils.Assert( m_szPublisher == null );
						try 
						{
							m_szPublisher = new String( data, dataOffset, len, "ASCII" );
						}
						catch (UnsupportedEncodingException e) 
						{
							throw new IllegalArgumentException( e.toString() );
						}
						break;
					case BER.LANGUAGE:
						// String
						DebugUtils.Assert( m_szLanguage == null );
						try 
						{
							m_szLanguage = new String( data, dataOffset, len, "ASCII" );
						}
						catch (UnsupportedEncodingException e) 
						{
							throw new IllegalArgumentException( e.toString() );
						}
						break;
					case BER.SPECIALIZED:
						// unsigned short
						m_bSpecialized = UShortAttr(data, dataOffset, len) != 0;
						break;
					case BER.VARIANT_STRCMP_RECORD:
						// unsigned short
						m_nVariantStrcmpRecord = UShortAttr(data, dataOffset, len);
						break;
					case BER.VERSION:
						// unsigned short
						m_nVersion = UShortAttr(data, dataOffset, len);
						break;
				}
			}
			else if ( m_nNestingLevel == 2 && m_nParsingState == LIST ) 
			{
				switch (appTag) 
				{
					case BER.LIST_RECORD_COUNT:
						{
							// unsigned short
							DebugUtils.Assert(m_pList == null);
							// The count must arrive before the list's items, because item
							// attributes index into this array. Each slot gets an empty record so
							// that those attributes can set its fields; a count of 0x0003 gives
							// three records.
							TListRecord buf[] = new TListRecord[UShortAttr(data, dataOffset, len)];
							// initialize list for later use
							for (int i = buf.length; i != 0; )
								buf[--i] = new TListRecord();
							m_pList = buf;
						}
						break;
				}
			}
			else if ( 2 == m_nNestingLevel && IMAGE_LIST == m_nParsingState ) 
			{
				switch (appTag) 
				{
					case BER.LIST_RECORD_COUNT:
						{
							// unsigned short
							DebugUtils.Assert(m_pImageList == null);
							m_pImageList = new TListRecord[UShortAttr(data, dataOffset, len) ];
							// initialize image list for later use
							for (int i = 0; i < m_pImageList.length; i++) {
								m_pImageList[i] = new TListRecord();
							}
						}
						break;
				}
			}
			else if ( 2 == m_nNestingLevel && VARIANT_LIST == m_nParsingState )
			{
				switch (appTag)
				{
					case BER.LIST_RECORD_COUNT:
					{
						DebugUtils.Assert(m_pVariantList == null);
						m_pVariantList = new TListRecord[UShortAttr(data, dataOffset, len)];
						for (int i = 0; i < m_pVariantList.length; ++i)
							m_pVariantList[i] = new TListRecord();
					}
					break;
				}
			}
			else if ( m_nNestingLevel == 3 && m_nParsingState == LIST_ITEM ) 
			{
				int number;
				switch (appTag) 
				{
					case BER.LIST_ITEM_RECORD:
						number = UShortAttr(data, dataOffset, len);
						// m_nCurrentListItem picks the record, so an item's position in the list
						// decides which slot it fills.
						m_pList[m_nCurrentListItem].nRecord = number;
						break;
					case BER.LIST_ITEM_PHRASE_COUNT:
						number = UShortAttr(data, dataOffset, len);
						m_pList[m_nCurrentListItem].nPhraseCount = number;
						break;
					case BER.LIST_ITEM_LAST_PHRASE:
						DebugUtils.Assert( m_pList[m_nCurrentListItem].szLastPhrase== null );
						m_pList[m_nCurrentListItem].szLastPhrase = new byte[len];
						System.arraycopy(data, dataOffset, m_pList[m_nCurrentListItem].szLastPhrase, 0, len );
						break;
				}
			}
			else if ( 3 == m_nNestingLevel && IMAGE_LIST_ITEM == m_nParsingState ) 
			{
				int number;
				switch (appTag) 
				{
					case BER.LIST_ITEM_RECORD:
						number = UShortAttr(data, dataOffset, len);
						m_pImageList[m_nCurrentListItem].nRecord = number;
						break;
					case BER.LIST_ITEM_PHRASE_COUNT:
						number = UShortAttr(data, dataOffset, len);
						m_pImageList[m_nCurrentListItem].nPhraseCount = number;
						break;
					case BER.LIST_ITEM_LAST_PHRASE:
						m_pImageList[m_nCurrentListItem].szLastPhrase = new byte[len];
						System.arraycopy(data, dataOffset, m_pImageList[m_nCurrentListItem].szLastPhrase, 0, len );
						break;
				}
			}
			else if ( 3 == m_nNestingLevel && VARIANT_LIST_ITEM == m_nParsingState )
			{
				int number;
				switch (appTag)
				{
					case BER.LIST_ITEM_RECORD:
						number = UShortAttr(data, dataOffset, len);
						m_pVariantList[m_nCurrentListItem].nRecord = number;
						break;
					case BER.LIST_ITEM_PHRASE_COUNT:
						number = UShortAttr(data, dataOffset, len);
						m_pVariantList[m_nCurrentListItem].nPhraseCount = number;
						break;
					case BER.LIST_ITEM_LAST_PHRASE:
						m_pVariantList[m_nCurrentListItem].szLastPhrase = new byte[len];
						System.arraycopy(data, dataOffset, m_pVariantList[m_nCurrentListItem].szLastPhrase, 0, len );
						break;
				}
			}
		}

		@Override
		public void AddData( byte[] data, int offset, int size ) {
			switch (m_nParsingState) 
			{
			case TITLE:
			case COPYRIGHT:
				int oldLen = m_pData == null ? 0 : m_pData.length;
				byte[] b = new byte[oldLen + size];
				if (oldLen != 0) {
					System.arraycopy(m_pData, 0, b, 0, oldLen);
				}
				System.arraycopy(data, offset, b, oldLen, size);
				m_pData = b;
				break;
			}
		}

		@Override
		public void EndElement(int appTag) {
			// Depth is lowered first. A result of 2 means a list item closed, so the state returns
			// to its list and the index moves on to the next record.
			m_nNestingLevel--;
			switch (m_nNestingLevel) 
			{
			case 2:
				switch (m_nParsingState) 
				{
				case LIST_ITEM:
					m_nParsingState = LIST;
					m_nCurrentListItem++;
					break;
				case IMAGE_LIST_ITEM:
					m_nParsingState = IMAGE_LIST;
					m_nCurrentListItem++;
					break;
				case VARIANT_LIST_ITEM:
					m_nParsingState = VARIANT_LIST;
					m_nCurrentListItem++;
					break;
				}
				break;
			case 1:
				switch (m_nParsingState) 
				{
				case TITLE:
					DebugUtils.Assert( m_pTitle == null );
					m_pTitle = m_pData;
					m_pData = null;
					break;
				case COPYRIGHT:
					DebugUtils.Assert( m_pCopyright == null );
					m_pCopyright = m_pData;
					m_pData = null;
					break;
				}
				// we are expecting the end of header tag ( 2 > m_nNestingLevel
				// ) in the next iteration
				m_nParsingState = HEADER;
				break;
			}
		}
		void InitHeader( byte[] data ) throws DictionaryCorruptedException 
		{
			m_nParsingState = UNKNOWN;
			m_nNestingLevel = 0;
			m_pData = null;
			BERParser parser = new BERParser();
			parser.SetDataHandler( this );
			try 
			{
				// A true result from Parse counts as corruption. So does a parse that never opened
				// a HEADER element, because only the HEADER case in StartElement can first set
				// that state.
				if (parser.Parse( data ))
					throw new DictionaryCorruptedException();
				if (m_nParsingState != HEADER)
					throw new DictionaryCorruptedException(); 
			} 
			catch (DictionaryExceptionWrapper e) 
			{
				try 
				{
					// rethrow raises the wrapped exception again so that its type can be tested:
					// corruption passes on to the caller, while any other DictionaryException
					// reaches DebugUtils.Assert(false) and is not thrown from here.
					e.rethrow();
				} 
				catch (DictionaryCorruptedException e2) 
				{
					throw e2;
				} 
				catch (DictionaryException e2) 
				{
					DebugUtils.Assert(false);
				}
			}
			m_pData = null;
		}

	}

	/**
	 * Reads up to two bytes as a big-endian unsigned value: 0x01 0x2C gives 300, a single 0xFF
	 * gives 255, and a zero length gives 0.
	 */
	protected static int UShortAttr( byte[] data, int offset, int len ) 
	{
		int value = 0;
		DebugUtils.Assert(len <= 2);
		for (int i = offset; i < offset + len; i++) {
			value <<= 8;
			value += data[i] & 0xff;
		}
		return value;
	}

	/**
	 * The & 0xff maps a signed byte into the range 0 to 255, so a stored 0xC8 (-56) is returned as
	 * 200; ProductId and SiteId do the same.
	 */
	public short BundleId()	{ 	return (short)(m_nBundleId & 0xff); }
	
	String Charset() { return m_szCharset; }
	
	byte[] Copyright() { return m_pCopyright; }
	
	TListRecord[] ImageListRecord() { return m_pImageList; }
	
	boolean IsSpecialized() { return m_bSpecialized; }
	
	String Language() { return m_szLanguage; }
	
	TListRecord[] ListRecords() { return m_pList; }
	
	public short ProductId() { return (short)(m_nProductId & 0xff); }
	
	String Publisher() { return m_szPublisher; }
	
	String ShortName() { return m_szShortName; }
	
	public short SiteId() { return (short)(m_nSiteId & 0xff); }
	
	/**
	 * Fills both references and returns true only when a record number below 0xffff was read;
	 * otherwise it returns false and leaves them untouched.
	 */
	boolean SpecialTopicsTOC( IntRef pdhwRecord, IntRef pdhwOffset ) {
		if (m_nSpecialTopicsTOCRecord >= 0xffff) {
			return false;
		}
		pdhwRecord.value = m_nSpecialTopicsTOCRecord;
		pdhwOffset.value = m_nSpecialTopicsTOCOffset;
		return true;
	}
	
	int StrcmpRecord() { return m_nStrcmpRecord; }

	int StylesheetRecord() { return m_nStylesheetRecord; }

	byte[] Title() { return m_pTitle; }
	
	protected TListRecord[] VariantListRecords() { return m_pVariantList; }
	
	protected int VariantStrcmpRecord() { return m_nVariantStrcmpRecord; }
	
	/**
	 * The stored number holds the major and minor version as major*100+minor, so 205 gives major 2
	 * and minor 5; a null minor skips the minor part.
	 */
	int Version(IntRef minor) { 
		if(minor != null) {
			minor.value = m_nVersion % 100;
		}
		return m_nVersion / 100; 
	}

}
