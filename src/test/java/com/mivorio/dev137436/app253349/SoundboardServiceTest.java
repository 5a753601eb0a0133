/*
 * Tests SoundboardService by starting intents whose actions are ACTION plus a command name, using
 * the start, idle and episodes helpers from AudioServiceTest. After host.runServices handles each
 * intent, the playback state and position are read straight from the service instance that host
 * provides. The checks show that PLAY always restarts from 0, that REWIND keeps a pause, and that
 * a URL action plays the given address.
 */
package com.mivorio.dev137436.app253349;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.mivorio.dev137436.app253349.AudioServiceTest.AUDIO;
import static com.mivorio.dev137436.app253349.AudioServiceTest.episodes;
import static com.mivorio.dev137436.app253349.AudioServiceTest.idle;
import static com.mivorio.dev137436.app253349.AudioServiceTest.start;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Each command is this prefix plus a name such as PLAY, PAUSE or REWIND.
     */
    private static final String ACTION = "com.mivorio.dev137436.app253349.soundboard.action.";

    private final Host host = new Host(SoundboardService.class);
    private final SoundboardService service = host.service(SoundboardService.class);
    private ShadowMediaPlayer player;

    /**
     * Starts one command, lets host run it, and returns the state that follows.
     */
    private AudioService.PlaybackState after(String action) {
        start(ACTION + action, SoundboardService.class);
        host.runServices();
        return service.getPlaybackState();
    }

    @Test
    public void playsItsSoundFromTheStartEachTime() {
        // Keeps the shadow of each MediaPlayer created, so the URL check can read the data source
        // of the newest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        service.setPlaylist(episodes("ep1.mp3"));
        start(ACTION + "PLAY", SoundboardService.class, 0);
        host.runServices();
        idle(10);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        idle(5000);
        assertEquals(5000, service.getPosition());
        // A second PLAY after 5000 ms restarts at 0 rather than resuming.
        assertEquals(AudioService.PlaybackState.Playing, after("PLAY"));
        assertEquals(0, service.getPosition());

        assertEquals(AudioService.PlaybackState.Paused, after("PAUSE"));
        assertEquals(AudioService.PlaybackState.Playing, after("PLAY_IF_PAUSED"));
        assertEquals(AudioService.PlaybackState.Paused, after("PAUSE_IF_PLAYING"));
        idle(1000);
        // Rewinding a paused sound after 1000 ms goes back to 0 and stays Paused.
        assertEquals(AudioService.PlaybackState.Paused, after("REWIND"));
        assertEquals(0, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, after("STOP"));

        // The URL action takes its address from the extra and plays it; the new player's data
        // source must be that address.
        Intent url = new Intent(ACTION + "URL", null, Host.app(), SoundboardService.class);
        url.putExtra("com.mivorio.dev137436.app253349.extra.URL", AUDIO + "ep2.mp3");
        Host.app().startService(url);
        host.runServices();
        idle(10);
        assertEquals(DataSource.toDataSource(AUDIO + "ep2.mp3"), player.getDataSource());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
