/*
 * Maps between screens and the start screen's lists by comparing the running class name with each
 * list entry prefixed by the package name, and turns an index back into a title from
 * activity_000_titles. resolveFeedTitle picks a given string resource over the activity's own
 * title.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.content.Context;

/**
 * A screen's index in the start screen's class lists, and the title shown for an index.
 */
public final class ColorHelper {

    private ColorHelper() {
    }

    /**
     * The activity's index in activity_000_classes, else in hidden_activity_classes, else -1.
     */
    public static int getIndex(Activity activity) {
        String className = activity.getClass().getName();
        // activity_000_classes is searched first, so a class listed in both arrays gets its index
        // there. An index found in hidden_activity_classes is a position in that array, not in
        // activity_000_titles.
        for (int arrayId : new int[] { R.array.activity_000_classes, R.array.hidden_activity_classes }) {
            String[] names = activity.getResources().getStringArray(arrayId);
            for (int i = 0; i < names.length; i++) {
                // Entries are relative to the package: an entry "a.B" matches the class
                // getPackageName() + ".a.B".
                if (className.equals(activity.getPackageName() + "." + names[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The title of entry index of activity_000_classes, or the app's name.
     */
    public static String getName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }

    /**
     * The feed title: the string res when one is given, else the activity's title.
     */
    public static String resolveFeedTitle(Activity activity, int res) {
        // -1 is the marker for no resource; any other value is passed to getString.
        if (res != -1) {
            return activity.getString(res);
        }
        CharSequence title = activity.getTitle();
        return title != null ? title.toString() : "";
    }
}
