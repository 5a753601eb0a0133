package com.mivorio.dev137436.app253349;

/**
 * The audio screens' list adapter. Only its two marker interfaces are here, which the Podcast
 * screen implements; the Radio screen's adapter itself is written with the Radio section.
 */
public class PlaylistAdapter {

    public interface PlaylistAdapterListener {
    }

    public interface AdapterSelectionListener {
    }
}
