/*
 * Passes every screen launch to AdHelper.runAfterInterstitial, wrapped in an ActivityStarter, so
 * the activity starts when AdHelper runs that starter.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity after the interstitial. ActivityNotFoundException reaches the caller.
 */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        AdHelper.runAfterInterstitial(activity, new ActivityStarter(activity, intent));
    }
}
