/*
 * Draws list dividers in a vertical or horizontal linear RecyclerView, but only in front of items
 * whose view holder says it is selectable. getItemOffsets reserves the divider's size plus padding
 * ahead of each such item, and extra edge spacing at the first content item and the last. onDraw
 * paints the divider at the leading edge of the same items. Both skip position 0 and both ask
 * shouldDivide, so the reserved gaps and the drawn dividers stay in step.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that decide, item by item, whether a divider precedes them.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    private Drawable divider;
    private int orientation;
    private int edgeSpacing;
    private int padding;
    private boolean defaultSelectable;
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Index 0 is the only entry of ATTRS, the theme's listDivider drawable.
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientations are accepted; any other value throws,
        // after the divider has already been read.
        if( (orientation != LinearLayoutManager.HORIZONTAL) &&
            (orientation != LinearLayoutManager.VERTICAL) ) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        // edgeSpacing starts equal to this padding, so the first and last items get one padding of
        // extra space at the outer edge.
        padding =  context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    private boolean shouldDivide(View child, RecyclerView parent) {

        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        // Holders that do not implement Selectable fall back to defaultSelectable.
        if(holder instanceof Selectable)
            return ((Selectable) holder).isSelectable();
        else
            return defaultSelectable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int rightSpacing = 0;
        int leftSpacing = 0;

        // Add top margin only at the top of the recycler view
        // or below the header if there is one
        if (position == (hasHeader ? 1 : 0)) {
            leftSpacing = edgeSpacing;
        } else // Add bottom margin only for the last view
        if (position == parent.getAdapter().getItemCount() - 1) {
            rightSpacing = edgeSpacing;
        }

        // Add separator padding to indicate the presence of a divider in this gap
        if ((position > 0) && shouldDivide(view, parent)) {
            // Vertical example with padding and edgeSpacing of 16 and a divider 1 pixel high:
            // position 1 gets top 16+16+1=33. In a list of 10 items, the last position, 9, gets
            // top 0+16+1=17 and bottom 16.
            int leadingPadding = leftSpacing + padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Add divider space
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Add designated padding
                outRect.set(0, leadingPadding + divider.getIntrinsicHeight(),  0, rightSpacing);
            } else {
                // Add divider space
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // Add designated padding
                outRect.set(leadingPadding + divider.getIntrinsicWidth(), 0, rightSpacing,  0);
            }
        }
        else {
            // Position 0 never gets divider space. This matches onDraw, which skips position 0.
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, leftSpacing, 0, rightSpacing);
            else
                outRect.set(leftSpacing, 0, rightSpacing, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Dividers span the parent's width inside its left and right padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // Past position 0, draw a divider before each selected child
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider starts at the child's top edge less its top margin, shifted by
                    // the child's translation rounded to whole pixels, so it follows items while
                    // they animate. For example, top 100, margin 0 and translation 2.6 give a 1
                    // pixel divider from 103 to 104.
                    final int top = child.getTop() - params.topMargin +
                            (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            // Past position 0, draw a divider before each selected child
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Horizontal counterpart of the vertical case: the left edge less leftMargin
                    // plus rounded translationX, spanning the parent's padded height.
                    final int left = child.getLeft() - params.leftMargin +
                            (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    private static final int[] ATTRS = new int[]{ android.R.attr.listDivider };
}
