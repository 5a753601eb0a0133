package com.mivorio.dev137436.app253349;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets Glide's default decode format to ARGB_8888.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 options) {
        // Only this option is set here, and every other option is left as it is.
        options.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
