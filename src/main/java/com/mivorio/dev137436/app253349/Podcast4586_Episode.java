/*
 * Drives a screen for one podcast episode. It shows one item of a playlist taken from
 * Podcast4586_PlaylistManager and lets the user play, pause, stop, rewind, stream, download,
 * cancel, delete and share that item. Playback goes to AudioService and caching goes to
 * AudioCacheService. onStart binds both services and registers three broadcast receivers; onStop
 * saves the cache, unbinds the services and unregisters the receivers, so the service fields may
 * be null at any time and are checked before use. Commands go to a service by direct call when it
 * is bound, or through startService intents. The receivers filter broadcasts by the displayed file
 * or track, then update the seek bar, time labels, status line, play/pause buttons and menu items.
 */
package com.mivorio.dev137436.app253349;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

// Shows a single podcast episode with playback and download controls
public class Podcast4586_Episode extends MivorioActivity {

	/**
	 * Static, so all instances share it. When false, the context menu leaves out its two download
	 * entries, and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static helper shared by all instances. isParentReachable uses it with the "material"
	 * argument.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	
	/**
	 * Options-menu items stored by onCreateOptionsMenu. They stay null until the menu is inflated,
	 * so every method that changes their visibility checks them for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The playlist being shown, taken from Podcast4586_PlaylistManager's cached playlist.
	 * onServiceConnected replaces it with the service's own instance when both are the same list,
	 * so getCurrentIndex then reads the service's list.
	 */
	private Playlist playlist;
	/**
	 * Position of this activity's entry in the activity class arrays. The search in onCreate sets
	 * it; it stays -1 if no entry matches.
	 */
	int activityClassIndex = -1;
	/**
	 * Index of the displayed item, or -1 while none is shown. onCreate can restore it from the
	 * saved "Track" value. Otherwise only showTrack changes it, and only after playlist.getItem
	 * returns a non-null item for the new index.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
	
	// Audio service
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
	 * bindService is called. onStart binds only when both are false. onStop unbinds when either is
	 * true and clears both, so a bind still in progress is undone as well.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Created and registered in onStart. onStop unregisters it and sets it back to null, so the
	 * null check in onStart registers one receiver per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;	
	/**
	 * Looked up lazily by the download receivers. It is shown while a download of known size is
	 * running and hidden when that download completes, is cancelled or fails.
	 */
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
    
	// AudioCache service 
    private AudioCacheService audioCacheService;
    /**
     * Same two-flag pattern as serviceBound and serviceBinding, applied to the AudioCacheService
     * connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Cached status-line view. setStatusText and setStatusMessage fill it on first use, and onStop
	 * drops it so the next use looks the view up again.
	 */
	private TextView statusText;
    /**
     * Last toolbar swatch colour. onToolbarSwatchReady stores it and paints it behind the music
     * controls and the episode header.
     */
    private int swatchColor;
	
	// Player control fields
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    /**
     * Handler created on the thread that builds the activity. It delays the status-line reset that
     * follows a cache deletion by 4500 ms.
     */
    private final Handler handler = new Handler();
    
	// Play mode
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    
    /**
     * Colour applied to the control icons and texts. applyTintColor replaces it with the toolbar
     * theme's text colour or with an explicit colour. This starting value stays when the theme
     * attribute resolves to no resource.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * A color of -1 means the tint comes from the toolbar_theme attribute; any other value is used
     * as given. The icons get a SRC_IN colour filter, which keeps each icon's shape and replaces
     * its colours with the tint. Five text views get the tint as their text colour.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute did not resolve. tintColor then keeps its
            // previous value, and that value is still applied below.
            if (resId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, resId));
            }
        } else {
            tintColor = color;
        }

        // Each view is looked up by id and skipped when findViewById returns null.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(tintColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }

    }

	/**
	 * Returns the seek bar, looking it up only while the field is null. onStop clears the field,
	 * so the first call after a restart looks the bar up again. Callers still check the result for
	 * null.
	 */
	private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
	
    /**
     * Returns the cache state for a uri, or the fallback when the cache service is unbound or
     * reports NONE. For example, with AudioCacheService not yet bound and a fallback of PLAYING,
     * status starts as NONE and the method returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = audioCacheService != null
                ? audioCacheService.getItemStatus(uri)
                : CacheItem.CacheState.NONE;
        return status == CacheItem.CacheState.NONE ? fallback : status;
    }
    /**
     * Starts the service before binding so that it keeps running after this screen unbinds. If the
     * service is already bound, onServiceConnected will not fire again, so the UI is refreshed
     * here instead.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Adds an entry in group 0 at order 0 unless an item with that id is already in the menu, so
     * repeated calls for one id give a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }
    
    /**
     * STOPPED and READY clear the status line; every other state shows its label. The view is
     * looked up on first use, and nothing happens if the lookup finds no view.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
        	statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED
                    || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(Podcast4586_Episode.this));
            }
        }
    }

    /**
     * Chooses how to play the displayed item, checking in this order. A local or offline-ready
     * file plays at once. A stream-blocked item, or one without a remote source, does nothing.
     * Without the cache service a toast is shown. A cached file plays. In STREAM mode the remote
     * file streams. Otherwise the file is queued for download with auto-play.
     */
    private void startPlayback(PlayMode playMode) {
        // The method does nothing without a playlist, or when trackIndex is not a valid index in
        // it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Gives the service this playlist, player type 2 and auto-play before the PLAY
                // intent goes out. AudioServiceReceiver requires player type 2 before it applies a
                // state change to this screen.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            // A null item ends the method here, after the service has already received the
            // playlist.
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            }

