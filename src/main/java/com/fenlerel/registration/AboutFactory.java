package com.fenlerel.registration;

import android.content.Context;
import android.content.res.TypedArray;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.viewer.views.ArticleView;

public abstract class AboutFactory implements ArticleView.ImageDrawer 
{      
	int _defaultTextColor;
	
	public AboutFactory(Context context)
	{
		// Only the theme's textColor is looked up; getIndex(0) gives the position of the first
		// attribute actually retrieved.
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColor, 0, 0 });
		    
	    // Falls back to 0xffffff when the theme defines no text color.
	    _defaultTextColor = a.getColor(a.getIndex(0), 0xffffff);		    
	    
	    // The TypedArray must be recycled after reading; the color is already held in the field.
	    a.recycle();
	}

	/**
	 * AboutDialog passes the article view's document width and height as the target size for the
	 * named image.
	 */
	public abstract IMSVImage GetImage(String imageName, int width, int height) throws Exception;
	public abstract MSVDocumentNode GetAboutDocument();
	
	protected MSVStyle getCopyrightStyle()
    {
	    MSVStyle copyrightStyle = MSVStyle.BasicStyle();
	    
	    copyrightStyle.leftMargin = 2;
	    copyrightStyle.rightMargin = 2;
	    copyrightStyle.topMargin = 2;
	    copyrightStyle.bottomMargin = 2;
	    
	    // Only the margins are flagged in the mask, matching the fields set above.
	    copyrightStyle.mask = MSVStyle.EFlgMargins;
	    
	    return copyrightStyle;
    }
	
	protected MSVStyle getRegInfoStyle()
    {
	    MSVStyle regInfoStyle = MSVStyle.BasicStyle();
	    
	    regInfoStyle.alignment = MSVStyle.ECentered;
	    regInfoStyle.leftMargin = 2;
	    regInfoStyle.rightMargin = 2;
	    regInfoStyle.topMargin = 2;
	    regInfoStyle.bottomMargin = 5;
	    regInfoStyle.lineSpacing = MSVStyle.ESingleSpacing;
	    
	    // The mask ORs one flag for each group of fields set above: line spacing, alignment and
	    // margins.
	    regInfoStyle.mask = MSVStyle.EFlgLineSpacing | MSVStyle.EFlgAlignment | MSVStyle.EFlgMargins;
	    
	    return regInfoStyle;
    }
	
	protected MSVStyle getTextStyle()
    {
	    MSVStyle style = MSVStyle.BasicStyle();
	    
	    style.textColor = _defaultTextColor;
	    
	    style.mask = MSVStyle.EFlgTextColor;
	    
	    return style;
    }
	protected MSVStyle getTitleStyle()
    {
	    MSVStyle titleStyle = MSVStyle.BasicStyle();
	    
	    titleStyle.fontStyle= MSVStyle.EBold;
	    titleStyle.alignment = MSVStyle.ECentered;
	    titleStyle.leftMargin = 2;
	    titleStyle.rightMargin = 2;
	    titleStyle.bottomMargin = 2;
	    titleStyle.topMargin = 2;
	    	    
	    // The bold fontStyle is covered by the font weight flag.
	    titleStyle.mask = MSVStyle.EFlgFontWeight | MSVStyle.EFlgAlignment | MSVStyle.EFlgMargins;
	    
	    return titleStyle;
    }
	
}
