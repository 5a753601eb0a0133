package com.mivorio.dev137436.app253349;

public final class Styleables {

    private Styleables() {
    }

    static final class Attrs {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
