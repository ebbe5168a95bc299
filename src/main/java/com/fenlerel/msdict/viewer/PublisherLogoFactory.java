/*
 * Supplies publisher images for article views: GetImage maps a publisher id, ignoring case, to a
 * bundled drawable or to a blank strip, and DrawImage paints the resulting bitmap. Width is capped
 * at four fifths of the display width read at construction, and load scales wider resources down
 * while keeping their aspect ratio. Ids it does not match fall through to the default about
 * drawable.
 */
package com.fenlerel.msdict.viewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Arrays;

public class PublisherLogoFactory implements IMSVImageLoader, ArticleView.ImageDrawer {
	
	public final static String CAMBRIDGE_PUBLISHER = "Cambridge";
	public final static String COLLINS_PUBLISHER   = "Collins";
	public final static String DUDEN_PUBLISHER     = "Duden";
	public final static String MCGRAWHILL_PUBLISHER = "McGraw-Hill";
	public final static String OXFORD_PUBLISHER    = "Oxford";
	public final static String PONS_PUBLISHER      = "PONS";
	public final static String WORDNET_PUBLISHER   = "WordNet";
	public final static String FENLEREL_PUBLISHER = "FenleRel";
	
	int _width;                          // maximum image width 
	int _height;                         // maximum image height
	
	public PublisherLogoFactory(Display display) {
		// Example: a display 480 pixels wide gives _width 384.
		_width  = (display.getWidth() * 4 / 5);
		_height = display.getHeight();
	}
	

	//////////////////////////////////////////////////////////////////////
	// IMSVImageLoader / ImageDrawer API
	//////////////////////////////////////////////////////////////////////

	public void DrawImage(Canvas canvas, Paint paint, int x, int y, IMSVImage image) {
		// The image must be a BitmapMSVImage, as returned by GetImage, or the cast fails.
		canvas.drawBitmap(((BitmapMSVImage)image).bitmap, x, y, paint);
	}	
	
	@Override
	public IMSVImage GetImage(String id)
			throws Exception {
		
		BitmapMSVImage image;  
		if (id.equalsIgnoreCase(OXFORD_PUBLISHER) || 
    		id.equalsIgnoreCase(MCGRAWHILL_PUBLISHER)) {
			
			// Caps the strip at 320: _width 384 gives 320, and _width 240 stays 240.
			int width = (_width > 320? 320 : _width);
			int[] pixels = new int[width];
		    // 0xFFFFFF has a zero alpha byte in ARGB_8888, so this one-pixel-high strip draws
		    // nothing visible.
		    Arrays.fill(pixels, 0xFFFFFF);
	    	Bitmap bitmap = Bitmap.createBitmap(pixels, width, 1, Bitmap.Config.ARGB_8888);
	    	image = new BitmapMSVImage(bitmap);
	    	
		} else if (id.equalsIgnoreCase(CAMBRIDGE_PUBLISHER)) {
			image = load(R.drawable.cambridge_about);
			
		} else if (id.equalsIgnoreCase(COLLINS_PUBLISHER)) {
			image = load(R.drawable.collins_about);		
			
		} else if (id.equalsIgnoreCase(PONS_PUBLISHER)) {
			image = load(R.drawable.pons_about);		
			
		} else if (id.equalsIgnoreCase(WORDNET_PUBLISHER)) {
			image = load(R.drawable.wn_about);
			
		} else if (id.equalsIgnoreCase(DUDEN_PUBLISHER)) {
			image = load(R.drawable.duden_about);
			
		} else image = load(R.drawable.about);

		return image;
	}

	BitmapMSVImage load(int id) {
		Resources resources = MSDictApp.getApp().getResources();
    	Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
    	// Example: a 600x200 resource with _width 384 becomes 384 wide and 384*200/600 = 128 high;
    	// integer division truncates, and narrower bitmaps keep their size.
    	if (bitmap.getWidth() > _width) {
       	    int height = _width * bitmap.getHeight() / bitmap.getWidth();
    	    bitmap = Bitmap.createScaledBitmap(bitmap, _width, height, true);
    	}
    	return new BitmapMSVImage(bitmap);		
	}	
	
}
