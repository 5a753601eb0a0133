/*
 * Single-method callback through which a track's PlaylistInfo is delivered.
 */
package com.mivorio.dev137436.app253349;

/**
 * Receives a track's tags, on the main thread; null when there are none.
 */
public interface PlaylistCallback {
    void onPlaylistInfo(PlaylistInfo playlistInfo);
}
