package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        // Negating dx turns the drag delta into a scroll direction. While the web view can still
        // scroll that way, the pager doesn't switch pages.
        if (view instanceof ExtendedWebView) {
            // if movement of the page is requested, return whether we can move forward/back
            return ((ExtendedWebView) view).hasHorizontalScrollRoom(-dx);
        } else {
            // otherwise use the default behaviour
            return super.canScroll(view, checkV, dx, x, y);
        }
    }
}
