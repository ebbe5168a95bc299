/*
 * Describes the formatting of a piece of content as a set of fields plus a bit mask that records
 * which fields are valid. Empty and BasicStyle give the two starting points: a style with nothing
 * set, and one with every flag set to defaults. MergeWith then fills gaps from another style
 * without overwriting anything already valid, while Set copies every field and the mask wholesale.
 * The EFlg constants are the mask bits, and the remaining constants are the values the fields
 * hold.
 */
package com.fenlerel.asnView;

public class MSVStyle 
{
	public static final int	EOverline		= 2;	

	public static final int ERightAlignment	= 1;	
	public static final int ECentered		= 2;		

	public static final int EDoubleSpacing  = 2;		

	/**
	 * Bit flags combined in fontStyle, so bold italic is 6; MergeWith updates each bit separately.
	 */
	public static final int EBold			= 2;
	public static final int EItalic			= 4;

	/**
	 * Border weights stored in leftBorder, rightBorder, topBorder and bottomBorder.
	 */
	public static final int ENoBorder	    = 0x00000000;
	public static final int EThinBorder	= 0x00000001;
	public static final int EMediumBorder	= 0x00000002;
	public static final int ETickBorder	= 0x00000003;

	/**
	 * Values for listStyle.
	 */
	public static final int	EDisc			= 0;
	public static final int	EDecimal		= 1;

	/**
	 * Each EFlg value is a distinct bit, from 0x1 up to 0x10000, so masks combine with OR and are
	 * tested with AND.
	 */
	public static final int EFlgIndent     = 0x00000001;	// mask flag for indentation
	public static final int EFlgAlignment  = 0x00000004;	// mask flag for alignment
	public static final int EFlgMargins	= 0x00000002;	// mask flag for margins
	public static final int EFlgFontSize	= 0x00000010;	// mask flag for font size
	public static final int EFlgVerticalAlign	= 0x00000020;	// mask flag for vertical alignment
	public static final int EFlgFontWeight	= 0x00000040;	// mask flag for font weight
	public static final int EFlgFontTypeface	= 0x00000080;	// mask flag for font
	public static final int EFlgBorderColor	= 0x00000100;	// mask flag for frame border color
	public static final int EFlgTextColor   	= 0x00000200;	// mask flag for text color
	public static final int EFlgBackColor    = 0x00000400;	// mask flag for background text color
	public static final int EFlgFontItalic	= 0x00001000;	// mask flag
	public static final int EFlgTextDecoration	= 0x00002000;	// mask flag for text decoration
	public static final int EFlgLineSpacing	= 0x00000800;	// mask flag
	public static final int EFlgListStyle	= 0x00008000;	// mask flag for list style
	public static final int EFlgBorder		= 0x00000008;	// mask flag
	public static final int EFlgPadding	= 0x00004000;	// mask flag for padding	
	public static final int EFlgFontVariant	= 0x00010000;	// mask flag for small caps font	

