/*
 * Drives the Radio screen under Robolectric against streams served by StandInServer. The playlist
 * manager expands the station list into four rows, and taps, controls and menus act on
 * AudioService through the binder that Host registered. Helpers wrap each interaction with
 * runServices, and the checks use Host.await because streams prepare and post their results in the
 * background. The last test starts the playlist manager directly to check how it saves, loads and
 * reports its status.
 */
package com.mivorio.dev137436.app253349;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.mivorio.dev137436.app253349.Host.list;
import static com.mivorio.dev137436.app253349.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private final Host host = new Host(AudioService.class, AudioCacheService.class);
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<Radio84973> controller;
    private Radio84973 radio;

    /** Opens Radio and waits for its stations, which the playlist manager expands. */
    private void open() {
        controller = Robolectric.buildActivity(Radio84973.class).setup();
        radio = controller.get();
        // Waits up to 30 s for four rows; fewer means the manager has not finished expanding the
        // stations.
        assertTrue(host.await(() -> list(radio).getAdapter() != null && list(radio).getAdapter().getItemCount() == 4, 30000));
    }

    private View row(int index) {
        return Host.row(radio, index);
    }

    /** The mark on a station's row: its playback state when it is the current one, else "". */
    private String mark(int index) {
        View state = row(index).findViewById(R.id.track_row_state);
        // Reads the text only while it is shown, so a hidden mark on a row that is not current
        // compares as empty.
        return state.getVisibility() == View.VISIBLE ? text(row(index), R.id.track_row_state) : "";
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        host.runServices();
    }

    private boolean shown(int id) {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void menu(int id) {
        ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.runServices();
    }

    private boolean playing(String station) {
        host.runServices();
        // Runs the services first so that a queued change reaches the player before it is checked;
        // compares by title because two stations share one URL.
        return service.isPlaying() && station.equals(service.getCurrentItem().title);
    }

    private void contextMenu(int index, int title) {
        // The title is resolved from a string resource, so it matches the menu entry's text.
        host.longPress(row(index), radio.getString(title));
    }

    @Test
    public void listsTheStationsThenPlaysPausesStopsAndMovesThroughThem() {
        open();
        assertEquals("Harbour Radio (pls)", text(row(0), R.id.track_row_title));
        assertEquals("Ambient music from the harbour", text(row(2), R.id.track_row_description));
        assertEquals("Harbour Radio, second host", text(row(3), R.id.track_row_title));

        // Row 2 plays under the title "Harbour Radio"; the (m3u) row later resolves to the same
        // stream URL.
        row(2).performClick();
        assertTrue(host.await(() -> playing("Harbour Radio"), 5000));
        assertEquals("http://localhost:18089/stream", service.getCurrentItem().fileUri);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Playing", mark(2));
        assertEquals("", mark(0));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        boolean visible = shown(R.id.time_current);
        // While paused, the current time blinks: 500 ms on it has toggled, and after another 500
        // ms it is back.
        AudioServiceTest.idle(500);
        assertNotEquals(visible, shown(R.id.time_current));
        AudioServiceTest.idle(500);
        assertEquals(visible, shown(R.id.time_current));

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));

        // Next moves from row 2 to row 3, and the two prevs below go back to row 1.
        click(R.id.next);
        assertTrue(host.await(() -> playing("Harbour Radio, second host"), 5000));
        assertEquals("Playing", mark(3));
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(host.await(() -> playing("Harbour Radio (m3u)"), 5000));
        assertEquals("http://localhost:18089/stream", service.getCurrentItem().fileUri);

        click(R.id.stop);
        click(R.id.play);
        assertTrue(host.await(() -> playing("Harbour Radio (m3u)"), 5000));

        // A station the player can't play: its error stays in the title once the player has stopped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 10);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        click(R.id.next);
        assertTrue(host.await(service::isStopped, 5000));
        assertEquals("Unable to play Harbour Radio", text(radio, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndDecideWhatPlaysNext() {
        open();
        row(3).performClick();
        assertTrue(host.await(() -> playing("Harbour Radio, second host"), 5000));
        Playlist playlist = service.getPlaylist();

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // Moving 61000 ms runs past the 60000 ms duration that Host gives every source, so the
        // track ends and, under ONE_TRACK, plays again.
        AudioServiceTest.idle(61000);
        assertTrue(playing("Harbour Radio, second host"));

        menu(R.id.repeat_mode_off);
        // With repeat off, the same end of track stops the player.
        AudioServiceTest.idle(61000);
        assertTrue(service.isStopped());

        menu(R.id.repeat_mode_all);
        // With repeat all, next from the last row, row 3, wraps to row 0.
        click(R.id.next);
        assertTrue(host.await(() -> playing("Harbour Radio (pls)"), 5000));
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
        // Both modes are written to the screen's shared preferences under their enum names.
        assertEquals("ALL_TRACKS SHUFFLE", prefs("REPEAT_MODE") + " " + prefs("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playlist.playlistMode);

        // Each tap on an indicator steps on from the mode in force: repeat all, off, one.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playlist.playlistMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    private String prefs(String key) {
        // Null when the key was never written.
        return Host.app().getSharedPreferences("com.mivorio.dev137436.app253349.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void trackInfoShowsTheStreamsStatisticsOrThatTheyCantBeRead() {
        open();
        // Row 2's stream has readable statistics, which are fetched from the server before the
        // dialog shows.
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 30000));
        Dialog info = ShadowDialog.getLatestDialog();
        String stats = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        // The text read is passed as the assertion message, so a failure shows it.
        assertTrue(stats, stats.contains("The stream is online") && stats.contains("Listeners: ")
                && stats.contains("Bitrate: 32 kbit/s"));
        assertEquals("Harbour Radio\n\nHarbour Lights, The Band - Evening Tide",
                text(info.getWindow().getDecorView(), R.id.title_text));
        info.dismiss();

        contextMenu(3, R.string.audio_context_menu_track_info);
        // The first request for row 3 ends in a toast, with no dialog left showing.
        assertTrue(host.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Asked again, the stream whose statistics can't be read shows its own title and description.
        contextMenu(3, R.string.audio_context_menu_track_info);
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Harbour Radio, second host", text(view, R.id.title_text));
        assertEquals("The same music from a host without listener statistics", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void refreshReloadsTheStationsWithItsSpinner() {
        open();
        row(1).performClick();
        assertTrue(host.await(() -> playing("Harbour Radio (m3u)"), 5000));
        MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        // peek leaves the EXPAND intent queued, so the spinner stays expanded until runServices
        // below delivers it.
        assertTrue(shadowOf(Host.app()).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Radio84973_PlaylistManager.readStatus(radio));
        assertEquals(4, list(radio).getAdapter().getItemCount());
        // The reloaded list still marks the playing station at row 1.
        assertEquals("Playing", mark(1));
        click(R.id.next);
        // Next from row 1 goes to row 2, titled Harbour Radio.
        assertTrue(host.await(() -> playing("Harbour Radio"), 5000));

        menu(R.id.goto_current_track);
        assertEquals("Nothing is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenedWhilePlayingTheScreenMarksTheStationStreamingInTheCache() {
        open();
        row(2).performClick();
        assertTrue(host.await(() -> playing("Harbour Radio"), 5000));
        // Stopping and starting the screen, as on leaving and returning, must leave the playing
        // stream marked STREAMING.
        controller.stop().start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(host.await(() -> cache.getItemStatus("http://localhost:18089/stream")
                == CacheItem.CacheState.STREAMING, 5000));
    }

    /**
     * Prefix shared by the manager's actions and broadcasts; lastManagerBroadcast strips it off.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.";

    /** Starts the playlist manager as the screen does; the status it keeps afterwards. */
    private PlaylistStatus manager(String action, String file, long maxAgeMillis) {
        // Actions are this prefix plus "action." and a name, such as "action.SAVE".
        Intent intent = new Intent(MANAGER + "action." + action, null, Host.app(), Radio84973_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Host.app().startService(intent);
        host.runServices();
        // runServices has run the manager on this thread, so the status it stored is final when
        // read.
        return Radio84973_PlaylistManager.readStatus(Host.app());
    }

    private String lastManagerBroadcast() {
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Expects at least one broadcast; it is only called right after a manager run.
        Intent last = sent.get(sent.size() - 1);
        String status = last.getStringExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.STATUS");
        // The action's suffix after the prefix, plus a space and the status extra when one was
        // sent.
        return last.getAction().substring(MANAGER.length()) + (status != null ? " " + status : "");
    }

    @Test
    public void theManagerSavesLoadsAndKeepsItsStatus() throws InterruptedException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.path = "Radio84973/test";
        Playlist saved = builder.addTracks(new String[] {"http://localhost:18089/stream", "http://localhost:18090/stream"},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"STREAM", "STREAM"}).build();
        // Index 1 is saved with the list, so the load can be checked to restore it.
        saved.setCurrentIndex(1);
        Radio84973_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(PlaylistStatus.SAVED, manager("SAVE", "test.json", 0));
        assertEquals("broadcast.PLAYLIST_SAVED", lastManagerBroadcast());

        // Clearing the current playlist means the LOAD below can only come from the file.
        Radio84973_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of 86400000 ms, one day, keeps the file saved just before FRESH.
        assertEquals(PlaylistStatus.FRESH, manager("LOAD", "test.json", 86400000L));
        assertEquals("broadcast.PLAYLIST_LOADED", lastManagerBroadcast());
        Playlist loaded = Radio84973_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameList(saved) && loaded.contentEquals(saved));
        assertEquals(1, loaded.getCurrentIndex());

        // After 5 ms of sleep, a maximum age of 1 ms makes the same file STALE, so it is not
        // loaded.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, manager("LOAD", "test.json", 1));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", lastManagerBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, manager("LOAD", "none.json", 0));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", lastManagerBroadcast());
        assertEquals(PlaylistStatus.ERROR_SAVING, manager("SAVE", "", 0));
        assertEquals("broadcast.ERROR ERROR_SAVING", lastManagerBroadcast());
    }
}
