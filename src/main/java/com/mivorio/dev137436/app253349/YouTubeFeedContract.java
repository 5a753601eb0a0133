/*
 * Fixed content URIs for the feed provider's two tables, channels and entries, built from one
 * authority string.
 */
package com.mivorio.dev137436.app253349;

import android.net.Uri;

/**
 * The content URIs of YouTubeFeedProvider: a channel per feed URL, and the channels' videos.
 */
public final class YouTubeFeedContract {

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev137436.app253349.provider.YouTubeFeed/channels");
    }

    public static final class Entries {
        /**
         * YouTubeFeedFetcher inserts each video row here.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev137436.app253349.provider.YouTubeFeed/entries");
    }
}
