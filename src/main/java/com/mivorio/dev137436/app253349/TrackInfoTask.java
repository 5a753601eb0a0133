/*
 * Base for background track-info fetches: a subclass's doInBackground fills item, may set
 * badStreamUri for a stream, and returns statistics or null. onPostExecute, on the main thread,
 * sends a non-null result to onInfoReady and null to onFailure with errorMessage. readTags relies
 * on an override of setDataSource, since the default gives the retriever no source.
 */
package com.mivorio.dev137436.app253349;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info off the main thread and hands the listener an item with what was read
 * (a remote track's uri, and the tags of a file) and the stream's statistics, ListenerInfo.empty()
 * for a file.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ListenerInfo> {

    private final TrackInfoListener listener;
    /**
     * Filled on the background thread and handed to the listener as it stands once the task ends.
     */
    final AudioItem item = new AudioItem();
    /** The stream's uri when its statistics page was unusable. */
    String badStreamUri;
    private String errorMessage;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Gives the retriever the source whose tags readTags reads. */
    void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException {
    }

    /** For the file-tag tasks: title, artist, album and year; null (a failure) when unreadable. */
    ListenerInfo readTags(P source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            item.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.pubDate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            retriever.release();
            return ListenerInfo.empty();
        } catch (IOException | RuntimeException e) {
            // The failure's text is the exception's toString, its class name and message, which
            // onFailure then receives.
            errorMessage = e.toString();
            return null;
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks becomes an empty string, never null.
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(ListenerInfo info) {
        // Null means readTags failed; ListenerInfo.empty() still counts as success.
        if (info != null) {
            listener.onInfoReady(item, badStreamUri, info);
        } else {
            listener.onFailure(item, errorMessage);
        }
    }
}
