/*
 * Fetches a YouTube Data API JSON answer over HTTP, picks out its items and inserts one entries
 * row per video, tagged with the caller's channel id. fetchChannels resolves a channel to its
 * uploads playlist and then runs the playlistItems path; fetchPlaylistItems and fetchSearch differ
 * only in where each item keeps its video id. Each method returns false on failure and leaves its
 * reason in errorMessage, which no success clears.
 */
package com.mivorio.dev137436.app253349;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Reads a YouTube Data API v3 answer (playlistItems, search, or channels, which leads to the
 * channel's uploads playlist) and stores its videos under the channel. The channel row itself is
 * left to the screen. On failure errorMessage says why.
 */
public class YouTubeFeedFetcher {

    /**
     * Gets an answer's body over HTTP, the API's error answers included.
     */
    static final class HttpClient {
        String get(Uri uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // 15 s to connect and 30 s to read before an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // Status 400 and above read the error stream, so the API's JSON error body still
                // reaches getItems; a missing stream becomes an IOException naming the status.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in == null) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // The whole body is buffered and then decoded as UTF-8.
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Checked in this order, so the largest thumbnail that has a url wins.
     */
    private static final String[] THUMBNAIL_SIZES = { "maxres", "standard", "high", "medium", "default" };

    private final Context context;
    final HttpClient client = new HttpClient();
    /**
     * Written by whichever step failed last; callers read it after a false return.
     */
    String errorMessage;

    public YouTubeFeedFetcher(Context context) {
        this.context = context;
    }

    void setError(int code) {
        // Formats the error string resource with the given code.
        errorMessage = context.getString(R.string.youtube_feed_error, code);
    }

    /**
     * Follows the channel to its uploads playlist, asked for with the same key.
     */
    public boolean fetchChannels(Uri uri, long channelId, ContentResolver resolver) {
        JSONArray items = getItems(uri);
        if (items == null) {
            return false;
        }
        try {
            // Only the first item is used; an empty items array makes getJSONObject(0) throw,
            // which ends in the generic loading error.
            String uploads = items.getJSONObject(0).getJSONObject("contentDetails")
                    .getJSONObject("relatedPlaylists").getString("uploads");
            String path = uri.getPath();
            // The last path segment is swapped, so /youtube/v3/channels becomes
            // /youtube/v3/playlistItems; clearQuery drops the channel query and only the key is
            // carried over.
            Uri playlist = uri.buildUpon().path(path.substring(0, path.lastIndexOf('/') + 1) + "playlistItems")
                    .clearQuery().appendQueryParameter("part", "snippet").appendQueryParameter("maxResults", "50")
                    .appendQueryParameter("playlistId", uploads).appendQueryParameter("key", uri.getQueryParameter("key"))
                    .build();
            // The videos go under the same channelId the caller gave.
            return fetchPlaylistItems(playlist, channelId, resolver);
        } catch (JSONException e) {
            errorMessage = context.getString(R.string.error_loading_url);
            return false;
        }
    }

    public boolean fetchPlaylistItems(Uri uri, long channelId, ContentResolver resolver) {
        return fetchVideos(uri, false, channelId, resolver);
    }

    public boolean fetchSearch(Uri uri, long channelId, ContentResolver resolver) {
        return fetchVideos(uri, true, channelId, resolver);
    }

    /**
     * A search item names its video in id, a playlist item in snippet.resourceId; items of another
     * kind, or without a video id, are skipped.
     */
    private boolean fetchVideos(Uri uri, boolean search, long channelId, ContentResolver resolver) {
        JSONArray items = getItems(uri);
        if (items == null) {
            return false;
        }
        // Unusable items are skipped rather than failing the whole answer.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = item != null ? item.optJSONObject("snippet") : null;
            // Both kinds need a snippet, since the title, description and date come from it.
            JSONObject resource = snippet == null ? null : search ? item.optJSONObject("id") : snippet.optJSONObject("resourceId");
            // Channels or playlists in search results, and items with an empty videoId, are
            // dropped.
            if (resource == null || !resource.optString("kind").equals("youtube#video") || resource.optString("videoId").equals("")) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("channel_id", channelId);
            values.put("title", snippet.optString("title"));
            values.put("video_id", resource.optString("videoId"));
            values.put("description", snippet.optString("description"));
            Date published = DateUtils2.parseDate(snippet.optString("publishedAt"));
            // An unparsable or missing date leaves pubdate out of the row.
            if (published != null) {
                values.put("pubdate", DateUtils2.format(published));
            }
            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            for (int j = 0; thumbnails != null && j < THUMBNAIL_SIZES.length; j++) {
                JSONObject thumbnail = thumbnails.optJSONObject(THUMBNAIL_SIZES[j]);
                if (thumbnail != null && !thumbnail.optString("url").equals("")) {
                    values.put("thumb", thumbnail.optString("url"));
                    break;
                }
            }
            // Every kept item is inserted as a new row; nothing here looks for an existing
            // video_id.
            resolver.insert(YouTubeFeedContract.Entries.CONTENT_URI, values);
        }
        // True even when no item was kept.
        return true;
    }

    /**
     * The answer's items, or null with errorMessage set: the API's own message for an error answer.
     */
    private JSONArray getItems(Uri uri) {
        try {
            JSONObject answer = new JSONObject(client.get(uri));
            JSONObject error = answer.optJSONObject("error");
            // An error object with an empty message falls through; a body without items then
            // throws and gives the generic message.
            if (error != null && !error.optString("message").equals("")) {
                errorMessage = error.optString("message");
                return null;
            }
            return answer.getJSONArray("items");
        } catch (IOException | JSONException e) {
            // Network and JSON failures share one message.
            errorMessage = context.getString(R.string.error_loading_url);
            return null;
        }
    }
}