	/**
	 * Groups the five font bits: 0x1000 | 0x40 | 0x80 | 0x10 | 0x10000 = 0x110D0.
	 */
	public static final int EFlgFont		=
	MSVStyle.EFlgFontItalic|MSVStyle.EFlgFontWeight|MSVStyle.EFlgFontTypeface|MSVStyle	.EFlgFontSize|MSVStyle.EFlgFontVariant;
	/**
	 * Exactly the ten properties MergeWith knows how to copy, 0x19AD5 in total; margins, padding,
	 * borders, background color, vertical alignment and text decoration are not in it.
	 */
	public static final int EFlgMergable	=
	MSVStyle.EFlgFont | MSVStyle.EFlgTextColor | MSVStyle.EFlgLineSpacing |
	MSVStyle.EFlgListStyle | MSVStyle.EFlgAlignment | MSVStyle.EFlgIndent;
	/**
	 * Covers all seventeen mask bits, 0x1FFFF, since EFlgFont already brings the variant bit.
	 */
	public static final int EFlgAll			=
	MSVStyle.EFlgFont | MSVStyle.EFlgTextColor | MSVStyle.EFlgBackColor |
	MSVStyle.EFlgIndent | MSVStyle.EFlgAlignment | MSVStyle.EFlgMargins | MSVStyle.EFlgFontSize |
	MSVStyle.EFlgVerticalAlign | MSVStyle.EFlgFontWeight | MSVStyle.EFlgTextDecoration | MSVStyle.EFlgListStyle |
	MSVStyle.EFlgBorder | MSVStyle.EFlgBorderColor | MSVStyle.EFlgLineSpacing | MSVStyle.EFlgPadding;

	
	/**
	 * Starts at 0x00ffffff both here and in Empty, while borderColor and textColor start at 0.
	 */
	public long  	  backColor		= 0x00ffffff;		// text background color in RGB format
	public long       borderColor	;  	// color of frame borders in RGB format
	public long       textColor		;		// text color in RGB format   (0x00rrggbb)
	public int    fontVariant	;		// normal or small-caps
	public int    fontStyle		;  	// bold, italic
	/**
	 * MergeWith treats a field as present only when its EFlg bit is set here; Empty clears it to 0
	 * and BasicStyle sets it to EFlgAll.
	 */
	public int    mask      	;    // bitmask determining which fields
										// are valid
	public int    indent		; 			// indenting in points (72 points => 1 inch)
	public int    leftMargin		;		// left margin in points (72 points => 1 inch)
	public int    rightMargin	;		// right margin in points (72 points => 1 inch)
	public int    topMargin		;		// top margin in points (72 points => 1 inch)
	public int    bottomMargin	; 	// bottom margin in points (72 points => 1 inch)
	public int    leftPadding	;		// left padding in points (72 points => 1 inch)
	public int    rightPadding	;		// right padding in points (72 points => 1 inch)
	public int    topPadding	;		// top padding in points (72 points => 1 inch)
	public int    bottomPadding;		// bottom padding in points (72 points => 1 inch)
	public int    fontSize		;  	// one of: ESizeSuperSmall, ESizeSmall,
										//	ESizeNormal, ESizeLarge etc..
	public int    fontTypeface		;  // typeface id
	public int    textDecoration	;  // underlined, line through etc..
	public int    verticalAlign		;  // superscript, subscript, etc..
	public int    lineSpacing		;  // single, double etc..
	public int    alignment			;  // left, right, centered
	/**
	 * Border fields hold one of ENoBorder to ETickBorder.
	 */
	public int    leftBorder		; 
	public int    rightBorder		;
	public int    topBorder			;
	public int    bottomBorder		;
	/**
	 * Holds EDisc or EDecimal.
	 */
	public int    listStyle			;

	/**
	 * Starts with an empty mask via Empty, so a new style claims no valid properties.
	 */
	public MSVStyle() 
	{
		Empty();
	}

	/**
	 * Returns a fully specified default style: every mask bit set, all spacing zero, left
	 * alignment, no borders, and small normal-typeface text on the baseline with single spacing
	 * and disc bullets. Fields it leaves alone keep the values from Empty, such as textColor 0 and
	 * backColor 0xffffff.
	 */
	public static MSVStyle BasicStyle() 
	{
		MSVStyle pStyle = new MSVStyle();
		pStyle.mask         = MSVStyle.EFlgAll;
		pStyle.indent       = 0;
		pStyle.leftMargin   = 0;
		pStyle.rightMargin  = 0;
		pStyle.topMargin    = 0;
		pStyle.bottomMargin = 0;
		pStyle.leftPadding        = 0;
		pStyle.rightPadding       = 0;
		pStyle.topPadding         = 0;
		pStyle.bottomPadding      = 0;
		pStyle.alignment    = MSVStyle.ELeftAlignment;
		pStyle.leftBorder   = MSVStyle.ENoBorder;				
		pStyle.rightBorder  = MSVStyle.ENoBorder;
		pStyle.topBorder    = MSVStyle.ENoBorder;	
		pStyle.bottomBorder = MSVStyle.ENoBorder;				
		pStyle.fontSize     = MSVStyle.ESizeSmall;
		pStyle.fontTypeface = MSVStyle.ETfNormal;
		// Stores 0, so neither the EBold nor the EItalic bit is set.
		pStyle.fontStyle    = MSVStyle.ETfNormal;
		pStyle.textDecoration     = 0; 
		pStyle.verticalAlign= MSVStyle.EPosBaseline;
		pStyle.lineSpacing  = MSVStyle.ESingleSpacing;	
		pStyle.fontVariant  = MSVStyle.EVariantNormal;
		pStyle.listStyle    = MSVStyle.EDisc;
		return pStyle;
	}


