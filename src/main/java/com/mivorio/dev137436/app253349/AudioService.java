/*
 * Owns one MediaPlayer at a time. Every track change releases the old player and builds a new one,
 * prepared asynchronously, and onPrepared then starts it through setPlaybackState. playbackState
 * is the state that start actions, focus changes and completion all read and write; each change is
 * mirrored into the playlist and broadcast. A one-second position updater runs on the handler
 * while playing. Focus, the Wi-Fi lock for streams and the foreground notification are taken
 * during playback and dropped by stop.
 */
package com.mivorio.dev137436.app253349;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the current track of a shared playlist through MediaPlayer: an asset, a local file, the
 * audio cache's copy (with useCache) or a remote stream. Screens bind it for its state and start
 * it with the actions below; it tells them what happens by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    public enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    /** What the current source allows: a live stream cannot seek or rewind. */
    public static class PlaybackActions {

        public enum Action {
            PLAY, PAUSE, STOP, SEEK_TO, SKIP, REWIND
        }

        private final AudioService service;
        private final boolean seekable;

        PlaybackActions(AudioService service, boolean seekable) {
            this.service = service;
            this.seekable = seekable;
        }

        public boolean isSupported(Action action) {
            // When seekable is false, only SEEK_TO and REWIND are refused; every other action
            // stays supported.
            return seekable || (action != Action.SEEK_TO && action != Action.REWIND);
        }

        public void seekTo(int ms) {
            service.seekTo(ms);
        }
    }

    /** Asks for and gives up audio focus, and hands focus changes to the service. */
    public static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioService service;
        private final AudioManager audioManager;

        AudioFocusHelper(AudioService service) {
            this.service = service;
            audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        }

        /** durationHint: an AudioManager.AUDIOFOCUS_GAIN* value. True when granted. */
        public boolean requestFocus(int durationHint) {
            // Always asks for the music stream. The helper itself is the listener, so later focus
            // changes reach the service through onAudioFocusChange.
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            service.onAudioFocusChange(focusChange);
        }
    }

    static final String ACTION_PREFIX = "com.mivorio.dev137436.app253349.audio.action.";
    static final String EXTRA_PREFIX = "com.mivorio.dev137436.app253349.extra.";
    static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app253349.broadcast.";
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";

    /** 2 for the Podcast screens, 3 for Radio: sent with every state change. */
    int playerType;
    /** The playlist index of the current item, -1 when it is not in the playlist. */
    int currentIndex = -1;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackActions playbackActions;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private boolean streaming;
    /**
     * Milliseconds to seek to once the player is prepared. -1 means no seek, because onPrepared
     * acts only on 0 or more.
     */
    private int pendingSeek = -1;
    /** The user paused or stopped: regained audio focus does not resume. */
    private boolean userStopped;
    private boolean useCache;
    private boolean autoPlay = true;
    private CacheSession cacheSession;
    private boolean cacheBound;
    private String notificationText = "";
    private WifiManager.WifiLock wifiLock;
    private final Handler handler = new Handler();

    /**
     * Reschedules itself every second only while playing, so it stops by itself after a pause or
     * stop. setPlaybackState reposts it on each change and releasePlayer removes it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                int position = getPosition();
                onPlaybackProgress(getCurrentTitle(), position);
                broadcastPosition(position);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the binder to be a ServiceBinder whose reference implements
            // CacheSession. Until this runs, cacheSession is null and playTrack never uses the
            // cache.
            cacheSession = (CacheSession) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheSession = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        // Not reference counted, so one release frees it however many times successive streams
        // acquired it.
        wifiLock.setReferenceCounted(false);
    }

    @Override
    public void onDestroy() {
        // stop runs first, so the player and focus are released before the cache service is
        // unbound.
        stop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** START (and a null intent) only brings the service up. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared with equals called on the expected string, so a null action
        // matches nothing and falls through. The first six names come from public getters a
        // subclass can override; the last three are fixed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ((ACTION_PREFIX + "URL").equals(action)) {
            handleUrl(intent);
        } else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        // If the process is killed, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    /** The next track. */
    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /** AudioAttributes usage of the sound (1: USAGE_MEDIA). */
    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** AudioAttributes content type of the sound (2: CONTENT_TYPE_MUSIC). */
    int getAudioType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    // Hooks for subclasses, called as their names say.
    protected void onReleased() {
    }

    protected void onPlaybackProgress(String title, long position) {
    }

    protected void onCompleted() {
    }

    protected void onPaused() {
    }

    protected void onSourceChanged(String sourceUrl) {
    }

    protected void onStopped() {
    }

    /**
     * Plays TRACK_INDEX (default: the playlist's current index; none: the first track), then seeks
     * to SEEK_TO when it is 0 or more. The track already prepared resumes where it is.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1);
        // A playlist with no current index (-1) starts from track 0.
        if (index == -1) {
            index = 0;
        }
        // This is the resume path. The same index, a prepared player and the same item (type, uri,
        // title) mean the player is reused and continues from its position instead of being
        // rebuilt.
        if (index == currentIndex && isPrepared() && currentItem.isSameAs(playlist.getItem(index))) {
            userStopped = false;
            setPlaybackState(PlaybackState.Playing);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
        } else if (playlist.isValidIndex(index)) {
            playTrack(index, seekTo);
        }
    }

    private void playTrack(int index, int seekTo) {
        // The old player goes first, so at most one MediaPlayer exists, and the Wi-Fi lock is
        // released before a new stream may take it.
        releasePlayer();
        // Compared before currentIndex is overwritten. Replaying the same index, for example 3
        // when currentIndex is already 3, sends no TRACK_CHANGED.
        boolean trackChanged = index != currentIndex;
        currentIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        pendingSeek = seekTo;
        userStopped = false;
        playbackActions = new PlaybackActions(this, !currentItem.type.isLiveStream());
        requestAudioFocus();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(getAudioUsage()).setContentType(getAudioType()).build());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        String source = currentItem.fileUri;
        try {
            if (currentItem.isAsset()) {
                // An asset path gets the playlist's asset folder as a prefix when there is one:
                // folder music and file a.mp3 give music/a.mp3.
                source = playlist.assetFolder.length() > 0 ? playlist.assetFolder + "/" + source : source;
                AssetFileDescriptor descriptor = getAssets().openFd(source);
                // Assets sit inside the package, so the player needs the descriptor's start offset
                // and length, not only the descriptor.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                // The cached copy is tried first for any non-file track, but only when useCache is
                // on, the cache is bound and it reports the uri cached. Otherwise an http(s) uri
                // streams under the Wi-Fi lock, and anything else is passed to setDataSource as it
                // is.
                if (!currentItem.isLocalFile() && useCache && cacheSession != null && cacheSession.isCached(source)) {
                    source = cacheSession.getFilePath(source);
                } else if (currentItem.hasRemoteSource()) {
                    streaming = true;
                    wifiLock.acquire();
                }
                player.setDataSource(source);
            }
            onSourceChanged(source);
            // Preparing is set before prepareAsync, so onPrepared's switch to Playing follows it.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            broadcastError(e.getMessage());
        }
        // TRACK_CHANGED carries the new index. NOW_PLAYING_TEXT_CHANGED follows on every call,
        // even for the same track.
        if (trackChanged) {
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
            sendBroadcast(intent);
        }
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        // A seek asked for in play or playTrack is applied only now, because seekTo does nothing
        // while the state is Preparing.
        if (pendingSeek >= 0) {
            seekTo(pendingSeek);
        }
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // Going foreground here rather than in playTrack means the notification appears once audio
        // actually starts.
        showNotification();
    }

    /** The next track by the repeat and playlist modes; without autoPlay, or past the end, it stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        onCompleted();
        // Without a playlist the result is -1, which stops playback.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next != -1 && autoPlay) {
            playTrack(next, -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        broadcastError(getString(R.string.audio_error_playing, getCurrentTitle()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void broadcastError(String message) {
        // stop runs first, so receivers of ERROR have already been sent the Stopped state.
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /** By the user (or on a lasting focus loss); otherwise regained focus resumes. */
    void pause(boolean byUser) {
        // Only a playing track pauses. From Preparing or Stopped the call does nothing, and
        // userStopped is left as it was.
        if (playbackState == PlaybackState.Playing) {
            userStopped = byUser;
            setPlaybackState(PlaybackState.Paused);
            onPaused();
        }
    }

    void stop() {
        releasePlayer();
        // Stopped is broadcast only on a real change, so repeated stops send no duplicate
        // STATE_CHANGED.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        // Focus is marked lost only when the abandon request is granted; otherwise the next
        // requestAudioFocus skips asking.
        if (audioFocus == AudioFocus.Focused && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
        stopForeground(true);
        onStopped();
    }

    void skip() {
        if (playlist != null) {
            // The playlist picks the next index by its modes. -1 means nothing follows, and the
            // current track goes on untouched.
            int next = playlist.next(Playlist.AdvanceReason.MANUAL);
            if (next != -1) {
                playTrack(next, -1);
            }
        }
    }

    void previous() {
        if (playlist != null) {
            int previous = playlist.previous();
            if (previous != -1) {
                playTrack(previous, -1);
            }
        }
    }

    void rewind() {
        // Goes through seekTo, so it does nothing unless a track is prepared.
        seekTo(0);
    }

    /** Plays the URL extra on its own. */
    void handleUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_PREFIX + "URL");
        // Replaces the current playlist with a single REMOTE track built from the URL, so skip and
        // previous then act on that one-track list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(url, url);
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        setPlaylist(builder.addTracks(new String[] {url}, new String[] {url}, new String[] {""},
                new String[] {AudioItem.Type.REMOTE.name()}).build());
        playTrack(0, -1);
    }

    /** For an interstitial ad: pauses playing audio, which PLAY_IF_PAUSED resumes afterwards. */
    void pauseIfPlaying() {
        // Counts as a user pause, so a focus gain during the ad cannot resume playback; only
        // PLAY_IF_PAUSED does.
        pause(true);
    }

    void playIfPaused(Intent intent) {
        // Nothing happens unless the state is Paused. play then resumes the prepared track or
        // starts the one named in the intent.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void requestAudioFocus() {
        // When focus is already held, no new request is made. A refused request leaves the focus
        // state unchanged, and playback still goes ahead.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (player != null) {
                player.setVolume(1f, 1f);
            }
            // Resumes only a pause that focus loss caused. userStopped is false after a transient
            // loss but true after a user pause or a lasting loss.
            if (playbackState == PlaybackState.Paused && !userStopped) {
                setPlaybackState(PlaybackState.Playing);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = AudioFocus.NoFocusCanDuck;
            if (player != null) {
                // Ducks to a tenth of full volume and keeps playing.
                player.setVolume(0.1f, 0.1f);
            }
        } else {
            audioFocus = AudioFocus.NoFocusNoDuck;
            // Any other change, including a transient loss, pauses. Only AUDIOFOCUS_LOSS counts as
            // a user stop, so only a transient pause may resume on gain.
            pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    /**
     * Applies the state to the player (Playing starts it, Paused pauses it), records it in the
     * playlist and broadcasts it with the player type and the current item.
     */
    void setPlaybackState(PlaybackState state) {
        // The player is touched only when its running state disagrees with the target: it starts
        // on Playing if not running, and pauses on Paused if running. Preparing and Stopped leave
        // it alone.
        if (player != null && state == PlaybackState.Playing && !player.isPlaying()) {
            player.start();
        } else if (player != null && state == PlaybackState.Paused && player.isPlaying()) {
            player.pause();
        }
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Removing before posting keeps a single updater queued. It runs once straight away and,
        // while playing, every second after that.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    String getCurrentTitle() {
        return currentItem.title;
    }

    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating one with an existing id is allowed, so
        // this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // startForeground with the same id replaces the earlier notification, so each prepared
        // track updates the text.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build());
    }

    /**
     * Runs on every track change and stop. It also clears the streaming flag, which isStreaming
     * and isLocalPlaying read.
     */
    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
            onReleased();
        }
        streaming = false;
        wifiLock.release();
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        intent.putExtra(EXTRA_PREFIX + "FILE", currentItem.fileUri);
        sendBroadcast(intent);
    }

    /** In ms, -1 when nothing is prepared. */
    public int getPosition() {
        // Prepared here means the state is Playing or Paused, so during Preparing this gives -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when nothing is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // Broadcasts the target position at once, before the player has reached it.
            broadcastPosition(ms);
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    /** The source is fetched over the network (not an asset, local or cached file). */
    public boolean isStreaming() {
        // The streaming flag stays set through pauses and is cleared only when the player is
        // released.
        return !isStopped() && streaming;
    }

    public boolean isLocalPlaying() {
        return !isStopped() && !streaming;
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(currentIndex);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** "title (artist, album, date)" with the parts the item has; "" without a track. */
    public String getNowPlayingText() {
        StringBuilder details = new StringBuilder();
        // Empty parts are skipped and the rest are joined with a comma and a space: artist A, an
        // empty album and date D give "T (A, D)". With no parts, or no title, only the title is
        // returned.
        for (String detail : new String[] {currentItem.artist, currentItem.album, currentItem.pubDate}) {
            if (detail.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(detail);
            }
        }
        return currentItem.title.length() == 0 || details.length() == 0
                ? currentItem.title : currentItem.title + " (" + details + ")";
    }

    /** The item playing, or last played; AudioItem.empty() before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // currentIndex is looked up again in the new playlist with indexOf, so the index that play
        // compares against follows the item, not its old position.
        currentIndex = playlist != null ? playlist.indexOf(currentItem) : -1;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setUserStopped(boolean userStopped) {
        this.userStopped = userStopped;
    }

    /** Plays the audio cache's copy of a track when it has one; binds the cache for that. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
        // Binds only once. cacheBound records whether bindService accepted, and onDestroy unbinds
        // only then. Turning useCache off keeps the binding and only stops cache lookups.
        if (useCache && !cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev137436.app253349.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Whether the end of a track goes on to the next one. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
