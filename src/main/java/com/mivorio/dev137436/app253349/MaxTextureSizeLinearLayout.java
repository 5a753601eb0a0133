/*
 * Reads the canvas's maximum bitmap size into TextureSize on the first draw, then turns drawing
 * off.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super (context, attrs);
		// Layouts skip onDraw by default, so clearing the flag lets onDraw run once to read the
		// limits.
		setWillNotDraw (false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		setWillNotDraw (false);
	}

	@Override
	public void onDraw(android.graphics.Canvas canvas)
	{
		super.onDraw(canvas);
		
		// These getters need API 14. Non-accelerated canvases leave TextureSize unchanged.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated ()) {
	      TextureSize.maxWidth = canvas.getMaximumBitmapWidth ();
	      TextureSize.maxHeight = canvas.getMaximumBitmapHeight ();
	    }
		
		// optimize the view,  it won't be drawn again
    	setWillNotDraw (true);
	}
}
