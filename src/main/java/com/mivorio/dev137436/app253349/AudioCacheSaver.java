/*
 * Handles each save request on the IntentService worker thread. It always answers with one
 * broadcast, SAVED or ERROR, carrying the file name so the sender can tell which save finished.
 */
package com.mivorio.dev137436.app253349;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService hands over to a screen's cache file in the app's files folder,
 * in the form AudioCacheLoader reads.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app253349.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app253349.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app253349.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app253349.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        Intent result = new Intent(BROADCAST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            // MODE_PRIVATE replaces any earlier file of that name, so each save writes the whole
            // map afresh.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffered stream; without it the tail of the data could stay
                // unwritten. It runs in finally so the file is released even if write throws.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(result);
    }
}
