/*
 * An AudioService for soundboard clips that plays as music content with media usage and asks for
 * transient audio focus that lets other audio duck. A clip that is already playing restarts from
 * the beginning. Start intents carrying its soundboard action strings are turned into playback
 * calls. The release, progress, completion, pause, source and stop callbacks do nothing here,
 * while onPrepared moves the state to Playing and shows the notification.
 */
package com.mivorio.dev137436.app253349;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    protected final void onReleased() {

    }

    @Override
    protected final void onPlaybackProgress(String title, long position) {

    }

    @Override
    protected final void onCompleted() {

    }

    @Override
    final void play(Intent intent) {
        // Always start from the beginning
        if(playbackState == PlaybackState.Playing) {
            // Seeking is tried only when playback actions exist and support SEEK_TO; otherwise
            // play goes ahead without rewinding.
            if (playbackActions != null && playbackActions.isSupported(PlaybackActions.Action.SEEK_TO)) {
                playbackActions.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    protected final void onPaused() {

    }

    @Override
    protected final void onSourceChanged(String sourceUrl) {

    }

    @Override
    protected final void onStopped() {

    }

    @Override
    final int getAudioType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    public final String getPlayAction() {
        // These action strings must match the literals tested in onStartCommand, or intents built
        // from them would be ignored.
        return "com.mivorio.dev137436.app253349.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app253349.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app253349.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app253349.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app253349.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        // The request is skipped when focus is already held or no helper exists. audioFocus
        // changes only when the request succeeds, so a refused request can be made again later.
        if(audioFocus == AudioFocus.Focused || audioFocusHelper == null) {
            return;
        }
        if(audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            audioFocus = AudioFocus.Focused;
    }

    // Binder
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    // Called when the media file is ready for playback.
    public void onPrepared(MediaPlayer player) {

        // Start playback.
        setPlaybackState(PlaybackState.Playing);

        // For a title "Bell", the text becomes "Bell (" followed by the playing string resource
        // and ")".
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        // Build and issue the notification.
        showNotification();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, or an action not listed here, is ignored. URL, PAUSE_IF_PLAYING and
        // PLAY_IF_PAUSED are handled here although no getter returns them.
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app253349.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev137436.app253349.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app253349.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev137436.app253349.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev137436.app253349.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev137436.app253349.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if("com.mivorio.dev137436.app253349.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if("com.mivorio.dev137436.app253349.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY keeps the system from restarting the service after it is killed, unless
        // start intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }
}
