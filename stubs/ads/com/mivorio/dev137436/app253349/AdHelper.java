package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: no banner or interstitial is ever
 * available. Banner layouts are emptied and hidden, and actions meant to run around an
 * interstitial run at once, through NoInterstitialHelper.
 */
public final class AdHelper {

    private static final InterstitialHelperBase interstitial = new NoInterstitialHelper();

    private AdHelper() {
    }

    public static void load(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void load(Activity activity, LinearLayout layout, AdConfig.AdPosition position, boolean suppressAdmob) {
        load(activity, layout);
    }

    public static void refresh() {
    }

    public static void runAfterInterstitial(Activity activity, Runnable action) {
        interstitial.show(activity, action);
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onInterstitialHandled() {
    }
}
