/*
 * Checks when InterstitialHelperBase runs the caller's action relative to showing the ad and to
 * its close or failure, for each RunTiming. The subclass always has an ad ready and always shows
 * it, and every step appends to one shared events list. Each expected list therefore spells out
 * the order of "action", "shown" and "then".
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class InterstitialHelperBaseTest {

    /**
     * Shared by every Interstitial in a test and returned by showThen, so the tests clear it
     * between cases.
     */
    private final List<String> events = new ArrayList<>();

    /** An interstitial with an ad, whose timing the test sets. */
    private final class Interstitial extends InterstitialHelperBase {
        final RunTiming timing;

        Interstitial(RunTiming timing) {
            this.timing = timing;
        }

        @Override
        protected boolean hasFailed() {
            return false;
        }

        @Override
        protected RunTiming getRunTiming() {
            return timing;
        }

        @Override
        protected void loadAd() {
        }

        @Override
        protected boolean showAd(Activity activity) {
            events.add("shown");
            return true;
        }

        @Override
        protected boolean isReadyToShow(Activity activity) {
            return true;
        }

        /** Shows the ad, then the user closes it or it fails; the action must have run once. */
        List<String> showThen(boolean fails) {
            // The null activity is passed on to isReadyToShow and showAd, which ignore it here.
            show(null, () -> events.add("action"));
            events.add("then");
            if (fails) {
                onAdFailed();
            } else {
                onAdClosed();
            }
            // A second close after the first close or failure checks that the action does not run
            // again.
            onAdClosed();
            return events;
        }
    }

    @Test
    public void actionRunsOnceAtTheChosenTime() {
        assertEquals(Arrays.asList("action", "shown", "then"),
                new Interstitial(RunTiming.RUN_BEFORE_SHOWING).showThen(false));
        events.clear();
        assertEquals(Arrays.asList("shown", "action", "then"),
                new Interstitial(RunTiming.RUN_AFTER_SHOWING).showThen(false));
        events.clear();
        assertEquals(Arrays.asList("shown", "then", "action"),
                new Interstitial(RunTiming.RUN_ON_CLOSED).showThen(false));
        events.clear();
        // With fails set, this timing still gives a single action after "then", from the failure
        // or from the close that follows it.
        assertEquals(Arrays.asList("shown", "then", "action"),
                new Interstitial(RunTiming.RUN_ON_CLOSED_OR_FAILED).showThen(true));
    }

    @Test
    public void failureRunsTheActionOnlyWhenTheTimingSaysSo() {
        Interstitial onClosed = new Interstitial(RunTiming.RUN_ON_CLOSED);
        onClosed.show(null, () -> events.add("action"));
        onClosed.onAdFailed();
        // Only "shown": with RUN_ON_CLOSED, a failure without a close leaves the action unrun.
        assertEquals(Arrays.asList("shown"), events);
    }
}
