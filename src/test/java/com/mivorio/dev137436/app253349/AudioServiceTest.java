/*
 * Robolectric tests that drive AudioService through its intent actions over a remote playlist and
 * check the player's source, the playback state and the broadcasts sent. ShadowMediaPlayer
 * replaces the real player, so preparing and errors happen on the main looper clock that idle
 * advances.
 */
package com.mivorio.dev137436.app253349;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The base url each episode name is appended to.
     */
    static final String AUDIO = "http://localhost:18089/audio/";
    static final String ACTION = "com.mivorio.dev137436.app253349.audio.action.";
    static final String EXTRA = "com.mivorio.dev137436.app253349.extra.";

    private Host host;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        host = new Host(AudioService.class);
        // Keeps the shadow of the most recently created MediaPlayer, which playing() reads.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    /** A playlist of the stand-in's episodes, as a screen builds it from its track arrays. */
    static Playlist episodes(String... names) {
        // The names are passed twice beside the urls, and every track type is REMOTE.
        int n = names.length;
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = AUDIO + names[i];
            types[i] = "REMOTE";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.path = "Podcast4586/test_playlist";
        return builder.addTracks(files, names, names, types).build();
    }

    static void start(String action, Class<? extends AudioService> service, Object... trackIndex) {
        Intent intent = new Intent(action, null, Host.app(), service);
        // TRACK_INDEX, and PLAYER_TYPE 2 with it, are added only when an index is given; a
        // non-Integer index throws ClassCastException.
        if (trackIndex.length > 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", (Integer) trackIndex[0]);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        }
        Host.app().startService(intent);
    }

    static void idle(long millis) {
        // Advances the main looper's clock, running tasks that come due, such as a shadow player
        // finishing prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The values of one extra in the broadcasts sent so far with the given name. */
    static List<String> broadcasts(String name, String extra) {
        // Matching on the action's ending accepts any package prefix; a missing extra shows as
        // "null".
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith(".broadcast." + name))
                .map(i -> String.valueOf(i.getExtras().get(EXTRA + extra)))
                .collect(Collectors.toList());
    }

    /** The episode the last player was given. */
    private String playing() {
        for (String name : List.of("ep1.mp3", "ep2.mp3", "ep3.mp3")) {
            // Compared as a DataSource, the form the shadow player stores its source in.
            if (player.getDataSource().equals(DataSource.toDataSource(AUDIO + name))) {
                return name;
            }
        }
        // Null for any other source.
        return null;
    }

    @Test
    public void playsAPlaylist() {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(episodes("ep1.mp3", "ep2.mp3", "ep3.mp3"));

        start(ACTION + "PLAY", AudioService.class, 1);
        host.runServices();
        // Index 1 is the second episode.
        assertEquals("ep2.mp3", playing());
        // Prepare is asynchronous, so the state stays Preparing until the looper runs.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        idle(10);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(List.of("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
        // Entry 1 is the Playing broadcast, which carries the player type sent with PLAY.
        assertEquals("2", broadcasts("STATE_CHANGED", "PLAYER_TYPE").get(1));

        // A PLAY with the same index after PAUSE resumes at the seek position instead of
        // restarting.
        service.seekTo(30000);
        start(ACTION + "PAUSE", AudioService.class);
        host.runServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        start(ACTION + "PLAY", AudioService.class, 1);
        host.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(30000, service.getPosition());
        start(ACTION + "REWIND", AudioService.class);
        host.runServices();
        assertEquals(0, service.getPosition());

        start(ACTION + "SKIP", AudioService.class);
        host.runServices();
        assertEquals("ep3.mp3", playing());
        start(ACTION + "PREVIOUS", AudioService.class);
        host.runServices();
        assertEquals("ep2.mp3", playing());
        // TRACK_CHANGED carries indexes 1, 2 and 1, from the start, SKIP and PREVIOUS; the resume
        // sent none.
        assertEquals(List.of("1", "2", "1"), broadcasts("TRACK_CHANGED", "TRACK_INDEX"));
        start(ACTION + "STOP", AudioService.class);
        host.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aPlayerErrorIsBroadcastAndStops() {
        // Every source gets 60000 ms of duration and a 10 ms prepare delay, with an I/O error
        // scheduled 1000 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 10);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(episodes("missing.mp3"));
        start(ACTION + "PLAY", AudioService.class, 0);
        host.runServices();
        // 1100 ms covers the 10 ms prepare and the error at 1000 ms.
        idle(1100);
        // The expected message names the track, missing.mp3, and only one error is sent.
        assertEquals(List.of("Unable to play missing.mp3"), broadcasts("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
