/*
 * Query holds the fields of a dictionary query string of the form "article&open&lang=en&idx=5":
 * the article type, the operation, an optional language and one key, which is either a numeric
 * index or a search text. The fields are protected so that the same-package subclasses can fill
 * them: QueryParser reads such a string into them and QueryBuilder sets them and writes them back
 * out. m_nLocationMethod decides whether nIndex or m_szText is the key in use.
 */
package com.fenlerel.msdict.dictionary.v2.url;

public class Query
{
	protected byte	m_nType;		// article
	protected byte	m_nOperation;
	/**
	 * Holds LOCATION_METHOD_INDEX or LOCATION_METHOD_SEARCH, or 0 when a parsed string had no key.
	 */
	protected byte	m_nLocationMethod;
	protected String	m_szLanguage;
	protected String m_szText;
	protected int nIndex;
	
	public static final byte OPERATION_LOCATE = 0;
	public static final byte OPERATION_OPEN = 1;
	public static final byte OPERATION_VARIANTS = 2;
	public static final byte OPERATION_VARIANT_LIST = 3;

	public static final byte LOCATION_METHOD_SEARCH = 1;
	public static final byte LOCATION_METHOD_INDEX = 2;

	public static final byte ARTICLE_TYPE_PHRASE_DEFINITION = 0;
	public static final byte ARTICLE_TYPE_SPECIAL_TOPIC = 1;
	
	/**
	 * RAW_DATA and WORD_AUDIO are stored in m_nType and continue the article-type values 0 and 1.
	 */
	public static final byte RAW_DATA = 2;
	
	public static final byte WORD_AUDIO = 3;

	/**
	 * These strings are the names of the '&'-separated parameters; value-carrying ones are written
	 * as name=value.
	 */
	protected static final String attrArticle = "article";
	protected static final String attrSpecial = "special";
	protected static final String attrData = "data";
	protected static final String attrAudio = "audio";

	protected static final String attrOpen = "open";
	protected static final String attrLocate = "locate";
	protected static final String attrVariants = "variants";
	protected static final String attrVariantList = "variant-list";

	protected static final String attrLanguage = "lang";
	
	protected static final String attrIndex = "idx";
	protected static final String attrText = "txt";

	protected static final String attrRecord = "record";
	protected static final String attrOffset = "offset";
	
	/**
	 * Standard constructor
	 */
	protected Query()
	{
	}
	
	/**
	 * Copies all six fields; the String references are shared, not duplicated.
	 */
	protected Query( Query q )
	{
		m_szText = q.m_szText;
		nIndex = q.nIndex;
		m_nType = q.m_nType;
		m_nOperation = q.m_nOperation;
		m_nLocationMethod = q.m_nLocationMethod;
		m_szLanguage = q.m_szLanguage;
	}

	/**
	 * Static method for determining if the given query is starting with "?audio" and therefore is an audio call.
	 * @param szQuery the query to check
	 * @return true if the query is an audio query
	 */
	public static boolean isAudioQuery(String szQuery)
	{
		// The check needs the leading '?', so a query string that UriParser has already split off,
		// which excludes the '?', returns false.
		if(szQuery.startsWith( "?audio" ))
			return true;
		
		return false;
	}
	
	public byte articleType()
	{
		return m_nType;
	}
	
	public String getLanguage()
	{
		return m_szLanguage;
	}
	
	public byte getLocationMethod()
	{
		return m_nLocationMethod;
	}
	
	public int index()
	{
		return nIndex;
	}

	public byte operation()
	{
		return m_nOperation;
	}
	
	public String text()
	{
		return m_szText;
	}
}
