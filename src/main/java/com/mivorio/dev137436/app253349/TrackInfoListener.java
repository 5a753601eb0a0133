/*
 * A callback pair for a track-info fetch: one call for a result, even an empty one, and another
 * with a message on failure.
 */
package com.mivorio.dev137436.app253349;

/**
 * Receives what a TrackInfoTask found, on the main thread. badStreamUri is the stream's uri when
 * its statistics page was unusable (so it need not be asked again), else null.
 */
public interface TrackInfoListener {
    void onInfoReady(AudioItem item, String badStreamUri, ListenerInfo info);

    void onFailure(AudioItem item, String errorMessage);
}
