/*
 * A TextView that always reports itself focused and passes only focus gains, never losses, up to
 * TextView, so behaviour TextView ties to focus, such as marquee scrolling, keeps running while
 * other views hold focus.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView (Context context)
    {
        super (context);
    }

    public ScrollingTextView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
    }

    public ScrollingTextView (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus is dropped here, so TextView's own focus handling never sees it; gains
        // are forwarded unchanged.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }

    }
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if(focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