	/**
	 * Resets every field and the mask to 0, except fontSize, which becomes ESizeNormal, and
	 * backColor, which becomes 0xffffff.
	 */
	public void Empty() 
	{ 
		mask				  = 0; 
		verticalAlign	  = 0;			
		textDecoration  = 0; 
		fontSize				= ESizeNormal;
		fontStyle				= 0;
		fontTypeface		= 0;
		fontVariant			= 0;
		textColor				= 0;
		backColor				= 0xffffff;
		borderColor			= 0;
		indent					= 0;
		leftMargin			= 0;
		rightMargin			= 0;
		topMargin				= 0;
		bottomMargin		= 0;
		leftPadding			= 0;
		rightPadding		= 0;
		topPadding			= 0;
		bottomPadding		= 0;
		lineSpacing			= 0;
		alignment				= 0;
		leftBorder			= 0;	
		rightBorder			= 0;
		topBorder				= 0;
		bottomBorder		= 0;
		borderColor			= 0;
		listStyle				= 0;
	}

	/**
	 * Fills properties this style lacks from pOtherStyle. A property is copied only when it is
	 * selected in nMergableProperties, absent from this mask and present in the other mask, so
	 * values already set here always win, and a property missing from both stays unset. Only the
	 * ten properties in EFlgMergable are handled; other bits in nMergableProperties are ignored.
	 */
	public void  MergeWith(MSVStyle pOtherStyle, int nMergableProperties) 
	{
		if ((nMergableProperties & EFlgIndent) != 0 &&
					(mask & EFlgIndent)==0 && (pOtherStyle.mask & EFlgIndent) != 0) 
		{
			indent = pOtherStyle.indent;
			mask |= EFlgIndent;
		}
		if ((nMergableProperties & EFlgAlignment) != 0 &&
					(mask & EFlgAlignment)==0 && (pOtherStyle.mask & EFlgAlignment) != 0) 
		{
			alignment = pOtherStyle.alignment;
			mask |= EFlgAlignment;
		}
		if ((nMergableProperties & EFlgFontSize) != 0 &&
					(mask & EFlgFontSize)==0 && (pOtherStyle.mask & EFlgFontSize) != 0) 
		{
			fontSize = pOtherStyle.fontSize;
			mask |= EFlgFontSize;
		}
		if ((nMergableProperties & EFlgFontVariant) != 0 &&
					(mask & EFlgFontVariant)==0 && (pOtherStyle.mask & EFlgFontVariant) != 0) 
		{
			fontVariant = pOtherStyle.fontVariant;
			mask |= EFlgFontVariant;
		}
		// Weight and italic share fontStyle, so only the EBold bit is replaced. Example: this
		// fontStyle 4 (italic) with weight unset, and other fontStyle 2 with weight set, gives 4 &
		// ~2 | 2 = 6 and adds 0x40 to the mask, keeping italic.
		if ((nMergableProperties & EFlgFontWeight) != 0 && (mask & EFlgFontWeight)==0 &&
					(pOtherStyle.mask & EFlgFontWeight) != 0) 
		{
			fontStyle &= ~MSVStyle.EBold;
			fontStyle |= pOtherStyle.fontStyle & MSVStyle.EBold;
			mask 			|= EFlgFontWeight;
		}
		// Likewise replaces only the EItalic bit, leaving bold as it was.
		if ((nMergableProperties & EFlgFontItalic) != 0 && (mask & EFlgFontItalic)==0 &&
					(pOtherStyle.mask & EFlgFontItalic) != 0) 
		{
			fontStyle &= ~MSVStyle.EItalic;
			fontStyle |= pOtherStyle.fontStyle & MSVStyle.EItalic;
			mask |= EFlgFontItalic;
		}
		if ((nMergableProperties & EFlgFontTypeface) != 0 && (mask & EFlgFontTypeface)==0 &&
				(pOtherStyle.mask & EFlgFontTypeface) != 0)
		{
			fontTypeface = pOtherStyle.fontTypeface;
			mask |= EFlgFontTypeface;
		}
		if ((nMergableProperties & EFlgTextColor) != 0 &&
				(mask & EFlgTextColor)==0 && (pOtherStyle.mask & EFlgTextColor) != 0)
	  {
			textColor = pOtherStyle.textColor;
			mask |= EFlgTextColor;
		}
		if ((nMergableProperties & EFlgLineSpacing) != 0 && 
			(mask & EFlgLineSpacing)==0 && (pOtherStyle.mask & EFlgLineSpacing) != 0)
		{
			lineSpacing = pOtherStyle.lineSpacing;
			mask |= EFlgLineSpacing;	
		}
		if ((nMergableProperties & EFlgListStyle) != 0 && 
			(mask & EFlgListStyle)==0 && (pOtherStyle.mask & EFlgListStyle) != 0)
		{
			listStyle = pOtherStyle.listStyle;
			mask |= EFlgListStyle;	
		}
	}

