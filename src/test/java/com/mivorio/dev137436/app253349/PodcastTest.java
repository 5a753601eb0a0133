/*
 * Drives the Podcast screens end to end under Robolectric. The list screen loads a three-episode
 * feed from StandInServer, tapping a row opens its episode screen, and the options and context
 * menus download, play, pause, seek, delete and stop. Host registers the binders of AudioService
 * and AudioCacheService and delivers every started intent, so the test reads player and cache
 * state from the same instances the screens use. The helpers tap, then call runServices or await,
 * because effects reach the services only when their intents are delivered.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static com.mivorio.dev137436.app253349.Host.app;
import static com.mivorio.dev137436.app253349.Host.list;
import static com.mivorio.dev137436.app253349.Host.row;
import static com.mivorio.dev137436.app253349.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Podcast section, from its list screen, against the stand-in's feed (episodes 3, 2, 1). */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * Must match Host.STAND_IN_PORT.
     */
    private static final String SERVER = "http://localhost:18089";
    /**
     * The oldest episode; rows run newest first, so it is the row at position 2.
     */
    private static final String EP1 = SERVER + "/audio/ep1.mp3";

    /**
     * A field, so each test gets its own Host and service instances while the static server is
     * shared.
     */
    private final Host host = new Host(AudioService.class, AudioCacheService.class);
    /**
     * Read just after the Host constructor created them, so these are the instances the screens
     * bind to.
     */
    private final AudioService player = host.service(AudioService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    /**
     * Kept so a test can drive the list screen's lifecycle.
     */
    private ActivityController<Podcast4586> listController;

    private Podcast4586 openList() {
        listController = Robolectric.buildActivity(Podcast4586.class).setup();
        Podcast4586 list = listController.get();
        // Waits up to 30 s of real time for the feed to be fetched and shown as exactly three
        // rows.
        assertTrue(host.await(() -> list(list).getAdapter() != null && list(list).getAdapter().getItemCount() == 3,
                30000));
        return list;
    }

    /** Taps the row and opens the episode screen it starts. */
    private Podcast4586_Episode tap(Podcast4586 list, int position) {
        row(list, position).performClick();
        // The click only records the start in the shadow application; the episode screen is built
        // here from that intent so that it gets its extras.
        Intent started = shadowOf(app()).getNextStartedActivity();
        Podcast4586_Episode episode = Robolectric.buildActivity(Podcast4586_Episode.class, started).setup().get();
        // Delivers what the new screen started, so its views reflect the player before the screen
        // is returned.
        host.runServices();
        return episode;
    }

    /** Taps the options menu entry, which must be showing, without running the services. */
    private static void tapMenu(Activity activity, int id) {
        // Idles first so that an invalidated options menu is rebuilt before the item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Fails the test instead of firing an item that the current state hides.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
    }

    private void menu(Activity activity, int id) {
        tapMenu(activity, id);
        host.runServices();
    }

    private static void drag(Activity episode, int position) {
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        bar.setProgress(position);
        // setProgress alone does not report a user change, so the listener is called with fromUser
        // true, as a drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheEpisodeListFromTheFeedWithDateDurationAndDownloadState() {
        Podcast4586 list = openList();
        assertEquals(PlaylistStatus.SAVED, Podcast4586_PlaylistManager.getStatus(list));
        String[][] rows = {{"Episode 3: The Lighthouse", "Feb 26, 2024", "0:10"},
                {"Episode 2: Night Ferry", "Feb 12, 2024", "0:07"}, {"Episode 1: Low Tide", "Jan 29, 2024", "0:04"}};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(Arrays.asList(rows[i]), Arrays.asList(text(row, R.id.title), text(row, R.id.date), text(row, R.id.duration)));
            // Empty status text: no file is cached for the episode yet.
            assertEquals("", text(row, R.id.status));
        }
        // Starts the download on the service itself, not from the screen; runServices delivers it
        // and the list shows the result.
        cache.startDownload(EP1, false, false);
        host.runServices();
        assertEquals("Downloaded", text(row(list, 2), R.id.status));
    }

    @Test
    public void tapOnAnEpisodeOpensItsScreenAfterTheInterstitial() {
        // Position 1 is episode 2 of the three, and the track text counts from 1, giving "2 of 3".
        Podcast4586_Episode episode = tap(openList(), 1);
        assertEquals(Arrays.asList("Episode 2: Night Ferry", "2 of 3", "Feb 12, 2024", "The last crossing of the evening.", "0:07"),
                Arrays.asList(text(episode, R.id.title_text), text(episode, R.id.track_text), text(episode, R.id.date_text),
                        text(episode, R.id.description_text), text(episode, R.id.time_total)));
    }

    @Test
    public void anEpisodeScreenOpenedWithoutATrackIndexTakesBroadcastsAndItsMenu() {
        Podcast4586 list = openList();
        // An intent with no TRACK_INDEX extra, so the screen has no episode of its own yet.
        Podcast4586_Episode episode = Robolectric.buildActivity(Podcast4586_Episode.class,
                new Intent(app(), Podcast4586_Episode.class)).setup().get();
        host.runServices();
        assertEquals(Arrays.asList("Play"), host.longPress(episode.findViewById(R.id.play), null));
        // It takes up the episode that starts playing.
        host.longPress(row(list, 0), "Stream");
        assertTrue(player.isPlaying());
        assertEquals("Episode 3: The Lighthouse", text(episode, R.id.title_text));
    }

    @Test
    public void playStreamsPauseAndSeekingKeepsTheResumePointForTheNextOpening() {
        Podcast4586 list = openList();
        Podcast4586_Episode episode = tap(list, 1);
        episode.findViewById(R.id.play).performClick();
        host.runServices();
        assertTrue(player.isPlaying() && player.isStreaming());
        // currentIndex is the playlist position, which matches the row tapped.
        assertEquals(1, player.currentIndex);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(player.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        // A seek bar value of 3000 is a player position of 3000 ms, which the time text shows as
        // "0:03".
        drag(episode, 3000);
        assertEquals(3000, player.getPosition());

        // Another episode plays; the first one, opened again, shows and resumes from its point.
        tap(list, 0).findViewById(R.id.play).performClick();
        host.runServices();
        assertEquals(0, player.currentIndex);
        // The list row's resume bar keeps the paused episode's position while another episode
        // plays.
        assertEquals(3000, ((ProgressBar) row(list, 1).findViewById(R.id.resume_progress)).getProgress());
        episode = tap(list, 1);
        assertEquals(3000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:03", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        host.runServices();
        assertEquals(1, player.currentIndex);
        // Uses >= because playback may already have moved past the resume point.
        assertTrue(player.isPlaying() && player.getPosition() >= 3000);
    }

    @Test
    public void episodeMenuDownloadsDeletesRewindsGoesToTheCurrentEpisodeAndStops() {
        Podcast4586 list = openList();
        Podcast4586_Episode episode = tap(list, 2);
        // menu runs the services, so the download has finished before the assertions.
        menu(episode, R.id.download);
        assertTrue(cache.isCached(EP1));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        File file = new File(cache.getFilePath(EP1));
        assertTrue(file.exists());

        // tapMenu, not menu: the deletion is awaited instead, as its result arrives later.
        tapMenu(episode, R.id.delete);
        assertTrue(host.await(() -> !file.exists() && text(episode, R.id.status_text).equals("Deleted"), 5000));

        episode.findViewById(R.id.play).performClick();
        host.runServices();
        episode.findViewById(R.id.pause).performClick();
        host.runServices();
        drag(episode, 2000);
        // The rewind comes after a 2000 ms drag, so both the player and the seek bar must move
        // back to 0, and EP1's cache priority is expected to be 0.
        menu(episode, R.id.rewind);
        assertEquals(0, player.getPosition());
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals(0, cache.getItemPriority(EP1));

        Podcast4586_Episode other = tap(list, 0);
        // Opened on episode 3, this entry switches the screen to the episode that is playing,
        // episode 1.
        menu(other, R.id.goto_current_track);
        assertEquals("Episode 1: Low Tide", text(other, R.id.title_text));
        menu(other, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void cancelDownloadEndsARunningDownload() {
        Podcast4586 list = openList();
        // An episode whose file the stand-in trickles over ten seconds.
        String slow = SERVER + "/audio/slow.mp3";
        // Points the cached playlist's first item at the slow file, so the screen downloads it
        // without any change to the feed.
        Podcast4586_PlaylistManager.getCachedPlaylist().getItem(0).fileUri = slow;
        Podcast4586_Episode episode = tap(list, 0);
        // tapMenu, not menu: runServices would run the whole download on this thread, and the
        // cancel could not arrive partway through.
        tapMenu(episode, R.id.download);
        // As on a phone, the download runs on the downloader's own worker thread.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // Taking the intent off the shadow queue keeps a later runServices from running the
        // download a second time.
        downloader.get().onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        assertTrue(host.await(() -> text(episode, R.id.status_text).startsWith("Downloading:"), 5000));

        tapMenu(episode, R.id.cancel_download);
        Intent cancel = shadowOf(app()).getNextStartedService();
        // Start id 2 follows the download's 1.
        downloader.get().onStartCommand(cancel, 0, 2);
        // The downloader stopped itself, so the phone destroys it.
        downloader.destroy();
        File partial = new File(cache.getFilePath(slow));
        // The worker stops at its next chunk, removes the partial file and reports again.
        assertTrue(host.await(() -> !partial.exists() && text(episode, R.id.status_text).equals("Download cancelled"), 5000));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(slow));
        // The cancel, queued as well, reaches the worker and downloads nothing.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().handleIntent();
        host.runServices();
        // Still CANCELLED after the replayed cancel and the services have run.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(slow));
    }

    @Test
    public void longPressOnARowOffersWhatTheEpisodeAllowsAndAFinishedDownloadAndPlayPlays() {
        Podcast4586 list = openList();
        // EP1 is not cached yet, so its menu offers download choices; once cached, the same row
        // offers playback entries.
        assertEquals(Arrays.asList("Download & play", "Download", "Stream"), host.longPress(row(list, 2), "Download & play"));
        assertTrue(cache.isCached(EP1));
        assertTrue(player.isPlaying() && player.isLocalPlaying());
        assertEquals(2, player.currentIndex);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.current_marker).getVisibility());

        // Waits until playback has moved, so the later Rewind to 0 shows a change.
        assertTrue(host.await(() -> player.getPosition() > 0, 5000));
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete"), host.longPress(row(list, 2), "Pause"));
        assertTrue(player.isPaused());
        assertEquals(Arrays.asList("Play", "Stop", "Rewind", "Delete"), host.longPress(row(list, 2), "Rewind"));
        assertEquals(0, player.getPosition());
        host.longPress(row(list, 2), "Play");
        assertTrue(player.isPlaying());
        host.longPress(row(list, 2), "Stop");
        assertTrue(player.isStopped());
        host.longPress(row(list, 2), "Delete");
        assertTrue(host.await(() -> !cache.isCached(EP1), 5000));

        host.longPress(row(list, 0), "Stream");
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(0, player.currentIndex);
        host.longPress(row(list, 1), "Download");
        assertTrue(cache.isCached(SERVER + "/audio/ep2.mp3"));
        // Downloading another episode leaves the current index on the one streaming.
        assertEquals(0, player.currentIndex);
    }

    @Test
    public void downloadAsTheDefaultPlayModeMakesPlayDownloadFirstAndStreamStreams() {
        Podcast4586 list = openList();
        // Opens preferences from the list's menu; the started activity is then built from the
        // recorded intent.
        menu(list, R.id.preferences);
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Stream is the mode before any choice.
        assertEquals("Stream", playMode.getSummary().toString());
        RecyclerView items = fragment.getListView();
        String[] choices = {"Download first", "Stream"};
        // The loop variable is both the choice index and the row tapped later: row 0 plays under
        // "Download first", row 1 under "Stream".
        for (int episode = 0; episode < 2; episode++) {
            String choice = choices[episode];
            // The preference list must be laid out for the view holder at position 0, the play
            // mode preference, to exist.
            items.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            items.layout(0, 0, 480, 800);
            items.findViewHolderForAdapterPosition(0).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView entries = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The dialog lists "Stream" before "Download first", the reverse of choices, so the
            // index is looked up by title.
            int i = Arrays.asList("Stream", "Download first").indexOf(choice);
            entries.performItemClick(entries.getChildAt(i), i, i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(choice, playMode.getSummary().toString());

            // The episode screen reads the mode as it starts.
            tap(list, episode).findViewById(R.id.play).performClick();
            host.runServices();
            assertTrue(player.isPlaying());
            assertEquals(episode, player.currentIndex);
            assertEquals(choice.equals("Stream"), player.isStreaming());
            // Under Stream the file stays uncached; under Download first it is cached before
            // playing.
            assertEquals(choice.equals("Stream"), !cache.isCached(player.getCurrentItem().fileUri));
        }
    }

    @Test
    public void listMenuSetsRepeatRefreshesGoesToTheCurrentEpisodeAndStops() {
        Podcast4586 list = openList();
        menu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);

        Playlist before = Podcast4586_PlaylistManager.getCachedPlaylist();
        tapMenu(list, R.id.refresh);
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        // While the reload runs, the refresh item's action view stays expanded as a spinner, and
        // it collapses when the reload is done.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.await(() -> !menu.findItem(R.id.refresh).isActionViewExpanded(), 30000));
        // A different Playlist object in the adapter shows that the feed was reloaded, not just
        // redrawn.
        assertNotSame(before, ((PodcastAdapter) list(list).getAdapter()).playlist);
        assertEquals(3, list(list).getAdapter().getItemCount());

        host.longPress(row(list, 1), "Stream");
        // Back on the list from another screen, the entry shows.
        listController.pause().stop().restart().resume();
        host.runServices();
        menu(list, R.id.goto_current_track);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Podcast4586_Episode.class.getName(), started.getComponent().getClassName());
        // The episode screen is started with index 1, the row that Stream was chosen on.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        menu(list, R.id.stop);
        assertTrue(player.isStopped());
    }
}
