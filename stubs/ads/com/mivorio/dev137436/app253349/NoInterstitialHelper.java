package com.mivorio.dev137436.app253349;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial (see AdHelper): it never has an ad, so show runs the
 * pending action at once.
 */
class NoInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean hasFailed() {
        return true;
    }

    @Override
    protected RunTiming getRunTiming() {
        return RunTiming.RUN_ON_CLOSED_OR_FAILED;
    }

    @Override
    protected void loadAd() {
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReadyToShow(Activity activity) {
        return false;
    }
}
