package com.fenlerel.registration;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Vector;

/**
 * Buttons may be added before or after onCreate. Those added early are kept in _buttons until the
 * layout exists.
 */
public class AboutDialog extends Dialog implements IMSVImageLoader, ArticleView.ImageDrawer
{       
    ViewGroup _baseView;
    AboutFactory _factory;
    
    // buttons that have to be added to the dialog at specific position
    protected Vector<ButtonDescription> _buttons = new Vector<ButtonDescription>();
    
    static class ButtonDescription
    {
        Button _btn;
        public String _btnText;
        View.OnClickListener _btnListener;
    }
    
	public AboutDialog(Context context, AboutFactory factory)
	{
		super(context);
		_factory = factory;
	}

	/** Adds a button to the dialog.
	 * This method can be called before the dialog has been created, in which case
	 * it will just be saved and added when onCreate is called or it can be called
	 * after the dialog has been created, in which case it will be added immediately.
	 * @param resId: the resource ID for the text of the button
	 * @param listener: the button's listener
	 */
	public void AddButton(int resId, View.OnClickListener listener)
	{
	    AddButton(getContext().getText(resId), listener);
	}
	
	public void AddButton(CharSequence btnText, View.OnClickListener listener)
	{
	    ButtonDescription bd = new ButtonDescription();
	    
	    bd._btnText = btnText.toString();
	    bd._btnListener = listener;	    
	    _buttons.add(bd);
	    
	    // if the dialog has already been created add the button immediately
	    TryAddButtonToDialog(_buttons.size() - 1);	    
	}
	
	public void DrawImage(Canvas canvas, Paint paint, int xPos, int yPos,
			IMSVImage image)
	{
		_factory.DrawImage(canvas, paint, xPos, yPos, image);
	}

	protected void FillAboutText()
	{
	    ArticleView view = (ArticleView)findViewById(R.id.NotRegisteredView);
	    view.ClearContent();
        view.enableWordScrolling(false);        
        view.setImageLoader(this);
        view.setImageDrawer(this);
        
        // Without a factory the view is left cleared and no document is shown.
        if (_factory != null)
            view.setDocument(_factory.GetAboutDocument());
    }       
			
	public IMSVImage GetImage(String imageName) throws Exception
	{
	    ArticleView view = (ArticleView)findViewById(R.id.NotRegisteredView);
	    
		return _factory.GetImage(imageName, view.getDocumentWidth(), view.getHeight());
	}
			
	/**
	 * Calls FillAboutText, so the content view must already be set. Call this only after onCreate.
	 */
	public void SetAboutFactory(AboutFactory factory)
	{
	    _factory = factory;
		FillAboutText();
	}
	
	/**
	 * findViewById returns null until setContentView has run. An early call only keeps the
	 * description, and onCreate adds it later.
	 */
	protected void TryAddButtonToDialog(int buttonNo)
	{
	    final View buttons = findViewById(R.id.ButtonsLayout);
	    if (buttons != null)
	    {
	        ButtonDescription bd = _buttons.get(buttonNo);
	        
	        bd._btn = new Button(getContext());
	        // Weight 1 on every button makes the buttons share the row width equally.
	        bd._btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	        bd._btn.setText(bd._btnText);
	        bd._btn.setOnClickListener(bd._btnListener);
	        
	        ((ViewGroup)buttons).addView(bd._btn);
	    }
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);

        // remove the title bar of the dialog
        View title = findViewById(android.R.id.title);
        // Relies on the dialog's default title view being present; its parent is kept as
        // _baseView.
        _baseView = (ViewGroup)title.getParent();
            
        _baseView.removeView(title);
        
        // add the previously added buttons
        for (int i = 0; i < _buttons.size(); i++)
            TryAddButtonToDialog(i);
        
        // Runs after the buttons so the layout is complete before the document is set.
        FillAboutText();     
    }	
	
}
