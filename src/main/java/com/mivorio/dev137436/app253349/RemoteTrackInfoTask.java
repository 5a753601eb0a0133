/*
 * TrackInfoTask keyed by a URI string. doInBackground stores the first URI as the item's fileUri
 * and reads the tags from it. setDataSource hands that URI to MediaMetadataRetriever with an empty
 * header map.
 */
package com.mivorio.dev137436.app253349;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The tags of a remote file, read over the network.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }

    @Override
    protected ListenerInfo doInBackground(String... uris) {
        // Only uris[0] is used, so execute must receive at least one URI.
        item.fileUri = uris[0];
        return readTags(uris[0]);
    }
}
