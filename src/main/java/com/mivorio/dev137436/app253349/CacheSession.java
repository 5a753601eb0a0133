/*
 * Sets out the cache store's contract. Queries answer neutral values for an unknown URI instead of
 * failing, while every setter creates the entry on first use, so callers can set path, state and
 * priority in any order. A single Listener is told of state changes, keyed by URI.
 */
package com.mivorio.dev137436.app253349;

/**
 * The audio cache's entries, keyed by the remote URI they were fetched from. A setter creates the
 * entry for an unknown URI. An entry's priority is the playback position to resume from, in ms.
 */
public interface CacheSession {

    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    boolean hasItem(String fromUri);

    /** The entry exists and its download is complete. */
    boolean isCached(String fromUri);

    /** -1 for an unknown URI. */
    int getItemPriority(String fromUri);

    /** CacheItem.empty() for an unknown URI. */
    CacheItem getItem(String fromUri);

    /** NONE for an unknown URI. */
    CacheItem.CacheState getItemStatus(String fromUri);

    /** The strings are "" for an unknown URI. */
    String getFilePath(String fromUri);

    String getItemFileName(String fromUri);

    String generateFilePath(String fromUri);

    String getCachePath();

    void setListener(Listener listener);

    /**
     * Stores the resume position in ms, creating the entry if the URI is unknown.
     */
    void setItemPriority(String fromUri, int priority);

    void setItemPriorityStatus(String fromUri, int priority, CacheItem.CacheState state);

    void setItemStatus(String fromUri, CacheItem.CacheState state);

    void setItemPath(String fromUri, String toPath);

    void setItemDownloaded(String fromUri, boolean isDownloaded);
}
