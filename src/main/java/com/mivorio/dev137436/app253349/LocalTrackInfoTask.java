/*
 * Feeds an asset's file descriptor, together with its start offset and length, into the inherited
 * TrackInfoTask tag reading, so the tags come from the asset's region rather than from the whole
 * underlying file.
 */
package com.mivorio.dev137436.app253349;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset file.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public LocalTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        // The offset and length are needed because an asset descriptor can point into the APK,
        // where the asset is one region of a larger file.
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }

    @Override
    protected ListenerInfo doInBackground(AssetFileDescriptor... descriptors) {
        return readTags(descriptors[0]);
    }
}
