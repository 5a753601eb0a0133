/*
 * Builds and opens store and web links. store holds the market name that MainActivity sets at
 * startup, and the two market checks compare against it. getAmazonId and getMarketAlias rewrite
 * Play sublinks for the other stores. The openLink overloads start an ACTION_VIEW intent through
 * open() and turn a missing handler into a toast.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens web and store links. The store a build targets is the market_store setting in res/values
 * ("google", "amazon" or "alternate"), read by the start screen.
 */
public final class LinkOpener {

    /**
     * Stays "google" until MainActivity.onCreate copies market_store into it; any check made
     * before that sees this default.
     */
    static String store = "google";

    private LinkOpener() {
    }

    public static boolean isAmazonMarket() {
        return "amazon".equals(store);
    }

    public static boolean isAlternateMarket() {
        return "alternate".equals(store);
    }

    /**
     * Turns a Play sublink into Amazon's form, or "" when it has no Amazon counterpart.
     */
    public static String getAmazonId(String subLink) {
        // "details?id=x" becomes "android?p=x"; "developer?id=x" and "dev?id=x" both become
        // "android?s=x&showAll=1".
        if (subLink.startsWith("details?id=")) {
            return "android?p=" + subLink.substring("details?id=".length());
        }
        if (subLink.startsWith("developer?id=")) {
            return "android?s=" + subLink.substring("developer?id=".length()) + "&showAll=1";
        }
        if (subLink.startsWith("dev?id=")) {
            return "android?s=" + subLink.substring("dev?id=".length()) + "&showAll=1";
        }
        return "";
    }

    /**
     * The alternate store's URL for a sublink: alternate_market_url followed by the sublink, or
     * null when no alternate store is set.
     */
    public static String getMarketAlias(Context context, String subLink) {
        String prefix = context.getString(R.string.alternate_market_url);
        // An empty alternate_market_url resource yields null; otherwise the sublink is appended
        // unchanged.
        return prefix.equals("") ? null : prefix + subLink;
    }

    public static void openLink(Context context, String primary, String fallback) {
        try {
            // When no app handles the primary link, the fallback is tried, and the toast appears
            // only when both fail.
            open(context, primary);
        } catch (ActivityNotFoundException primaryNotFound) {
            try {
                open(context, fallback);
            } catch (ActivityNotFoundException fallbackNotFound) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void openLink(Context context, String url) {
        try {
            open(context, url);
        } catch (ActivityNotFoundException notFound) {
            Toast.makeText(context, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets ActivityNotFoundException out to the caller.
     */
    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity has no task to start into, so FLAG_ACTIVITY_NEW_TASK
        // is needed there; without it, startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
