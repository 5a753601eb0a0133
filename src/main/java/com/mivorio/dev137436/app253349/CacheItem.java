/*
 * Holds one cache entry's mutable fields, all public so that a CacheSession can set them directly.
 * The nested CacheState enum pairs each download or playback state with a string resource for
 * display. empty() hands back one shared static instance, so any change to its fields is seen by
 * every later caller of empty().
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;

/**
 * One entry of the audio cache: where a remote file was fetched from and to, its download state,
 * and its priority (the playback position to resume from, in ms).
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The label is looked up in the context's current resources, so the text follows the
         * device language.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public String fromUri;
    public String filePath = "";
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * -1 marks that no position has been stored, which is also the value CacheSession answers for
     * an unknown URI.
     */
    public int priority = -1;

    public CacheItem(String fromUri) {
        this.fromUri = fromUri;
    }

    /**
     * The shared entry answered for an unknown URI.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