	/**
	 * Overwrites every field and the mask from pOtherStyle regardless of what is set here, unlike
	 * MergeWith.
	 */
	public void Set(MSVStyle pOtherStyle) 
	{
		fontSize 			= pOtherStyle.fontSize;
		verticalAlign	= pOtherStyle.verticalAlign;
		textDecoration= pOtherStyle.textDecoration; 
		fontStyle			= pOtherStyle.fontStyle;
		fontTypeface	= pOtherStyle.fontTypeface;
		fontVariant		= pOtherStyle.fontVariant;
		textColor			= pOtherStyle.textColor;
		backColor			= pOtherStyle.backColor;
		indent				= pOtherStyle.indent;
		leftMargin		= pOtherStyle.leftMargin;
		rightMargin		= pOtherStyle.rightMargin;
		topMargin			= pOtherStyle.topMargin;
		bottomMargin	= pOtherStyle.bottomMargin;
		leftPadding		= pOtherStyle.leftPadding;
		rightPadding	= pOtherStyle.rightPadding;
		topPadding		= pOtherStyle.topPadding;
		bottomPadding = pOtherStyle.bottomPadding;
		lineSpacing		= pOtherStyle.lineSpacing;
		alignment			= pOtherStyle.alignment;
		leftBorder		= pOtherStyle.leftBorder;	
		rightBorder		= pOtherStyle.rightBorder;
		topBorder			= pOtherStyle.topBorder;
		bottomBorder	= pOtherStyle.bottomBorder;
		borderColor		= pOtherStyle.borderColor;
		listStyle			= pOtherStyle.listStyle;
		mask = pOtherStyle.mask;
	}

	/**
	 * Values for fontSize; Empty starts at ESizeNormal and BasicStyle at ESizeSmall.
	 */
	public static final int  ESizeSuperSmall	= 0; 
	public static final int  ESizeSmall				= 1; 
	public static final int  ESizeNormal			= 2; 
	public static final int  ESizeLarge				= 3; 
	public static final int  ESizeXLarge			= 4; 
	public static final int  ESizeXXLarge			= 5; 
	public static final int  ESizeSmaller			= 6; 
	public static final int  ESizeLarger			= 7; 

	/**
	 * Typeface ids for fontTypeface; BasicStyle uses ETfNormal.
	 */
	public static final int  ETfNormal				= 0; 
	public static final int  ETfSymbol				= 1; 
	public static final int  ETfTrancription	= 2; 
	public static final int  ETfSymbol2				= 3; 
	public static final int  ETfSerif				= 4; 
	public static final int  ETfSansSerif			= 5;
	public static final int  ETfCursive				= 6; 
	public static final int  ETfFantasy				= 7; 
	public static final int  ETfMonospace			= 8; 

	/**
	 * Alignment values are ELeftAlignment 0, ERightAlignment 1 and ECentered 2.
	 */
	public static final int  ELeftAlignment		= 0;

	public static final int  EPosBaseline			= 0; 	  	// values valid for verticalAlign
	public static final int  EPosSuperscript		= 2; 	
	public static final int  EPosSubscript		= 1; 	

	/**
	 * EUnderline 1, EOverline 2 and ELineThrough 4 are separate bits, so decorations can be
	 * combined in textDecoration.
	 */
	public static final int  EUnderline				= 1;  		// flags valid for textDecoration
	public static final int  ELineThrough			= 4; 

	/**
	 * With EDoubleSpacing these give lineSpacing the values 0, 1 and 2.
	 */
	public static final int  ESingleSpacing		= 0;
	public static final int  ELineAndAHalf		= 1;

	public static final int  EVariantNormal		= 0; 
	public static final int  EVariantSmallCaps	= 1; 	// font-variant in HTML
}
