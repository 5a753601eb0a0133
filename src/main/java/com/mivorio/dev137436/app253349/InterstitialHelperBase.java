/*
 * Base for interstitial ad helpers: subclasses load and show the ad and call onAdClosed or
 * onAdFailed, and the base decides from RunTiming when the caller's action passed to show runs,
 * telling AdHelper each time an interstitial is handled. Separately, static members keep one
 * app-wide receiver for playback state broadcasts, which stores the paused item when a resume has
 * been requested. The static fields are shared by every helper instance.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    private static AudioServiceReceiver receiver;

    static AudioItem pausedItem;
    static Context appContext;

    boolean canShow = true;

    /**
     * While true, the next Paused broadcast stores its item in pausedItem and clears this flag, so
     * only that first pause is recorded.
     */
    static boolean resumePending;

    static boolean audioWasPlaying;

    private Runnable pendingAction;

    protected void onHidden() {
    }

    protected abstract boolean hasFailed();

    protected abstract RunTiming getRunTiming();

    protected abstract void loadAd();

    protected abstract boolean showAd(Activity activity);

    protected abstract boolean isReadyToShow(Activity activity);

    protected final void onAdClosed() {
        if (getRunTiming() == RunTiming.RUN_ON_CLOSED || getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdHelper.onInterstitialHandled();
    }

    /**
     * Clears the action after running it, so each action passed to show runs at most once even
     * when several paths reach here.
     */
    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected final void onAdFailed() {
        if (getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdHelper.onInterstitialHandled();
    }

    /**
     * For example with RUN_ON_CLOSED, a failed showAd runs the action at once, while a shown ad
     * leaves it for onAdClosed.
     */
    public final boolean show(Activity activity, Runnable runnable) {
        pendingAction = runnable;
        if(getRunTiming() == RunTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }
        boolean shown = showAd(activity);
        if (!shown || getRunTiming() == RunTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }
        return shown;
    }

    static void registerStateReceiver(Context context) {
        // Registers once; later calls do nothing until unregisterStateReceiver clears the field.
        if(receiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            AudioCacheService.registerAppReceiver(context, receiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if(receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            }
            catch(IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && "com.mivorio.dev137436.app253349.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String stateStr = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.STATE");
                // Enum.valueOf throws for a missing or unknown state name.
                switch(AudioService.PlaybackState.valueOf(stateStr)) {
                    case Paused:
                        if(resumePending) {
                            pausedItem = intent.getParcelableExtra("com.mivorio.dev137436.app253349.extra.CURRENT_ITEM");
                            resumePending = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
