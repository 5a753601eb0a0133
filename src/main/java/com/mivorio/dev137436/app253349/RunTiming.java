/*
 * Four moments, in order from before the ad is displayed to after it closes. The last one also
 * covers an ad that failed.
 */
package com.mivorio.dev137436.app253349;

/**
 * When InterstitialHelperBase runs the caller's action around an ad.
 */
public enum RunTiming {
    RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
