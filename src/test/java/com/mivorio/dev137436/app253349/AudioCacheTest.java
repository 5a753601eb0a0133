package com.mivorio.dev137436.app253349;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static com.mivorio.dev137436.app253349.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService's jobs, driven by the actions the Radio and Podcast screens send it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "com.mivorio.dev137436.app253349.";
    private static final String SERVER = "http://localhost:18089";
    private static final String EP1 = SERVER + "/audio/ep1.mp3";

    private final Host host = new Host(AudioCacheService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    private static Intent action(String name, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + name, null, app(), AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        return intent;
    }

    private static void download(String uri, boolean autoplay) {
        app().startService(action("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", autoplay));
    }

    private static List<Intent> sent(String action) {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().equals(action)).collect(Collectors.toList());
    }

    private static Intent last(String action) {
        List<Intent> sent = sent(action);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void downloadsAnEpisodeIntoTheCacheAndAsksToPlayIt() {
        download(EP1, true);
        host.runServices();

        File file = new File(cache.getFilePath(EP1));
        long size = new File("stubs/server/data/audio/ep1.mp3").length();
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertEquals(size, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(EP1));
        assertTrue(cache.isCached(EP1));
        Intent progress = last(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(size, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(size, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        Intent downloaded = last(AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals(EP1, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));

        // Asked again, the file in the cache is played without a second download.
        download(EP1, true);
        host.runServices();
        assertEquals(1, sent(FileDownloader.BROADCAST_DOWNLOADING).size());
        assertTrue(last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void aMissingFileOrAPageEndsInAnErrorWithItsMessageAndNoFile() {
        String[][] cases = {{SERVER + "/missing.mp3", "HTTP 404 Not Found"}, {SERVER + "/page.html", "Unacceptable content-type."}};
        for (String[] c : cases) {
            download(c[0], false);
            host.runServices();

            Intent error = last(AudioCacheService.BROADCAST_ERROR);
            assertEquals(c[0], error.getStringExtra(P + "extra.FROM_URI"));
            assertEquals(c[1], error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(c[0]));
            assertFalse(new File(cache.generateFilePath(c[0])).exists());
        }
    }

    @Test
    public void cancellingARunningDownloadRemovesThePartialFile() {
        String slow = SERVER + "/audio/slow.mp3";
        AtomicInteger cancels = new AtomicInteger();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancels.incrementAndGet();
            }
        }, filter);
        download(slow, false);
        cache.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        // As on a phone, the download runs on the downloader's own worker thread.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        File partial = new File(cache.getFilePath(slow));
        assertTrue(host.await(() -> partial.length() > 0
                && cache.getItemStatus(slow) == CacheItem.CacheState.DOWNLOADING, 5000));

        cache.cancelDownload(slow);
        downloader.get().onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        // The downloader stopped itself, so the phone destroys it.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();

        // Once from the cancel request, once when the worker has stopped.
        assertTrue(host.await(() -> cancels.get() == 2, 5000));
        assertFalse(partial.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(slow));
    }

    @Test
    public void deletingADownloadedEpisodeRemovesItsFile() {
        download(EP1, false);
        host.runServices();
        File file = new File(cache.getFilePath(EP1));
        assertTrue(file.exists());

        app().startService(action("DELETE", "FROM_URI", EP1));
        assertTrue(host.await(() -> last(AudioCacheService.BROADCAST_DELETED) != null, 5000));
        assertEquals(EP1, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(EP1));
        assertEquals(CacheItem.CacheState.READY, cache.getItemStatus(EP1));
    }

    @Test
    public void theCacheIsSavedAndLoadedPerScreenFile() {
        String podcastFile = "Podcast4586_cache.dat";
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
        assertEquals(42000, cache.getItemPriority(EP1));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItemStatus(EP1));
        // The loaded cache still tells the screens of status changes.
        cache.setItemStatus(EP1, CacheItem.CacheState.PLAYING);
        host.runServices();
        assertEquals(CacheItem.CacheState.PLAYING.name(),
                last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(P + "extra.STATUS"));
    }
}