            // Local and offline-ready files need no cache service. Their priority is recorded only
            // if the cache service happens to be bound.
            if (item.isLocalFile() || item.isOfflineReady()) {
                Intent intent = new Intent("com.mivorio.dev137436.app253349.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 2);
                // Playback starts from the seek bar's position, which may be a restored or
                // user-dragged value. The same value is stored as the item's cache priority, and
                // restoreSavedProgress and refreshPlaybackUi read that priority back as the saved
                // position.
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app253349.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setItemPriority(item.fileUri, seekTo);
                }
                setStatusText(CacheItem.CacheState.PLAYING);
                startAndBindAudioService(intent);
                return;
            }

            // Past this point the item is remote, so every branch below needs the cache service.
            if (item.isStreamBlocked() || !item.hasRemoteSource()) {
                return;
            }

            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            String uri = item.fileUri;
            // A cached file plays through the same PLAY intent. The status shows STREAMING only
            // when the service is already streaming this same file; otherwise it shows PLAYING.
            if (audioCacheService.isCached(uri)) {
                Intent intent = new Intent("com.mivorio.dev137436.app253349.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app253349.extra.SEEK_TO", seekTo);
                audioCacheService.setItemPriority(item.fileUri, seekTo);
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri)
                        && audioService.isStreaming()) {
                    setStatusText(CacheItem.CacheState.STREAMING);
                } else {
                    setStatusText(CacheItem.CacheState.PLAYING);
                }
                startAndBindAudioService(intent);
                return;
            }

            // In STREAM mode an uncached remote file plays directly. The status shows PLAYING when
            // the service is already playing this file from a local source; otherwise it shows
            // STREAMING.
            if (playMode == PlayMode.STREAM) {
                Intent intent = new Intent("com.mivorio.dev137436.app253349.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app253349.extra.SEEK_TO", seekTo);
                audioCacheService.setItemPriority(item.fileUri, seekTo);
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri)
                        && audioService.isLocalPlaying()) {
                    setStatusText(CacheItem.CacheState.PLAYING);
                } else {
                    setStatusText(CacheItem.CacheState.STREAMING);
                }
                startAndBindAudioService(intent);
                return;
            }

            // Download path for any other mode. It is skipped when the file is already queued,
            // downloading, downloaded or playing, when the uri is empty, or when external storage
            // is not available.
            if (!isDownloadable(uri)) {
                return;
            }
            if (uri == null || uri.length() <= 0) {
                return;
            }
            if (!CachePreferences.isStorageAvailable()) {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }

            // Saves the current seek position so it can be restored after the download. The last
            // startDownload argument is true, as in the context menu's download-and-play entry,
            // while plain downloads pass false.
            audioCacheService.setItemPriority(item.fileUri, getSeekPosition());
            // Only a false return from startDownload gives feedback here; later progress arrives
            // through FileDownloaderReceiver and AudioCacheServiceReceiver.
            if (!audioCacheService.startDownload(uri, false, true)) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        }
    }

  

    // Starts playback when the play button is clicked
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the mode that onStart last read from the preferences.
            startPlayback(defaultPlayMode);
            getActivityTitleForAnalytics();
        }
    }
    
    // Pauses playback when the pause button is clicked
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback does nothing unless the service holds this playlist and is on the
            // displayed track.
            pausePlayback();
        }
    }
    
	// Receives events from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
            // A state change is applied only when it comes from player type 2 and carries a
            // current item, the playlist's current index equals trackIndex, and that item matches
            // the playlist's current file. Any other state change resets this screen's progress,
            // shows the play button and stops the blink, because the reported state then belongs
            // to another track or player.
            if ("com.mivorio.dev137436.app253349.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra(
                        "com.mivorio.dev137436.app253349.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.matchesFile(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
                    // throws for any other string, and for null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // The pause button shows only while the state is Playing. Paused starts the
                    // blinking time, Stopped zeroes the progress, and Preparing shows a buffering
                    // message only for a remote item that is not yet in the cache.
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlink();
                        // While playing, a cache state other than NONE wins over PLAYING. For
                        // example, a STREAMING state reported by the cache is shown as it is.
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped returns the bar and time to zero, and the status falls back to
                        // STOPPED, which setStatusText shows as an empty line.
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.hasRemoteSource()
                                    && (audioCacheService == null || !audioCacheService.isCached(item.fileUri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The Goto Current Track item is re-evaluated only when playback reaches
                    // Playing.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev137436.app253349.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update is applied only for the displayed file. It moves the seek bar,
                // updates the time label and stores the position as the cache priority, so the
                // saved position follows playback.
                String currentFile = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILE");
                if (isCurrentFile(currentFile)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app253349.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(currentFile, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev137436.app253349.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app253349.broadcast.TRACK_CHANGED".equals(action)) {
                // This local trackIndex shadows the field, so the field is read through the
                // qualified this. When the service moves to another track, the screen follows it
                // through showTrack.
                int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast4586_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev137436.app253349.broadcast.ERROR".equals(action)) {
                // An error is shown only while this screen is bound to AudioService.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            } 
        }

	}
	
	// Receives download progress, cancel and error events
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every download event is ignored unless its FROM_URI equals the displayed file's uri;
			// a missing or empty uri never matches.
			if ("com.mivorio.dev137436.app253349.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }

                long progress = intent.getLongExtra("com.mivorio.dev137436.app253349.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev137436.app253349.extra.TOTAL_BYTES", 0);
                // With a known total, the status shows "x of y" and the bar moves. Both byte
                // counts pass through the same TimeFormat.toProgressValue, so progress and max
                // share one scale. With a total of 0 or a missing total, only the byte count is
                // shown and the bar is left as it is.
                if (total > 0) {
                    setStatusMessage(TimeFormat.formatProgressBytes(context,
                            progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    int progressValue = TimeFormat.toProgressValue(progress);
                    int maxValue = TimeFormat.toProgressValue(total);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(maxValue);
                        downloadProgress.setProgress(progressValue);
                        // The bar hides once the progress reaches the max, for example when both
                        // values convert to the same number at the end of a download.
                        downloadProgress.setVisibility(progressValue >= maxValue ? View.GONE : View.VISIBLE);
                    }
                } else {
                    setStatusMessage(TimeFormat.formatBytes(context, progress,
                            context.getString(R.string.downloading_x_bytesize)));
                }
                // The download, cancel and delete items depend on the cache state, which a
                // download changes, so their visibility is recomputed.
                updateMenuItems();
            } else if ("com.mivorio.dev137436.app253349.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }
                // The CANCELLED label replaces the progress text, and the bar is hidden.
                setStatusText(CacheItem.CacheState.CANCELLED);
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                updateMenuItems();
            } else if ("com.mivorio.dev137436.app253349.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE");
                // A non-empty error message is shown through the error_message string; otherwise
                // the generic ERROR label is used. The bar is hidden in both cases.
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                updateMenuItems();
            }
        }

	}
	
	// AudioService connection
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			// The binder is cast to ServiceBinder. If its serviceReference yields null, nothing is
			// marked bound and serviceBinding stays true, so onStop still unbinds.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				// Update the UI
				refreshPlaybackUi();
				// Reconciles the screen's playlist with the service's. An empty service list
				// receives this playlist. A service list that is the same list replaces the local
				// reference. A different service list is replaced only when its state is not
				// Preparing, Playing or Paused, so an active session on another list goes on.
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// Service doesn't have a playlist, so set it
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else {
						if (playlist.isSameList(servicePlaylist)) {
							// Same playlist, so use the service's copy
							playlist = servicePlaylist;
						}
						else {
							// The three checked states count as busy. Any other playbackState lets
							// this screen hand its own playlist to the service.
							if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
									|| servicePlaylist.playbackState == AudioService.PlaybackState.Playing
									|| servicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
								// Service is idle, so give it the local playlist
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// The menu is rebuilt because the Goto item's visibility depends on the
					// now-bound service. When the service is paused on the displayed track, the
					// time starts blinking.
					supportInvalidateOptionsMenu();
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
		                if (audioService.playbackState == AudioService.PlaybackState.Paused) {
		                    AudioItem item = playlist.getCurrentItem();
		                    if (item != null && item.matchesFile(audioService.getCurrentItem())) {
		                        startBlink();
		                    }
		                }
	                }
				}
				else {
					// Playlist is not set
					Playlist servicePlaylist = audioService.getPlaylist();
					// With no local playlist, the screen adopts the service's non-empty list only
					// when it was set with player type 2 and is owned by this class. Ownership
					// means its owner class name equals this class's name, or its owner name is
					// contained in that name. The service's current track is then shown.
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						if (audioService.playerType == 2) {
							String activityClassName = Podcast4586_Episode.this.getClass().getName();
							if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
								// This activity owns the source of the current playlist, so use it
								playlist = servicePlaylist;
								// Show the track currently playing in the service 
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// Called when the connection drops without onStop. serviceBinding is left as it is, so
			// onStop still calls unbindService.
			serviceBound = false;
			audioService = null;
		}
	};
	
	// AudioCacheService connection
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			// audioCacheBound turns true even when the reference is null. In that case, the cache
			// steps below are skipped.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				// Requests the cache file that onStop saves under the same name. A later LOADED
				// broadcast for that name refreshes the menu items.
				audioCacheService.requestItem("Podcast4586_cache.dat");
				if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the displayed item's cache state as soon as the cache becomes
                        // available.
                        updateCacheStatus(item.fileUri);
                        // Only restore cached progress when the service is not already on this episode
                        if (audioService == null) {
                            restoreSavedProgress(item.fileUri);
                        } else {
                            // When the service is on the same playlist and the same index,
                            // refreshPlaybackUi shows its live position, and restoring the saved
                            // position here would overwrite that live value.
                            Playlist servicePl = audioService.getPlaylist();
                            boolean isSamePlaylist = playlist.isSameList(servicePl);
                            boolean isSameTrack = audioService.currentIndex == trackIndex;
                            if (!(isSamePlaylist && isSameTrack)) {
                                restoreSavedProgress(item.fileUri);
                            }
                        }
                    }
                    // Menu visibility is recomputed here because it depends on the cache, which
                    // was unavailable until this point.
                    updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// Cleared on an unexpected disconnect; audioCacheBinding is kept, so onStop still
			// unbinds.
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	
	
	@Override
    protected String getActivityTitleForAnalytics() {
        // Screen title reported to the base class's analytics.
        return getString(R.string.Podcast4586_activity_title);
    }
    
	@Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the same activity_000_classes array that onCreate
        // searches.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected boolean isDetailActivity() {
        return true;
    }

	@Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared navigationHelper, called with
        // the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
	@Override
	public void onBackPressed() {
        // finish is called before the base back handling.
        finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the base
		// class.
		switch (item.getItemId()) { 
			// When the cache service is unbound, the same request goes out as a DOWNLOAD intent
			// with FROM_URI and AUTOPLAY extras. startService also starts the service if it is not
			// running.
			case 11:
				// Download file and play
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            // Plain download: the same two routes as the entry above, with auto-play false.
            case 12:
                // Download file
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
			// Cancelling has no intent route and needs the cache service to be bound.
			case 13:
				// Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14:
				// Stream
				startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
				return true;
			case 15:
				// Play using the preferred play mode
				startPlayback(defaultPlayMode);
                getActivityTitleForAnalytics();
				return true;
			// Pausing is done only when the service is on this playlist and the displayed track.
			case 16:
				// Pause
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			// Stop goes to the service as a STOP intent, and only while the service holds this
			// playlist.
			case 17:
				// Stop
            	if (isPlaylistActive()) 
            	{
	            	Intent intent = new Intent("com.mivorio.dev137436.app253349.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(intent);
            	}
				return true;
			// Rewind seeks the service to 0 and sets the saved position of the playlist's current
			// item to 0. The seek bar and time are reset only when that item is also the displayed
			// track.
			case 18:
				// Rewind
                if (isPlaylistActive()) 
            	{
                	// Seek to the start of the file
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setItemPriority(currentItem.fileUri, 0);
                        }
                    }
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
                	}					
            	}
				return true;
			// Delete removes the cached file directly when the cache service is bound, and
			// otherwise through a DELETE intent carrying FROM_URI.
			case 19:
                // Delete local cached file
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		setToolbarTitle(R.string.Podcast4586_activity_title);
		
		// Set up the play and pause buttons and the button area
		if (playButton == null) {
			// The play button, the pause button and the surrounding button area each open the
			// audio context menu on long press. updatePlayPauseButtons later swaps the button
			// area's click listener.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
	        registerForContextMenu(playButton);
		} 
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
	        registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
	        registerForContextMenu(buttonsView);
		}
		
		// Find this activity's index in the activity class arrays
		if (activityClassIndex == -1) {
	        // Searches the visible and the hidden activity class arrays for an entry that,
	        // prefixed with the package name and a dot, equals the literal class name. The index
	        // is taken within whichever array matched. Setting i to length also ends the outer
	        // loop, because a match means length is at least 1.
	        int[] activitiesArrayResIds = { R.array.activity_000_classes, R.array.hidden_activity_classes };
	    	for (int i = 0; i < activitiesArrayResIds.length; i++) {
				String[] activitiesArray = getResources().getStringArray(activitiesArrayResIds[i]);
				String packageName = getPackageName() + ".";
				int length = activitiesArray.length;
				for (int j = 0; j < length; j++) {
					if ("com.mivorio.dev137436.app253349.Podcast4586".equals(packageName + activitiesArray[j])) {
						activityClassIndex = j;
						i = length;
						break;
					}
				}
			}
		}
		
        // The restored "Track" value is shown here only if a playlist is already set; otherwise
        // onStart shows it after loading the playlist.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		// Show the track
        		showTrack(trackIndex);
        	}
        }
        // Get the track number
        if (playlist != null && trackIndex == -1) {
	    	// With a playlist but no track yet, the intent's TRACK_INDEX picks the track, and a
	    	// missing extra gives -1.
	    	Intent intent = getIntent();
	    	if (intent != null) {
	    		int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    		// Get playlist to be displayed
	    		playlist = Podcast4586_PlaylistManager.getCachedPlaylist();
	    		// Show the track specified by the intent
	    		showTrack(intentTrackIndex);
	    	}
        }
        
        // Show ad banner
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// While this screen is in front, the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply initial tint color
		applyTintColor(-1);

	}
	
	// Called when the context menu is created
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu is built anew on each long press from the current cache and service state, and
		// addMenuItem keeps ids unique.
		super.onCreateContextMenu(menu, view, menuInfo);

        if (menu != null) {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Add context menu choices based on current state
            if (audioCacheService != null && playlist != null) {
                // Nothing is added unless both the cache service and the playlist are available.
                AudioItem currentItem = playlist.getItem(trackIndex);

                // An uncached remote item gets download entries when its cache state allows,
                // cancel while it is queued or downloading, and stream when it is streamable. It
                // also gets pause and stop when the service is on this track and playing or
                // paused.
                if (currentItem != null && currentItem.hasRemoteSource()
                        && !audioCacheService.isCached(getCurrentUri())) {
                    // Not locally cached, remote source - show download options
                	if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    	addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    	addMenuItem(menu, 12, R.string.audio_context_menu_download);
                	}
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                	if (isStreamable(getCurrentUri())) {
                		addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                	}
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) {
                    // List of menu choices
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        // A cached or local item, with the service bound, gets play unless this
                        // track is already playing; pause and stop follow the same rules as above.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // With no service bound, isCurrentTrackActive is false, so play is the only
                    // entry offered here.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Rewind appears once the seek bar is past 0, and delete appears whenever the file
                // is in the cache.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
        // References kept so that updateMenuItems and updateGotoMenuItem can change visibility
        // without a Menu argument.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is always shown in the toolbar with its own icon; with
		// sharing off, the item is removed.
		if (shareEnabled) 
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Use custom icon
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			// Hide Share menu item
			menu.removeItem(R.id.share);
		}
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Keeps the new intent for later getIntent calls, and takes a fresh playlist only if the
		// manager has one cached. The current track stays when TRACK_INDEX is missing.
		if (intent != null) {
			// Update the saved intent
			setIntent(intent);
			// Refresh the playlist
			Playlist freshPlaylist = Podcast4586_PlaylistManager.getCachedPlaylist();
			if (freshPlaylist != null) {
				playlist = freshPlaylist;
			}
        	// Get the track number
        	int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        	if (intentTrackIndex != -1) 
        	{
        		// Show the track
	    		showTrack(intentTrackIndex);
        	}
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case R.id.preferences:
				// Launch the preference screen
    		    Intent intent = new Intent(this, PodcastPreferences.class);
    		    startActivity(intent);
				return true;
			// The shared text is the title, an optional bracketed list of artist, album and
			// formatted date, a space, then the file uri. For example, title "Ep 5" with album
			// "Show" and no artist or date gives "Ep 5 (Show) " followed by the uri. Without a
			// playlist the activity title is shared. When the playlist has no item at trackIndex,
			// the text is empty.
			case R.id.share:
                String pageTitle = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean havePubDate = pubDate != null && pubDate.length() > 0;
                        
                        // ", " appears only between parts that are present. A date that fails to
                        // parse is dropped; when the date was the only part, the brackets stay
                        // empty.
                        if (haveArtist || haveAlbum || havePubDate) {
                            title += " (";
                            if (haveArtist) {
                                title += artist;
                                if (haveAlbum) {
                                    title += ", " + album;
                                }
                                if (havePubDate) {
                                    Date pubDateAsDate = DateUtils2.parseDate(pubDate);
                                    if (pubDateAsDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDateAsDate.getTime(), 
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (haveAlbum) {
                                title += album;
                                if (havePubDate) {
                                    Date pubDateAsDate = DateUtils2.parseDate(pubDate);
                                    if (pubDateAsDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDateAsDate.getTime(), 
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (havePubDate) {
                                Date pubDateAsDate = DateUtils2.parseDate(pubDate);
                                if (pubDateAsDate != null) {
                                    title += DateUtils.formatDateTime(this, pubDateAsDate.getTime(), 
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        pageTitle = title + audioItem.fileUri;
                    }
                }
                else {
                    pageTitle = shareTitle;
                }
                        
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The built text is inserted into the listening_to string and sent as plain text
                // through ACTION_SEND.
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
                startActivity(sendIntent);                
                return true;
			case R.id.stop:
				// Stop
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev137436.app253349.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
            	}
	            return true;
			case R.id.download:
				// Download (cache) item
                if (audioCacheService != null) {
                	audioCacheService.startDownload(getCurrentUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
				return true;
			case R.id.cancel_download:
				// Cancel the download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
            	}
				return true;
			// Jumps to the playlist's current track, or shows a toast when the playlist has no
			// current index or there is no playlist.
			case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    }
                    else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();     
                }
                return true;
            // Same steps as the context menu's rewind entry.
            case R.id.rewind:
                // Rewind
                if (isPlaylistActive()) 
                {
                    // Seek to the start of the file
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setItemPriority(currentItem.fileUri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
			case R.id.delete:
				// Delete local cached file
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
				return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto Current Track is shown only when the service holds this playlist, the playlist has
		// a current index, and that index differs from the displayed one.
		if (gotoCurrentTrackItem != null) {
	        if (playlist != null && audioService != null) {
	            boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
	            int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
	        }
	        else {
	        	gotoCurrentTrackItem.setVisible(false);
	        }
		}
		
		// Download is shown for an uncached remote item whose cache state allows a download,
		// cancel while that item is queued or downloading, and delete when it is cached. Without
		// download support, the cache service or a playlist, all three items are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
	        String fileUri = getCurrentUri();
	        AudioItem currentItem = playlist.getItem(trackIndex);
	        boolean isDownloadable = currentItem != null && currentItem.hasRemoteSource()
	            && !audioCacheService.isCached(fileUri);
	        if (downloadItem != null) {
	            downloadItem.setVisible(isDownloadable && isDownloadable(fileUri));
	        }
	        if (cancelDownloadItem != null) {
	            cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
	        }
	        if (deleteItem != null) {
	            deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
	        }
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    protected void onResume()
    {
    	super.onResume();
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
		super.onSaveInstanceState(savedInstanceState);
	    // Saved so that onCreate can restore the displayed track after the activity is recreated.
	    savedInstanceState.putInt("Track", trackIndex);
    }

	@Override
	protected void onStart() 
	{
		super.onStart();

		// The playlist is taken from the manager's cache only while none is held.
		if (playlist == null) {
			// Get the cached playlist if one is available
			playlist = Podcast4586_PlaylistManager.getCachedPlaylist();
			
	    	// Load the saved playlist
		    playlist = Podcast4586_PlaylistManager.getCachedPlaylist();
		}
    	// A trackIndex that is already set, for example restored from saved state, takes
    	// precedence over the intent's TRACK_INDEX.
    	if (playlist != null) {
    		if (trackIndex != -1) {
    			// Show the track specified by trackIndex
    			showTrack(trackIndex);
    		}
    		else {
	    		// Get the track number from the Intent
	    		Intent intent = getIntent();
	    		if (intent != null) {
		    		int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    		if (intentTrackIndex != -1) {
		    			// Show the track specified by the intent 
		    			showTrack(intentTrackIndex);
		    		}
				}
    		}
		}
		// Read the preferred play mode
		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to AudioService, creating it if needed
        if (!serviceBound && !serviceBinding) {
	        // serviceBinding is set before bindService, so a second onStart before the connection
	        // arrives does not bind twice. The START intent carries player type 2, and
	        // BIND_AUTO_CREATE creates the service if it is not running.
	        serviceBinding = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev137436.app253349.audio.action.START", null, getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
		// Bind to AudioCacheService, creating it if needed
        if (!audioCacheBound && !audioCacheBinding) {
        	// Same guard for the cache service, which is bound with its own START action.
        	audioCacheBinding = true;
			Intent startCacheIntent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(startCacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register a receiver to handle updates from AudioService
        if (audioServiceReceiver == null) {
	        // AudioService broadcasts are registered through
	        // AudioCacheService.registerAppReceiver, while the file-downloader and cache receivers
	        // below use registerReceiver.
	        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev137436.app253349.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev137436.app253349.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev137436.app253349.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev137436.app253349.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
	        }
        }

		// Listen for file downloader events
		if (fileDownloaderReceiver == null) {
			// Download progress, cancel and error events for the displayed uri.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev137436.app253349.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.mivorio.dev137436.app253349.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev137436.app253349.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
	        if (fileDownloaderReceiver != null) {
	        	registerReceiver(fileDownloaderReceiver, filter);
	        }
        }
		
        // Listen for audio cache events
        if (audioCacheServiceReceiver == null) {
	        // Cache-level events, including completion, deletion, load and status changes.
	        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.LOADED");
	        filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.DOWNLOADING");
	        filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.DELETED");
	        filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheServiceReceiver != null) {
	        	registerReceiver(audioCacheServiceReceiver, filter);
	        }
        }
		
		// Shows whatever a bound service already reports. When the service is not bound yet,
		// onServiceConnected refreshes the UI on connection.
		refreshPlaybackUi();
	}
	 
	@Override
	protected void onStop()
	{
		super.onStop();
		
        // Save the cache
        if (audioCacheService != null) {
        	// Saves the cache under the name requested on connection, either by direct call or
        	// through a SAVE_CACHE intent with a FILENAME extra when the service is unbound.
        	audioCacheService.saveCache("Podcast4586_cache.dat");
        }
        else {
			Intent intent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
        	intent.putExtra("com.mivorio.dev137436.app253349.extra.FILENAME", "Podcast4586_cache.dat");
        	startService(intent);
        }
        
        // Disconnect from AudioService
        if (serviceBound || serviceBinding) {
            // Unbinding while only serviceBinding is set also releases a connection still being
            // set up. Flags and reference are cleared so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        	audioService = null;
        }
        
        // Disconnect from AudioCacheService
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        	audioCacheService = null;
        }

        // Unregister AudioService receivers
    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

    	if (fileDownloaderReceiver != null) {
    		unregisterReceiver(fileDownloaderReceiver);
    		fileDownloaderReceiver = null;
    	}
    	
    	// Unregister AudioCacheService receiver
    	if (audioCacheServiceReceiver != null) {
    		unregisterReceiver(audioCacheServiceReceiver);
    		audioCacheServiceReceiver = null;
    	}
    	
    	// Dropping the cached views forces new lookups after the next start.
    	statusText = null;
        seekBar = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves both backgrounds unchanged, but the text colour is still applied.
        // A textColor of -1 makes applyTintColor take the tint from the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.swatchColor);
            }

        }
        applyTintColor(textColor);
    }


    // Listeners for the play and pause buttons
    private PlayClickListener playListener = new PlayClickListener();
    /**
     * Single listener instances, so that updatePlayPauseButtons can switch the button area's click
     * handler between them.
     */
    private PauseClickListener pauseListener = new PauseClickListener();

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time label when blinkVisible is set and hides it otherwise, then
            // flips the flag, so the label alternates while playback is paused. Ticks change
            // nothing until timeCurrent has been looked up.
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility for the next blink tick. It starts false, so the first tick hides the label.
     */
    private boolean blinkVisible;

    // Returns true if the service is playing this activity's playlist
    private boolean isPlaylistActive() {
        // True when the service is bound and holds the same list as this screen, whatever track it
        // is on.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }
    
    // Returns true if received fileUri is the same as the file currently displayed 
    private boolean isCurrentFile(String fileUri) {
    	// Null and empty uris never match. getCurrentUri returns "" when nothing is displayed, so
    	// no broadcast matches then.
    	return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri());
    }

    // Returns true if track of the currently active playlist is the currently displayed track index
    private boolean isCurrentTrackActive() {
        // Adds to isPlaylistActive the rule that the service's current index must equal the
        // displayed trackIndex.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

	// Pause the currently playing track
    private void pausePlayback() {
	    // Pause playback if the specified track is playing
	    if (audioService != null && playlist != null 
	    		&& (playlist.isSameList(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) {
			// Pause playback
	    	if (audioCacheService != null) {
				// The cache item is marked PAUSED before the PAUSE intent is sent. Nothing happens
				// unless the service is on this playlist and track.
				audioCacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
	    	}
	        Intent pauseIntent = new Intent("com.mivorio.dev137436.app253349.audio.action.PAUSE", null, 
					getApplicationContext(), AudioService.class);
	        startService(pauseIntent);
		}
	}

	// Show a message on the status line
	private void setStatusMessage(String message) {
        // Shows free text on the status line, bypassing the cache-state labels; the view is looked
        // up on first use.
        if (statusText == null) {
        	statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
	}

	/**
	 * Seek bar progress, or 0 when there is no bar. Playback and downloads use it as the starting
	 * position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}
	
	// Show the cache status of the specified uri
	private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
        	setStatusText(audioCacheService.getItemStatus(uri));
        }
	}

	// Returns the file uri of the item currently displayed
	private String getCurrentUri() {
		// Returns "" when there is no playlist or when getItem returns null for trackIndex.
		if (playlist != null && playlist.getItem(trackIndex) != null) {
			return playlist.getItem(trackIndex).fileUri;
		}
		return "";
	}

	// Restore progress bar and time to position saved in audio cache
	private void restoreSavedProgress(String fileUri) {
	    if (audioCacheService != null) {
	        // Only a positive saved position changes the display. A position of 0 or less leaves
	        // the bar and time as they are, whereas refreshPlaybackUi resets them to 0:00.
	        int savedPosition = audioCacheService.getItemPriority(fileUri);
	        if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormat.formatTime(savedPosition));
            }
        }
    }

	// Show or hide the Goto Current Track menu item
	private void updateGotoMenuItem()
	{
        if (gotoCurrentTrackItem != null) {
            boolean isMenuItemVisible = gotoCurrentTrackItem.isVisible();
            // Visible when the service holds this playlist and a track is displayed that is not
            // the playlist's current one. The menu is invalidated only when the visibility
            // actually changes.
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive()
                && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (isMenuItemVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                // Update the menu
				supportInvalidateOptionsMenu();
            }
        }
	}

	/**
	 * Writes the total-time label, looking the view up on first use.
	 */
	private void setTotalTime(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	// Show or hide the Download, Cancel Download, and Delete menu items
	private void updateMenuItems()
	{
		// Records whether any item changed, so the menu is invalidated once at most and only when
		// something differs.
		boolean updateMenu = false;
		
		if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.hasRemoteSource()
                    && !audioCacheService.isCached(fileUri);
            
	        if (downloadItem != null) {
	        	boolean isVisible = downloadItem.isVisible();
	        	boolean shouldBeVisible = isDownloadable && isDownloadable(fileUri);
	        	if (isVisible != shouldBeVisible) {
	        		downloadItem.setVisible(shouldBeVisible);
	        		updateMenu = true;
	        	}
	        }
	        if (cancelDownloadItem != null) {
	        	boolean isVisible = cancelDownloadItem.isVisible();
	        	// Cancel is shown here only while the item's cache state is DOWNLOADING.
	        	boolean shouldBeVisible = isDownloadable && audioCacheService != null 
	        		&& audioCacheService.getItemStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
	        	if (isVisible != shouldBeVisible) {
	        		cancelDownloadItem.setVisible(shouldBeVisible);
	        		updateMenu = true;
	        	}
	        }
	        if (deleteItem != null) {
	        	boolean isVisible = deleteItem.isVisible();
	        	boolean shouldBeVisible = audioCacheService.isCached(getCurrentUri());
	        	if (isVisible != shouldBeVisible) {
	        		deleteItem.setVisible(shouldBeVisible);
	        		updateMenu = true;
	        	}
	        }
		}
		else {
	        // Without the cache service or a playlist, any visible item among the three is hidden.
	        if (downloadItem != null && downloadItem.isVisible()) {
	            downloadItem.setVisible(false);
	            updateMenu = true;
	        }
	        if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	            cancelDownloadItem.setVisible(false);
	            updateMenu = true;
	        }
	        if (deleteItem != null && deleteItem.isVisible()) {
	            deleteItem.setVisible(false);
	            updateMenu = true;
	        }
		}
        if (updateMenu) {
            // Update the menu
			supportInvalidateOptionsMenu();
        }
	}

	// Display the current playback position  
    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
        	timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
        	timeCurrent.setText(time);
        }
    }

    // Reset the progress bar and the current time
    private void resetProgress() {
    	// Zeroes the bar when it is found, and always resets the time label to 0:00.
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
    	if (seekBar != null) {
        	seekBar.setProgress(0);
        }
    	setCurrentTime("0:00");
    }

    // Update the seek bar, time display and buttons from the audio service
    private void refreshPlaybackUi() {
        // The seek bar is always looked up again here, replacing any cached reference. Without a
        // bar or a bound service, the method does nothing else.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = (playlist != null && playlist.isSameList(audioService.getPlaylist())) &&
                    audioService.currentIndex == trackIndex;
            
            // Live values are used only when the service is prepared and on this playlist and
            // track. In that case the bar's max is the service's duration, so progress and seekTo
            // share the service's position units.
            if (audioService.isPrepared() && isCurrentTrack) {
                // Set progress bar maximum to duration of track
                seekBar.setMax(audioService.getDuration());

                // Set progress bar and current time
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                } else {
                	seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }
                
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormat.formatTime(duration));
                }
                else {
                	setTotalTime("0:00");
                }
                
                // Set handler to update position in the UI
                if (audioService.isPlaying()) {
                    // While playing, positionUpdater is posted one second ahead and from then on
                    // reposts itself each second.
                    seekBar.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                // Otherwise the bar shows the position saved in the cache for the displayed item,
                // or 0:00 when no position is saved.
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getItemPriority(currentItem.fileUri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or an item, only the bar is zeroed and the time
                    // label keeps its text.
                    seekBar.setProgress(0);
                }
            }

            // Set seekbar change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The listener is replaced on each refresh. A user drag seeks the service only
                    // when it is on this track; otherwise the new position is only saved to the
                    // cache, and the next play starts there through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrack = playlist != null && playlist.isSameList(audioService.getPlaylist())
                            && audioService.currentIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            
            // Show either the play or the pause button
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * True shows pause, hides play and makes a click on the button area pause; false does the
     * opposite. Missing views are looked up first and skipped if still absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the blink timer that alternates the time label while paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The blink stops only once timeCurrent exists, and the label is left visible.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

	// Runs each second while playing to update the position
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs only while the service is playing or paused. It updates the bar for the
			// displayed track alone, but the service's playing state decides whether the next tick
			// is posted.
			if (seekBar != null && audioService != null 
					&& (audioService.isPlaying() || audioService.isPaused())) 
			{
				boolean isCurrentTrack = (playlist != null && playlist.isSameList(audioService.getPlaylist())) &&
                    audioService.currentIndex == trackIndex;
				if (isCurrentTrack) {
					int position = audioService.getPosition();
					if (position > 0) 
					{
						seekBar.setProgress(position);
						// Show current time
						setCurrentTime(TimeFormat.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						// Show current time
						setCurrentTime("0:00");
					}
				}
				// Reposting stops once the service pauses. The last tick before that still shows
				// the paused position, and a later refreshPlaybackUi starts the loop again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	// Returns true if the file is not queued, downloading, downloaded or playing
    private boolean isDownloadable(String fileUri) {
        // False when the cache service is unbound. Otherwise true for any state except QUEUED,
        // DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
        boolean isDownloadable = false;
        if (audioCacheService != null) {
        	CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fileUri);
        	isDownloadable = cacheState != CacheItem.CacheState.QUEUED
                    && cacheState != CacheItem.CacheState.DOWNLOADING
                    && cacheState != CacheItem.CacheState.DOWNLOADED
                    && cacheState != CacheItem.CacheState.PLAYING;
        }
        return isDownloadable;
    }
    
	// Returns true if the file can be streamed
    private boolean isStreamable(String fileUri) {
        // False when the cache service is unbound. Compared with isDownloadable, it also rules out
        // STREAMING and PAUSED but allows QUEUED.
        boolean isStreamable = false;
        if (audioCacheService != null) {
        	CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fileUri);
        	isStreamable = cacheState != CacheItem.CacheState.STREAMING
                    && cacheState != CacheItem.CacheState.DOWNLOADING
                    && cacheState != CacheItem.CacheState.DOWNLOADED
                    && cacheState != CacheItem.CacheState.PLAYING
                    && cacheState != CacheItem.CacheState.PAUSED;
        }
        return isStreamable;
    }

    // Returns true if the item is queued or being downloaded
	private boolean isQueuedOrDownloading(String fileUri)
	{
        // False when the cache service is unbound; only QUEUED and DOWNLOADING count.
        boolean isQueuedOrDownloading = false;
        if (audioCacheService != null) {
        	CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fileUri);
        	isQueuedOrDownloading = cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING;
        }
        return isQueuedOrDownloading;
	}
	
	// Display the selected track
    private void showTrack(int trackNumber)
    {
        // Does nothing unless the playlist has an item at trackNumber. Only then is trackIndex
        // changed, so an invalid index keeps the current display.
        if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackNumber);
            if (selectedItem != null) {
                trackIndex = trackNumber;

                // Display track title
                String titleText = selectedItem.title;
                String description = selectedItem.description;
                String dateText = "";
                String pubDate = selectedItem.pubDate;
                // The publication date is shown relative to now, rounded to minutes. If it cannot
                // be parsed, the raw string is shown instead; an empty date hides the label.
                if (pubDate != null && pubDate.length() > 0) {
                    Date pubDateAsDate = DateUtils2.parseDate(pubDate);
                    Date now = new Date();
                    if (pubDateAsDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(pubDateAsDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = pubDate;
                    }
                }
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(titleText);
                }
                
                // Display track index
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                // The track line is 1-based: trackIndex 2 in a playlist of 10 passes 3 and 10 to
                // x_of_y.
                if (trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                	if (description != null) {
                		descriptionTextView.setText(description);
                	}
                	else {
                		descriptionTextView.setText(getString(R.string.no_description));
                	}
                }
                
                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistHRView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                // The artist heading, rule and text are shown together only for a non-empty
                // artist; a null artist counts as empty.
                String artistText = selectedItem.artist != null ? selectedItem.artist : "";
                if (artistText.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistHRView != null) {
                        artistHRView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistHRView != null) {
                        artistHRView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                
                // Display cache state for the selected item
                updateCacheStatus(selectedItem.fileUri);

                // Restore the saved position of the item
                restoreSavedProgress(selectedItem.fileUri);
                
                // Show the total time
                if (selectedItem.duration > 0) {
                    // A positive duration is formatted for the total label and multiplied by 1000
                    // for the seek bar's max; for example, 1800 gives 1800000.
                    setTotalTime(TimeFormat.formatDuration(selectedItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(selectedItem.duration * 1000);
                    }
                }
                 
                // The menu items are recomputed for the new track before the service state is
                // mirrored.
                updateGotoMenuItem();
                updateMenuItems();
                
                // Update the UI from the audio service state
                if (audioService != null) {
                    // The cache status and saved position set above may be overridden here. This
                    // block gives the service's current state the same per-state handling as
                    // AudioServiceReceiver's STATE_CHANGED branch.
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem bufferingItem = playlist.getItem(trackIndex);
                            if (bufferingItem != null && bufferingItem.hasRemoteSource()
                                    && (audioCacheService == null || !audioCacheService.isCached(bufferingItem.fileUri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                
                // The returned title is not kept.
                getActivityTitleForAnalytics();
            }
        }
    }

    // Receives events from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Only the LOADED broadcast for this screen's cache file refreshes the menu.
            if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
                if (filename != null && filename.equals("Podcast4586_cache.dat")) {
                    // Update menu items
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    // Update menu items
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app253349.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already-cached download of the displayed file hides the bar and
                // refreshes the menu. With AUTOPLAY set, the item is marked PLAYING and a PLAY
                // intent for trackIndex is sent without SEEK_TO. Without AUTOPLAY, the item is
                // marked DOWNLOADED in the same way.
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    // Hide download progress bar
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    // Update menu if necessary
                    updateMenuItems();

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Start playback
                        Intent playIntent = new Intent("com.mivorio.dev137436.app253349.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING);
                        if (fileUri != null && audioCacheService != null && playlist != null) {
                            // -1 stands for an unbound service. In that case only the status is
                            // written, and the saved position stays unchanged.
                            int position = audioService != null ? audioService.getPosition() : -1;
                            if (position != -1) {
                                audioCacheService.setItemPriorityStatus(fileUri, position,
                                        CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 2);
                        startAndBindAudioService(playIntent);
                    } else {
                        // Notify the user
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (fileUri != null && audioCacheService != null && playlist != null) {
                            int position = audioService != null ? audioService.getPosition() : -1;
                            if (position != -1) {
                                audioCacheService.setItemPriorityStatus(fileUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
                // Shows the deleted message and a toast. 4500 ms later the message is replaced by
                // PLAYING, PAUSED or the item's cache state, and the menu is refreshed.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Use handler to reset UI after 4.5 seconds
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItemStatus(
                                                getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // Tell the user the file was deleted
                    Toast toast = Toast.makeText(Podcast4586_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
                // A cancel from the cache is shown only for the displayed file.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
                // Same error display as FileDownloaderReceiver, without touching the progress bar.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    // Show the cache state on the status line
                    String status = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must name a CacheState constant; valueOf throws for any
                        // other text.
                        setStatusText(CacheItem.CacheState.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
