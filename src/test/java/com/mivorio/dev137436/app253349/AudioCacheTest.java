/*
 * Robolectric tests that send AudioCacheService download, save and load actions as explicit
 * intents, run the service, then check the broadcasts it sent and its item state. Downloads use a
 * local HTTP server on port 18089.
 */
package com.mivorio.dev137436.app253349;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import static com.mivorio.dev137436.app253349.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService's jobs, driven by the actions the Radio and Podcast screens send it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The prefix for both action and extra names.
     */
    private static final String P = "com.mivorio.dev137436.app253349.";
    private static final String SERVER = "http://localhost:18089";
    private static final String EP1 = SERVER + "/audio/ep1.mp3";

    /**
     * Declared before cache, since field initializers run in order and cache is taken from host.
     */
    private final Host host = new Host(AudioCacheService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    private static Intent action(String name, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + name, null, app(), AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        return intent;
    }

    /**
     * Every broadcast since the test began, filtered by exact action.
     */
    private static List<Intent> sent(String action) {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().equals(action)).collect(Collectors.toList());
    }

    private static Intent last(String action) {
        List<Intent> sent = sent(action);
        // Null when none was sent, so a missing broadcast fails as a NullPointerException in the
        // caller.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void aMissingFileOrAPageEndsInAnErrorWithItsMessageAndNoFile() {
        // Each pair is a url and the error message expected for it.
        String[][] cases = {{SERVER + "/missing.mp3", "HTTP 404 Not Found"}, {SERVER + "/page.html", "Unacceptable content-type."}};
        for (String[] c : cases) {
            app().startService(action("DOWNLOAD", "FROM_URI", c[0]));
            host.runServices();

            // last() picks this case's error, since the earlier case's broadcast comes first in
            // the list.
            Intent error = last(AudioCacheService.BROADCAST_ERROR);
            assertEquals(c[0], error.getStringExtra(P + "extra.FROM_URI"));
            assertEquals(c[1], error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(c[0]));
            // No partial file may remain at the path the cache would use.
            assertFalse(new File(cache.generateFilePath(c[0])).exists());
        }
    }

    @Test
    public void theCacheIsSavedAndLoadedPerScreenFile() {
        String podcastFile = "Podcast4586_cache.dat";
        // State is set directly on the service, then written to the named file.
        cache.setItemPriority(EP1, 42000);
        cache.setItemStatus(EP1, CacheItem.CacheState.PAUSED);
        app().startService(action("SAVE_CACHE", "FILENAME", podcastFile));
        host.runServices();
        assertEquals(podcastFile, last(AudioCacheService.BROADCAST_SAVED).getStringExtra(P + "extra.FILENAME"));

        // Another screen's file, never saved, loads as an empty cache.
        app().startService(action("LOAD_CACHE", "FILENAME", "Radio84973_cache.dat"));
        host.runServices();
        assertEquals("Radio84973_cache.dat", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(P + "extra.FILENAME"));
        assertFalse(cache.hasItem(EP1));

        app().startService(action("LOAD_CACHE", "FILENAME", podcastFile));
        host.runServices();
        // Reloading restores both fields saved from the podcast file.
        assertEquals(42000, cache.getItemPriority(EP1));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItemStatus(EP1));
        // The loaded cache still tells the screens of status changes.
        cache.setItemStatus(EP1, CacheItem.CacheState.PLAYING);
        // Status broadcasts are checked only after the services run.
        host.runServices();
        assertEquals(CacheItem.CacheState.PLAYING.name(),
                last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(P + "extra.STATUS"));
    }
}
