/*
 * An ImageView that tints its drawable through a colour filter picked from a ColorStateList for
 * the current drawable state. The tint comes from the tint attribute at inflation or from
 * setTintList. drawableStateChanged picks the colour again when the list varies by state, such as
 * pressed or selected.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colours with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        // This constructor loads no attributes, so the view stays untinted until setTintList is
        // called.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // A state with no matching entry in the list falls back to colour 0, which is fully
            // transparent.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A missing resource throws NotFoundException, which is caught, so the view is left
        // untinted instead of failing inflation.
        try {
            if (context != null) {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int resource = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources so that colour state list
                // resources also load on older platforms; a plain colour value has no id and is
                // read directly.
                if (resource != 0)
                    this.tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resource);
                else
                    this.tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                typedArray.recycle();
                applyTint();
            }
        } catch(Resources.NotFoundException notFound) { }
    }

    /**
     * Stores the tint list and mode and applies them as a color filter,
     * or clears the color filter when the list is null.
     */
    public final void setTintList(ColorStateList list, PorterDuff.Mode mode) {
        this.tintList = list;
        this.tintMode = mode;
        if (list != null) {
            super.setColorFilter(list.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if ((this.tintList != null) && (this.tintList.isStateful()))
            applyTint();
    }

    public static void bindTint(TintableImageView view, ObservableInt color) {
        // The observable's value is read once here, so later changes to it need another call.
        view.setTintList(ColorStateList.valueOf(color.get()), PorterDuff.Mode.SRC_IN);
    }
}
