/*
 * IntentService that refreshes one feed channel per intent on its worker thread. onHandleIntent
 * broadcasts the start and saves the refresh date for the channel. It then calls fetch and, after
 * a success, may delete the entries this refresh did not touch, before broadcasting the end. fetch
 * streams the XML through a namespace-aware pull parser and gathers each item or entry into a
 * ContentValues through readElement. It hands each one to insertItem, which fills in fallbacks for
 * link, guid, date and thumbnail before inserting. The Handler created in onCreate carries the
 * failure toast back to the main thread.
 */
package com.mivorio.dev137436.app253349;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches one RSS 2.0, RDF or Atom feed into RSSFeedProvider's items of a channel, between a
 * FEED_STARTING and a FEED_PROCESSED broadcast. The channel row itself is left to the list screen.
 */
public class RssService extends IntentService {

	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
	private static final String DUBLIN_CORE = "http://purl.org/dc/elements/1.1/";
	private static final String MEDIA = "http://search.yahoo.com/mrss/";
	private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

	/**
	 * Captures the src of the first img tag, in either quote style and in any letter case. For
	 * example, <IMG class="x" src='a.png'> gives a.png.
	 */
	private static final Pattern IMAGE_SOURCE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);

	private Handler handler = null;

	public RssService() {
		super("RssService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created on the main thread, so the failure toast shows on the UI thread.
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// An intent without extras does nothing and sends no broadcast at all.
		if (extras == null) {
			return;
		}
		// A missing CHANNEL_ID reads as 0.
		long channelId = extras.getLong("CHANNEL_ID");
		String feedUrl = extras.getString("URL");
		sendFeedBroadcast("com.mivorio.dev137436.app253349.intent.action.FEED_STARTING", feedUrl, true);

		// Rows this refresh writes get a last_update at or after this date.
		String refreshDate = DateUtils2.getCurrentDateString();
		// The date is saved under the channel id, as text, before the fetch, so it is recorded
		// even when the fetch fails. commit writes it synchronously.
		getSharedPreferences("com.mivorio.dev137436.app253349.RssRefreshDates", MODE_PRIVATE).edit()
				.putString(String.valueOf(channelId), refreshDate).commit();

		boolean success;
		try {
			// MEDIA_SUPPORT defaults to false, which keeps thumbnails and media links out of the
			// stored rows.
			success = fetch(feedUrl, channelId, extras.getBoolean("MEDIA_SUPPORT", false));
		} catch (IOException e) {
			// Only IO and XML errors count as failure. A runtime exception leaves onHandleIntent
			// without the closing broadcast.
			success = false;
		} catch (XmlPullParserException e) {
			success = false;
		}

		if (!success) {
			final Context context = getApplicationContext();
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
				}
			});
		} else if (extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {
			// Entries of this channel with a last_update earlier than refreshDate were not written
			// by this refresh, so they are removed. This runs only after a success, so a failed
			// fetch never empties a channel.
			getContentResolver().delete(RssContract.ItemsContract.CONTENT_URI, "channel_id=? AND last_update<?",
					new String[] { String.valueOf(channelId), refreshDate });
		}

		// Sent after a failure as well as after a success, so a receiver that saw FEED_STARTING
		// also sees an end.
		sendFeedBroadcast("com.mivorio.dev137436.app253349.intent.action.FEED_PROCESSED", feedUrl, false);
	}

	private void sendFeedBroadcast(String action, String feedUrl, boolean starting) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("URL", feedUrl);
		// Both broadcasts carry STARTING, so a receiver registered for both actions can tell them
		// apart from the extra.
		intent.putExtra("STARTING", starting);
		sendBroadcast(intent);
	}

	/**
	 * False when the document is no feed; an unreachable server or an HTTP error throws.
	 */
	private boolean fetch(String feedUrl, long channelId, boolean mediaSupport) throws IOException, XmlPullParserException {
		HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		// The connect timeout is 15 s and the read timeout is 30 s. A timeout surfaces as an
		// IOException, which counts as failure.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// The encoding comes from the document's own declaration.
			parser.setInput(connection.getInputStream(), null);
			// nextTag skips the prolog and whitespace up to the root start tag. With namespaces
			// processed, getName gives the local name, so a prefixed rdf:RDF root still matches
			// RDF.
			parser.nextTag();
			String root = parser.getName();
			if (!root.equals("rss") && !root.equals("RDF") && !root.equals("feed")) {
				return false;
			}

			ContentResolver cr = getContentResolver();
			ContentValues item = null;
			// itemDepth is the depth of the item's start tag. Only the END_TAG at that same depth
			// closes the item, so end tags of nested elements, which sit deeper, do not.
			int itemDepth = 0;
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// Outside an item every event is skipped until an item or entry start tag, so
				// channel-level title and link never reach a row.
				if (item == null) {
					if (parser.getEventType() == XmlPullParser.START_TAG
							&& (parser.getName().equals("item") || parser.getName().equals("entry"))) {
						item = new ContentValues();
						itemDepth = parser.getDepth();
					}
				} else if (parser.getEventType() == XmlPullParser.START_TAG) {
					// readElement may consume the element up to its end tag through readText.
					readElement(parser, item, mediaSupport);
				} else if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == itemDepth) {
					// Each item is inserted as soon as it closes, so rows are written while the
					// document streams in. An item cut off by the end of the document is never
					// inserted.
					insertItem(cr, item, channelId, mediaSupport);
					item = null;
				}
			}
			return true;
		} finally {
			// Runs on the early false return and on exceptions too.
			connection.disconnect();
		}
	}

	/**
	 * Reads one element inside an item into the values under the provider's column names; the
	 * first value found for a column stands. Elements read only for their attributes leave their
	 * children to the caller.
	 */
	private static void readElement(XmlPullParser parser, ContentValues item, boolean mediaSupport) throws IOException, XmlPullParserException {
		// With namespaces processed, getNamespace returns an empty string for an unqualified
		// element, so the equals calls below never meet null.
		String namespace = parser.getNamespace();
		String name = parser.getName();
		String type = parser.getAttributeValue(null, "type");
		// An image type redirects a URL to thumb instead of media_link. For example, an enclosure
		// with type="image/jpeg" fills thumb.
		boolean image = type != null && type.startsWith("image/");

		if (namespace.equals(CONTENT)) {
			if (name.equals("encoded")) {
				putFirst(item, "content", readText(parser));
			}
		} else if (namespace.equals(DUBLIN_CORE)) {
			if (name.equals("creator")) {
				putFirst(item, "author", readText(parser));
			} else if (name.equals("date")) {
				putFirst(item, "pubdate", readText(parser));
			}
		} else if (namespace.equals(MEDIA) || namespace.equals(ITUNES)) {
			if (name.equals("summary") || name.equals("description")) {
				putFirst(item, "summary", readText(parser));
			} else if (mediaSupport && name.equals("thumbnail")) {
				putFirst(item, "thumb", parser.getAttributeValue(null, "url"));
			} else if (mediaSupport && name.equals("content") && (image || "image".equals(parser.getAttributeValue(null, "medium")))) {
				putFirst(item, "thumb", parser.getAttributeValue(null, "url"));
			} else if (mediaSupport && name.equals("image")) {
				putFirst(item, "thumb", parser.getAttributeValue(null, "href"));
			}
		} else if (name.equals("link") && namespace.equals(ATOM)) {
			String rel = parser.getAttributeValue(null, "rel");
			// Under Atom's rules a link without rel is an alternate link.
			if (rel == null || rel.equals("alternate")) {
				putFirst(item, "link", parser.getAttributeValue(null, "href"));
			} else if (mediaSupport && rel.equals("enclosure")) {
				putFirst(item, image ? "thumb" : "media_link", parser.getAttributeValue(null, "href"));
			}
		} else if (name.equals("enclosure")) {
			if (mediaSupport && type != null) {
				putFirst(item, image ? "thumb" : "media_link", parser.getAttributeValue(null, "url"));
			}
		} else if (name.equals("guid")) {
			// A permalink guid (the default) stands in for a missing link.
			if (!"false".equals(parser.getAttributeValue(null, "isPermaLink"))) {
				item.put("permalink", true);
			}
			putFirst(item, "guid", readText(parser));
		} else if (name.equals("title") || name.equals("link") || name.equals("description") || name.equals("summary")
				|| name.equals("content") || name.equals("updated")) {
			// Here the element's own name is the column. For example, an Atom summary is stored
			// under summary and an RSS description under description.
			putFirst(item, name, readText(parser));
		} else if (name.equals("pubDate") || name.equals("published")) {
			putFirst(item, "pubdate", readText(parser));
		} else if (name.equals("id")) {
			putFirst(item, "guid", readText(parser));
		} else if (name.equals("author") && !namespace.equals(ATOM) || name.equals("name")) {
			// Atom's author holds its name in a child element.
			putFirst(item, "author", readText(parser));
		}
	}

	/**
	 * The text of the element, without any markup nested in it, leaving the parser on its end tag.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		// depth is the element's own depth. The loop ends only at the END_TAG back at that depth
		// and gathers text from nested elements on the way. For example,
		// <description>a<b>b</b>c</description> gives "abc".
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return text.toString().trim();
	}

	/**
	 * Null and empty values are dropped and an existing column is never overwritten, so the first
	 * occurrence in document order wins. For example, of two enclosures only the first URL is
	 * kept.
	 */
	private static void putFirst(ContentValues item, String column, String value) {
		if (value != null && !value.equals("") && !item.containsKey(column)) {
			item.put(column, value);
		}
	}

	private void insertItem(ContentResolver cr, ContentValues item, long channelId, boolean mediaSupport) {
		// A permalink guid becomes the link only when no link element gave one. The flag is not a
		// column, so it is removed before the insert.
		if (item.containsKey("permalink")) {
			putFirst(item, "link", item.getAsString("guid"));
			item.remove("permalink");
		}
		// In the other direction the link fills a missing guid, so an item with either one ends up
		// with both.
		putFirst(item, "guid", item.getAsString("link"));

		// An item without a usable date gets the provider's: the time of this refresh.
		Date date = DateUtils2.parseDate(item.containsKey("pubdate") ? item.getAsString("pubdate") : item.getAsString("updated"));
		if (date != null) {
			item.put("pubdate", DateUtils2.format(date));
		} else {
			item.remove("pubdate");
			item.put("has_date", false);
		}

		// Else the first image of the body gives the thumbnail.
		for (String column : new String[] { "content", "description" }) {
			// Without media support the matcher runs on an empty string and finds nothing. The
			// content column is matched before description, and putFirst keeps the earlier find.
			Matcher image = IMAGE_SOURCE.matcher(mediaSupport && item.containsKey(column) ? item.getAsString(column) : "");
			if (image.find()) {
				putFirst(item, "thumb", image.group(1));
			}
		}

		item.put("channel_id", channelId);
		try {
			cr.insert(RssContract.ItemsContract.CONTENT_URI, item);
		} catch (RuntimeException e) {
			// One item the provider refuses does not stop the others.
		}
	}
}
