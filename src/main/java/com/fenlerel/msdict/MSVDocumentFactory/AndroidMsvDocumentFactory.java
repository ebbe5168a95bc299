/*
 * Builds text into the document while routing characters listed in
 * SpecialSymbols.MISSING_FONT_SYMBOLS to a symbol typeface. Text already in the transcription or
 * symbol typefaces is passed through whole. Other text is split around each listed character, and
 * each such character is wrapped in its own inline-format element. That element gets one of three
 * stylesheet styles picked by the current vertical alignment. The constructor makes sure those
 * three named styles exist, inserting any that are missing.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.StringUtils;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVStyleSheet;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;

public class AndroidMsvDocumentFactory extends MsvDocumentFactory 
{
    protected static final String    SYMBOL_STYLE_NAME = "_prvSymbolStyle_432958";
    protected static final String    SUB_SYMBOL_STYLE_NAME = "_prvSubSymbolStyle_937453";
    protected static final String    SUP_SYMBOL_STYLE_NAME = "_prvSupSymbolStyle_239488";

    /**
     * Scratch style reused by every AddData call to receive the merged typeface and alignment of
     * the current node.
     */
    private MSVStyle _currentStyleFont = new MSVStyle();

	private MSVStyle _symbolFontStyle;

	private MSVStyle _symbolFontSuperscriptStyle;

	private MSVStyle _symbolFontSubscriptStyle;
	
	public AndroidMsvDocumentFactory(MSVStyleSheet Stylesheet, IMSVCharsetConverter converter)
	{
		super(Stylesheet, converter);
		
    	// An entry already in the stylesheet under this name wins; otherwise a new style is
    	// inserted and then read back, so the field holds what the stylesheet returns for the
    	// name.
    	_symbolFontStyle = Stylesheet.Style(SYMBOL_STYLE_NAME);
        if (_symbolFontStyle == null)
        {
            MSVStyle newStyle = new MSVStyle();
            {
				newStyle.fontTypeface = MSVStyle.ETfSymbol;
				// The mask bits record which fields this style defines, matching the flags used
				// when styles are merged.
				newStyle.mask |= MSVStyle.EFlgFontTypeface;
            }
            Stylesheet.InsertStyle(SYMBOL_STYLE_NAME, newStyle);
            _symbolFontStyle = Stylesheet.Style(SYMBOL_STYLE_NAME);

		}
		
		_symbolFontSuperscriptStyle = Stylesheet.Style(SUP_SYMBOL_STYLE_NAME);
        if (_symbolFontSuperscriptStyle == null)
        {
            MSVStyle newStyle = new MSVStyle();
            {
				newStyle.fontTypeface = MSVStyle.ETfSymbol;
				newStyle.verticalAlign = MSVStyle.EPosSuperscript;
				newStyle.mask |= MSVStyle.EFlgFontTypeface;
				newStyle.mask |= MSVStyle.EFlgVerticalAlign;
            }
            Stylesheet.InsertStyle(SUP_SYMBOL_STYLE_NAME, newStyle);
            _symbolFontSuperscriptStyle = Stylesheet.Style(SUP_SYMBOL_STYLE_NAME);

		}
		
		_symbolFontSubscriptStyle = Stylesheet.Style(SUB_SYMBOL_STYLE_NAME);
        if (_symbolFontSubscriptStyle == null)
        {
            MSVStyle newStyle = new MSVStyle();
            {
            	newStyle.fontTypeface = MSVStyle.ETfSymbol;
				newStyle.verticalAlign = MSVStyle.EPosSubscript;
				newStyle.mask |= MSVStyle.EFlgFontTypeface;
				newStyle.mask |= MSVStyle.EFlgVerticalAlign;
            }
            Stylesheet.InsertStyle(SUB_SYMBOL_STYLE_NAME, newStyle);
            _symbolFontSubscriptStyle = Stylesheet.Style(SUB_SYMBOL_STYLE_NAME);

		}	
	}

    @Override
	public void AddData(String text)
	{
        // Cleared first because the object is shared across calls, so values from the previous
        // node cannot leak into this one.
        _currentStyleFont.mask = 0;
        _currentStyleFont.fontTypeface = 0;
        _currentStyleFont.verticalAlign = 0;
        m_pCurrentNode.GetMergedStyle(
        		_currentStyleFont, 
        		
        		MSVStyle.EFlgFontTypeface | MSVStyle.EFlgVerticalAlign);
        // These typefaces take the text as is, with no splitting.
        if (	_currentStyleFont.fontTypeface == MSVStyle.ETfTrancription || 
        		_currentStyleFont.fontTypeface == MSVStyle.ETfSymbol || 
        		_currentStyleFont.fontTypeface == MSVStyle.ETfSymbol2 )
        {
            super.AddData(text);
        }
        else
        {
        	int pos = 0;
        	int next;
            do 
            {
                // Index of the next listed symbol at or after pos, or -1; for example, with "ab?c"
                // where '?' is listed, next is 2, "ab" is added plainly, '?' is wrapped, pos
                // becomes 3, the next search returns -1 and "c" is added after the loop.
                next = StringUtils.FindFirstOf(text, pos, text.length() - pos, SpecialSymbols.MISSING_FONT_SYMBOLS);
                if (next > pos)
                {
                    super.AddData(text.substring(pos, next));
                }

                if (next != -1)
                {
                    // wrap the symbol in its own element so it gets the symbol font
                    StartElement(MSVDocumentNode.EInlineFormat);
                    // An alignment matching none of the three leaves the inline element without a
                    // symbol style.
                    if (_currentStyleFont.verticalAlign == MSVStyle.EPosBaseline)
                        m_pCurrentNode.SetStyle(_symbolFontStyle);
                    else if (_currentStyleFont.verticalAlign == MSVStyle.EPosSuperscript)
                        m_pCurrentNode.SetStyle(_symbolFontSuperscriptStyle);
                    else if (_currentStyleFont.verticalAlign == MSVStyle.EPosSubscript)
                        m_pCurrentNode.SetStyle(_symbolFontSubscriptStyle);

                    // The symbol's length comes from StringUtils rather than being taken as one
                    // char, so the whole symbol moves into the wrapper.
                    int symLen = StringUtils.GetNextSymbolLength(text, next);

                    super.AddData(text.substring(next,next + symLen));
                    // Closing the wrapper also clears pending byte data and resets the converter,
                    // as EndElement does for any element.
                    EndElement(MSVDocumentNode.EInlineFormat);

                    pos = next + symLen;
                }
                
            } while (pos < text.length() && next >= 0);

            if (pos < text.length())
                super.AddData(text.substring(pos));
        }
	}
	
}
