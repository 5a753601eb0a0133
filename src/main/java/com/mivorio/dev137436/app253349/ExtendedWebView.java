/*
 * Adds to the nested-scrolling web view a test of whether its content can still move sideways in a
 * given direction, judged from scroll offset, total range and visible extent.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Negative direction checks room to the left, otherwise room to the right.
    public final boolean hasHorizontalScrollRoom(int direction) {
        boolean canScrollInDirection = false;
        final int scrollX = computeHorizontalScrollOffset();
        final int maxScrollRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (maxScrollRange != 0) {
            if (direction < 0) {
                if (scrollX > 0) {
                    canScrollInDirection = true;
                }
            } else if (scrollX < maxScrollRange - 1) {
                canScrollInDirection = true;
            }
        }
        return canScrollInDirection;
    }

}
