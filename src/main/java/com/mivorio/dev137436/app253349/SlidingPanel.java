/*
 * A LinearLayout that reads its slide duration from the slideDuration attribute and loads the fade
 * animation when it is built. It offers a listener that hides the panel once an animation ends,
 * and SavedState carries one int through a Parcel when view state is saved.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Sliding view panel.
 */
public class SlidingPanel extends LinearLayout {

    private int duration = 300;     // Animation duration
    private boolean sliding = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // When slideDuration is absent, 300 is kept.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * The superclass state is read first and then the int, the same order writeToParcel writes
         * them; changing one order without the other would misread the parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * The Parcelable contract requires this static CREATOR to rebuild SavedState objects from
         * a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override public final void onAnimationStart (Animation animation) {}
        @Override public final void onAnimationEnd   (Animation animation) {
            // GONE rather than INVISIBLE, so the hidden panel also gives up its layout space.
            setVisibility(GONE);
        }
        @Override public final void onAnimationRepeat(Animation animation) {}
    };
}
