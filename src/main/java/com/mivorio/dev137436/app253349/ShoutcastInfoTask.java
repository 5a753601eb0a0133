/*
 * Reads a stream's statistics page off the main thread and parses it; any failure gives empty
 * statistics and records the uri as bad.
 */
package com.mivorio.dev137436.app253349;

import java.io.IOException;
import java.net.URL;

/**
 * A live stream's statistics, from its host's SHOUTcast /7.html. An unusable reply gives
 * ListenerInfo.empty(), with the stream's uri as badStreamUri.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ListenerInfo doInBackground(String... uris) {
        item.fileUri = uris[0];
        try {
            return new StreamInfo(Playlist.readText(new URL(new URL(uris[0]), "/7.html").toString()));
        } catch (IOException | RuntimeException e) {
            badStreamUri = uris[0];
            return ListenerInfo.empty();
        }
    }
}
