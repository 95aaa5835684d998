/*
 * A Gallery whose onFling returns false without calling the superclass, so Gallery's own fling
 * handling never runs for a swipe.
 */
package com.dalmedex.mopomon.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GuideGallery extends Gallery {

	public GuideGallery(Context context) {
	    super(context);
	}

	public GuideGallery(Context ctx, AttributeSet attrSet) {
	    super(ctx, attrSet);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {    	
	    return false;
	}
	
	
}
