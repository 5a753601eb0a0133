/*
 * Holds the feed provider's two content URIs, one for channels and one for entries, so every
 * caller builds its queries and notifications on the same constants. The private constructor stops
 * instantiation.
 */
package com.mivorio.dev137436.app253349;

import android.net.Uri;

/**
 * URIs of RSSFeedProvider (authority com.mivorio.dev137436.app253349.provider.RSSFeed), shared by
 * the provider, RssService and the RSS screens.
 */
public final class RssContract {

	private RssContract() {
	}

	/** Rows of rssfeed_channel. */
	public static final class ChannelsContract {
		public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev137436.app253349.provider.RSSFeed/channels");
	}

	/** Rows of rssfeed_entry. */
	public static final class ItemsContract {
		public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev137436.app253349.provider.RSSFeed/entries");
	}
}
