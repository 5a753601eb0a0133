/*
 * A WebView that also takes part in nested scrolling as a child. Each touch event is copied, and
 * the copy's vertical position is shifted by how far a parent has moved this view. On a move, the
 * vertical delta is first offered to the parent (pre-scroll). The part this view can absorb is
 * computed, and the rest is reported as unconsumed. The adjusted copy then goes to WebView's own
 * handling. All nested-scroll calls go through one NestedScrollingChildHelper, using the touch
 * type.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private int lastMotionY;
    private NestedScrollingChildHelper childHelper;

    /**
     * The helper writes into these arrays on each move. Index 1 holds the vertical value, and the
     * arrays are reused instead of allocated per event.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];


    /**
     * Running total of how far parents have shifted this view during the current gesture. It is
     * added to every copied event so WebView sees coordinates that do not include that movement.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed,
                                        int dyConsumed,
                                        int dxUnconsumed,
                                        int dyUnconsumed,
                                        int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed,dyConsumed,dxUnconsumed,dyUnconsumed,offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // startNestedScroll and stopNestedScroll use the same type, so they pair with this check.
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;
        // The copy carries the parent's offsets to super. It is recycled only after super has
        // used it.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no shift.
            nestedOffsetY = 0;
        }
        int eventY = (int) ev.getY();
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // A positive delta means the finger moved up. For example, lastMotionY 500 and
                // eventY 480 give deltaY 20.
                int deltaY = lastMotionY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // The window shift reported by the parent is subtracted so that the next delta
                // measures finger travel only, not the view's own movement.
                lastMotionY = eventY - scrollOffset[1];
                // Consumption is clamped at the top only. With scrollY 10 and deltaY -30,
                // newScrollY is 0, dyConsumed is -10 and dyUnconsumed is -20, which the parent is
                // offered. The actual scrolling is left to super.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                // On down, the offset was just reset to 0, so the original event is passed
                // unchanged.
                returnValue = super.onTouchEvent(ev);
                break;
            // A second finger going down or up ends the nested scroll, just as lifting or
            // cancelling does.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            // Any other action skips WebView's handling and returns false.
            default:
                break;
        }
        event.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes,ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
