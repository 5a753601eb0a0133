/*
 * Gates cache use through two static checks: storage counts as available only when the external
 * storage state is exactly MEDIA_MOUNTED, and automatic downloads are always off.
 */
package com.mivorio.dev137436.app253349;

import android.os.Environment;

/**
 * Whether the audio cache can be used. The cache folder is on external storage.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state answer false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * No setting turns automatic downloads on.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
