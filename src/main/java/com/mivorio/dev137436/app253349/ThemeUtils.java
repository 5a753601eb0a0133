/*
 * Helpers that read colors and resource ids from Android themes, falling back to a given value
 * when the theme lacks one.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, or 0.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        // With resolveRefs true, references are followed, so resourceId names the final resource;
        // an unset attribute returns 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with a style applied over it.
     */
    public static Resources.Theme applyTheme(Context context, int styleId) {
        // A new theme is copied from the context's one, so applying the style leaves the context's
        // theme unchanged; force true lets the style override values already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The array is recycled in finally, even when reading the color throws.
        TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
        try {
            android.content.res.ColorStateList colors = array.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            array.recycle();
        }
    }
}
