/*
 * Builds an MSVStyleSheet from BER-encoded stylesheet data by serving as the IBERDataHandler
 * callbacks for that data. AppTagInfo classifies each tag id as a container or an attribute using
 * the STYLESHEET_TAGS table. StartElement, SetAttribute and EndElement then fill one working
 * MSVStyle and a current style name. A stylesheet start resets the target stylesheet, and a style
 * start clears the working style. A style end inserts the style under its lowercased name and
 * swaps in a fresh MSVStyle. Attributes therefore only make sense between the start and end of a
 * style element.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVStylesheetLoader implements IBERDataHandler
{
	/**
	 * Working style that SetAttribute writes into. After each successful insertion it is replaced
	 * by a new object, so attributes of the next style never touch the instance handed to the
	 * stylesheet.
	 */
	MSVStyle m_style;
	MSVStyleSheet m_pStylesheet;
	
	/**
	 * Name of the style being built; StartElement sets it to null. A STYLE_NAME attribute must set
	 * it before the style element ends, because EndElement calls toLowerCase on it.
	 */
	String m_szStyleName;
	
	/**
	 * The working style is created here rather than at the first style start, so SetAttribute
	 * always has an object to write into.
	 */
	public MSVStylesheetLoader(MSVStyleSheet pStylesheet)
	{
		m_pStylesheet = pStylesheet;
		m_style = new MSVStyle();
	}
	
	// IBERDataHandler
	public void AddData(byte bData[], int nDataPos, int nDataBytes)
	{
		// Stylesheet data carries only containers and attributes, so raw content is treated as an
		// unexpected error.
		DebugUtils.Assert(false);
		throw new MSVErrorException(MSVErrorException.msvErrorUnexpected);
	}

	public BERParser.TTagInfo AppTagInfo(int nTagId)
	{
		BERParser.TTagInfo pTagInfo = null; 
		
		// The tag ids run contiguously from 0x40 to 0x5D and the table lists them in the same
		// order, so the table index is the id minus 0x40. For example, STYLE_NAME 0x4D maps to
		// index 13. Ids outside the range trip the assertion and get null back.
		if (nTagId >= MSVSS_TAG_ID_STYLESHEET && nTagId <= MSVSS_TAG_ID_FONT_VARIANT)
		{
			int tagArrayIndex = nTagId - MSVSS_TAG_ID_STYLESHEET;
			DebugUtils.Assert(STYLESHEET_TAGS[tagArrayIndex].id ==  nTagId);				
			pTagInfo = STYLESHEET_TAGS[tagArrayIndex];
		}
		else
		{
			DebugUtils.Assert(false);
		}
		
		return pTagInfo;
	}
	
	/**
	 * Each case decodes one property into the working style and sets its mask bit to mark it as
	 * defined. Several tags share a bit; for example, all four border tags set EFlgBorder.
	 */
	public void SetAttribute(int nTagId, byte bData[], int nDataPos, int nDataBytes)
	{
		switch (nTagId)
		{
			case MSVSS_TAG_ID_STYLE_NAME:
			{
				try
				{
					// The name is decoded as UTF-8; if decoding fails, the name keeps its earlier
					// value.
					m_szStyleName = new String(bData, nDataPos, nDataBytes, "UTF-8");
				}
				catch (Exception e)
				{
					// an undecodable name is ignored
				}			
			}
			break;
			
			case MSVSS_TAG_ID_TEXT_INDENT:
			{
				m_style.mask|= MSVStyle.EFlgIndent;
				m_style.indent = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_PRINT_POS:
			{
				m_style.mask|= MSVStyle.EFlgVerticalAlign;
				DebugUtils.Assert(1 == nDataBytes);				
				// Single-byte values are stored as a signed Java byte, so 0x80–0xFF arrive
				// negative, unlike values read through LoadUInt.
				m_style.verticalAlign = bData[nDataPos];
			}
			break;
			
			case MSVSS_TAG_ID_TOP_BORDER:
			{
				m_style.mask|= MSVStyle.EFlgBorder;
				DebugUtils.Assert(1 == nDataBytes);				
				m_style.topBorder = bData[nDataPos];
			}
			break;
			
			case MSVSS_TAG_ID_RIGHT_BORDER:
			{
				m_style.mask|= MSVStyle.EFlgBorder;
				DebugUtils.Assert(1 == nDataBytes);				
				m_style.rightBorder = bData[nDataPos];
			}
			break;
			
			case MSVSS_TAG_ID_LEFT_BORDER:
			{
				m_style.mask|= MSVStyle.EFlgBorder;
				DebugUtils.Assert(1 == nDataBytes);				
				m_style.leftBorder = bData[nDataPos];
			}
			break;
			
			case MSVSS_TAG_ID_BOTTOM_BORDER:
			{
				m_style.mask|= MSVStyle.EFlgBorder;
				DebugUtils.Assert(1 == nDataBytes);				
				m_style.bottomBorder = bData[nDataPos];
			}
			break;
			
			
			case MSVSS_TAG_ID_ALIGNMENT:
			{
				m_style.mask|= MSVStyle.EFlgAlignment;
				DebugUtils.Assert(1 == nDataBytes);				
				m_style.alignment = bData[nDataPos];				
			}
			break;
			
			case MSVSS_TAG_ID_FONT_SIZE:
			{
				m_style.mask|= MSVStyle.EFlgFontSize;
				DebugUtils.Assert(1 == nDataBytes);				
				m_style.fontSize = bData[nDataPos];				
			}
			break;
			
			case MSVSS_TAG_ID_FONT_TYPEFACE:
			{
				m_style.mask|= MSVStyle.EFlgFontTypeface;
				m_style.fontTypeface = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_FONT_ITALIC:
			{
				m_style.mask|= MSVStyle.EFlgFontItalic;
				int nValue = LoadUInt(bData, nDataPos, nDataBytes);
				// The italic bit is cleared first, so the tag both sets and unsets: a value of 4
				// sets it and any other value leaves it clear.
				m_style.fontStyle &= ~ MSVStyle.EItalic;
				if (nValue == 4)
					m_style.fontStyle |= MSVStyle.EItalic;
			}
			break;
			
			case MSVSS_TAG_ID_BACK_COLOR:
			{
				m_style.mask|= MSVStyle.EFlgBackColor;
				m_style.backColor = LoadColor(bData, nDataPos, nDataBytes);
			}
			break;
			
			
			case MSVSS_TAG_ID_BORDER_COLOR:
			{
				m_style.mask|= MSVStyle.EFlgBorderColor;
				m_style.borderColor = LoadColor(bData, nDataPos, nDataBytes);
			}
			break;
			
			
			case MSVSS_TAG_ID_FONT_WEIGHT:
			{
				m_style.mask|= MSVStyle.EFlgFontWeight;
				int nValue = LoadUInt(bData, nDataPos, nDataBytes);
				// Only the value 2 sets bold; any other value clears the bit.
				if (nValue == 2)
					m_style.fontStyle |= MSVStyle.EBold;							
				else m_style.fontStyle &= ~ MSVStyle.EBold;
			}
			break;
			
			
			case MSVSS_TAG_ID_TEXT_COLOR:
			{
				m_style.mask|= MSVStyle.EFlgTextColor;
				m_style.textColor = LoadColor(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_LINE_SPACING:
			{
				m_style.mask|= MSVStyle.EFlgLineSpacing;
				m_style.lineSpacing = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_FONT_ALL_STYLES:
			{
				m_style.mask|= MSVStyle.EFlgFontWeight | MSVStyle.EFlgFontItalic | MSVStyle.EFlgTextDecoration;
				// The whole fontStyle is overwritten here. Weight or italic tags that came earlier
				// in the same style are lost, while later ones adjust the new value. For example,
				// 0x05 leaves fontStyle 0x04 and ORs 1 into textDecoration.
				m_style.fontStyle = LoadUInt(bData, nDataPos, nDataBytes);
				// bit 1 of the style is carried over into the text decoration
				if ((m_style.fontStyle & 1) != 0)
				{
					m_style.textDecoration|= 1;
					m_style.fontStyle &= ~ 1;
				}
				
			}
			break;
			
			case MSVSS_TAG_ID_TOP_PADDING:
			{
				m_style.mask|= MSVStyle.EFlgPadding;
				m_style.topPadding = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_LEFT_PADDING:
			{
				m_style.mask|= MSVStyle.EFlgPadding;
				m_style.leftPadding = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_RIGHT_PADDING:
			{
				m_style.mask|= MSVStyle.EFlgPadding;
				m_style.rightPadding = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_BOTTOM_PADDING:
			{
				m_style.mask|= MSVStyle.EFlgPadding;
				m_style.bottomPadding = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_FONT_DECORATION:
			{
				m_style.mask|= MSVStyle.EFlgTextDecoration;
				// The decoration is ORed in, not assigned, so it accumulates with the bit moved
				// over by FONT_ALL_STYLES and with earlier decoration tags in the same style.
				m_style.textDecoration |= LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_TOP_MARGIN:
			{
				m_style.mask|= MSVStyle.EFlgMargins;
				m_style.topMargin = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_LEFT_MARGIN:
			{
				m_style.mask|= MSVStyle.EFlgMargins;
				m_style.leftMargin = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_RIGHT_MARGIN:
			{
				m_style.mask|= MSVStyle.EFlgMargins;
				m_style.rightMargin = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_BOTTOM_MARGIN:
			{
				m_style.mask|= MSVStyle.EFlgMargins;
				m_style.bottomMargin = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_LIST_STYLE:
			{
				m_style.mask|= MSVStyle.EFlgListStyle;
				m_style.listStyle = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			case MSVSS_TAG_ID_FONT_VARIANT:
			{
				m_style.mask|= MSVStyle.EFlgFontVariant;
				m_style.fontVariant = LoadUInt(bData, nDataPos, nDataBytes);
			}
			break;
			
			default:
			// Unknown attribute ids trip the assertion and are otherwise ignored.
			DebugUtils.Assert(false);
			break;
		}
	}
	
	public void StartElement(int nTagId)
	{
		// Only the two container tags are accepted; any other element start raises
		// msvErrorUnexpected.
		if (MSVSS_TAG_ID_STYLESHEET == nTagId)
		{
			m_pStylesheet.Reset();
		}
		else if (MSVSS_TAG_ID_STYLE == nTagId)
		{
			m_style.Empty();
			m_szStyleName = null;
		}
		else
		{
			DebugUtils.Assert(false);
			throw new MSVErrorException(MSVErrorException.msvErrorUnexpected);
		}
	}

	public void EndElement(int nTagId)
	{
		if (MSVSS_TAG_ID_STYLE == nTagId)
		{
			// Styles are stored under a lowercased name. A false return from InsertStyle is
			// reported as msvErrorOutOfMemory, and in that case the working style is not replaced.
			if (!m_pStylesheet.InsertStyle(m_szStyleName.toLowerCase(), m_style))
			{
				throw new MSVErrorException(MSVErrorException.msvErrorOutOfMemory);
			}
			else
			{
				m_style = new MSVStyle();
			}
		}
		else
		{
			// The end of the stylesheet element needs no action; every style was inserted when its
			// own element ended.
			DebugUtils.Assert(MSVSS_TAG_ID_STYLESHEET == nTagId);
		}
	}
	
	
	
	/**
	 * Colors use the same big-endian unsigned decoding as other integers.
	 */
	int LoadColor(byte [] bData, int nDataPos, int nDataBytes)
	{
		return LoadUInt(bData, nDataPos, nDataBytes);
	}

	
	/**
	 * Reads up to four bytes big-endian, masking each with 0xff so it is unsigned. For example,
	 * 0x01 0x2C gives 300, and zero bytes give 0. With four bytes a leading bit of 1 yields a
	 * negative int, so 0xFF 0xFF 0xFF 0xFF gives -1. With more than four bytes, only the assertion
	 * reacts and the earliest bytes are shifted out.
	 */
	int LoadUInt(byte [] bData,int nDataPos, int nDataBytes)
	{
		DebugUtils.Assert(nDataBytes <= 4);
		int nResult = 0;
		while (nDataBytes-- > 0)
		{
			nResult = (nResult <<8) | (bData[nDataPos++]  & 0xff);
		}
		return nResult;		
	}

	/**
	 * AppTagInfo depends on these ids staying contiguous and in table order. A new tag needs the
	 * next id, a matching table entry at the same position and, if it goes last, a new upper bound
	 * in the AppTagInfo range check.
	 */
	public static final int MSVSS_TAG_ID_STYLESHEET = 0x40;
	public static final int MSVSS_TAG_ID_STYLE = 0x41;
	public static final int MSVSS_TAG_ID_TEXT_INDENT = 0x42;
	public static final int MSVSS_TAG_ID_ALIGNMENT = 0x43;
	public static final int MSVSS_TAG_ID_LEFT_BORDER = 0x44;
	public static final int MSVSS_TAG_ID_RIGHT_BORDER = 0x45;
	public static final int MSVSS_TAG_ID_TOP_BORDER = 0x46;
	public static final int MSVSS_TAG_ID_BOTTOM_BORDER = 0x47;
	public static final int MSVSS_TAG_ID_FONT_SIZE = 0x48;
	public static final int MSVSS_TAG_ID_PRINT_POS = 0x49;
	public static final int MSVSS_TAG_ID_BORDER_COLOR = 0x4A;
	public static final int MSVSS_TAG_ID_TEXT_COLOR = 0x4B;
	public static final int MSVSS_TAG_ID_BACK_COLOR = 0x4C;
	public static final int MSVSS_TAG_ID_STYLE_NAME = 0x4D;
	public static final int MSVSS_TAG_ID_TOP_PADDING = 0x4E;
	public static final int MSVSS_TAG_ID_LEFT_PADDING = 0x4F;
	public static final int MSVSS_TAG_ID_RIGHT_PADDING = 0x50;
	public static final int MSVSS_TAG_ID_BOTTOM_PADDING = 0x51;
	public static final int MSVSS_TAG_ID_FONT_ALL_STYLES = 0x52;
	public static final int MSVSS_TAG_ID_LINE_SPACING = 0x53;
	public static final int MSVSS_TAG_ID_FONT_WEIGHT = 0x54;
	public static final int MSVSS_TAG_ID_FONT_ITALIC = 0x55;
	public static final int MSVSS_TAG_ID_FONT_DECORATION = 0x56;
	public static final int MSVSS_TAG_ID_TOP_MARGIN = 0x57;
	public static final int MSVSS_TAG_ID_LEFT_MARGIN = 0x58;
	public static final int MSVSS_TAG_ID_RIGHT_MARGIN = 0x59;
	public static final int MSVSS_TAG_ID_BOTTOM_MARGIN = 0x5A;
	public static final int MSVSS_TAG_ID_LIST_STYLE = 0x5B;
	public static final int MSVSS_TAG_ID_FONT_TYPEFACE = 0x5C;
	public static final int MSVSS_TAG_ID_FONT_VARIANT = 0x5D;

	/**
	 * Indexed by tag id minus 0x40. ETag marks containers that open and close elements, and EAttr
	 * marks tags that carry a value for SetAttribute.
	 */
	static final BERParser.TTagInfo STYLESHEET_TAGS[] = new BERParser.TTagInfo[]
	{	
		new BERParser.TTagInfo(MSVSS_TAG_ID_STYLESHEET, BERParser.TTagInfo.ETag),// container
		new BERParser.TTagInfo(MSVSS_TAG_ID_STYLE, BERParser.TTagInfo.ETag),// container -- style
		new BERParser.TTagInfo(MSVSS_TAG_ID_TEXT_INDENT, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_ALIGNMENT, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_LEFT_BORDER, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_RIGHT_BORDER, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_TOP_BORDER, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_BOTTOM_BORDER, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_SIZE, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_PRINT_POS, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_BORDER_COLOR, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_TEXT_COLOR, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_BACK_COLOR, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_STYLE_NAME, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_TOP_PADDING, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_LEFT_PADDING, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_RIGHT_PADDING, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_BOTTOM_PADDING, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_ALL_STYLES, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_LINE_SPACING, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_WEIGHT, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_ITALIC, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_DECORATION, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_TOP_MARGIN, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_LEFT_MARGIN, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_RIGHT_MARGIN, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_BOTTOM_MARGIN, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_LIST_STYLE, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_TYPEFACE, BERParser.TTagInfo.EAttr),
		new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_VARIANT, BERParser.TTagInfo.EAttr),
	};	
}
