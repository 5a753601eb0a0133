/*
 * Runs on the IntentService worker thread. Each request opens the named file, decodes it with
 * AudioCacheMap.read and always ends in exactly one broadcast carrying the file name, so the
 * receiver can match the reply to its request.
 */
package com.mivorio.dev137436.app253349;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a screen's cache file from the app's files folder and hands the map to AudioCacheService
 * in a LOADED broadcast. A file never saved loads as an empty map; after an ERROR the service keeps
 * no file name and would never save the cache.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app253349.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app253349.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app253349.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app253349.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The reply starts as LOADED and is switched to ERROR only when reading fails; the file
        // name goes in either way.
        Intent result = new Intent(BROADCAST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                result.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
            } finally {
                // Closing in finally releases the file even when read throws part way; a failure
                // while closing is caught below as an ERROR.
                in.close();
            }
        } catch (FileNotFoundException notSavedYet) {
            result.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(result);
    }
}
