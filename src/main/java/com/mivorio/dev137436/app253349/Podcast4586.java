/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, track details and
 * ringtone assignment for its tracks. The playlist is either built at once from resource arrays
 * or, when expandable, requested from Podcast4586_PlaylistManager. The manager's broadcasts hand a
 * playlist back through its static cache, and PlaylistManagerReceiver adopts it, syncs it with the
 * audio service and refreshes the adapter. onStart binds AudioService and AudioCacheService and
 * registers four receivers, and onStop reverses each of those steps. UpdateCacheStatusTask
 * reconciles each track's cache state with what the audio service is playing, and two managed
 * dialogs chain a background fetch into a track info view.
 */
package com.mivorio.dev137436.app253349;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the adapter's track click and context menu listener and as the click listener for the
 * playback control views. All of these act on the shared playlist, audioService and
 * audioCacheService fields, which services and broadcasts can replace at any time on the main
 * thread.
 */
public class Podcast4586 extends MivorioActivity
	implements View.OnClickListener,
			PodcastAdapter.TrackClickListener,
			PodcastAdapter.TrackMenuListener,
			PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.AdapterSelectionListener {

	/**
	 * Managed dialog ids. Showing DIALOG_PROGRESS_TRACK_INFO makes onPrepareDialog start the info
	 * fetch, and the fetch's callback removes it and shows DIALOG_TRACK_INFO in its place.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone, notification or alarm action.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	//Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * Context menu groups. Every entry's item id is the track position, so onContextItemSelected
	 * switches on the group and uses the item id as the playlist index. The ringtone, notification
	 * and alarm groups forward the literal codes 1, 2 and 3, which also serve as permission
	 * request codes.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
    
	/**
	 * The list and its layout manager; savePreferences reads the first fully visible position from
	 * layoutManager, and refreshAdapter scrolls back to it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    //Active playlist
    private Playlist playlist;
    /**
     * -1 means not yet looked up; onCreate fills it from ColorHelper, and the share actions use it
     * for a fallback name when no track text exists.
     */
    int colorIndex = -1;
    
    //Services
	private static boolean downloadActionsEnabled = true;
    private CacheSession adapterCacheSource;
	/**
	 * bindService is asynchronous, so audioServiceBinding marks a request in flight and
	 * audioServiceBound is set by onServiceConnected. startAudioService checks both so it does not
	 * issue a second bind, and onStop clears both after unbindService.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service: binding is set in onStart, bound in the connection
	 * callback, and both are cleared in onStop.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recently started status task; onStop cancels only this one, because each
     * startUpdateCacheTask call replaces the reference.
     */
    private UpdateCacheStatusTask updateCacheTask;

    //Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; onSaveInstanceState reads it from the dialog's scroll
     * view, and onPrepareDialog scrolls back to it once the description is set.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog, filled by fillTrackInfo, carried across recreation through the
     * bundle and rendered by onPrepareDialog, where a null or empty text hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown,
     * cleared by showTrackInfo or when the fetch is cancelled, and saved in the bundle so a
     * recreated activity still knows about it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch, kept so cancelling the progress dialog or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the bad stream uri passed to the last track info callback. A live stream whose uri
     * equals it is not fetched again.
     */
    volatile String lastBadStreamUri;
    /**
     * True from when the info dialog is shown until it is dismissed with OK or cancelled; saved in
     * the bundle so onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;
    
    //Permissions requests
    private int pendingPermissionRequest = -1;
    /**
     * Permission code (1 ringtone, 2 notification, 3 alarm) and track position waiting on a grant;
     * -1 means nothing is pending. Both survive the round trip through the permission dialog or
     * the settings screen and are cleared once the request is answered.
     */
    private int pendingTrackIndex = -1;

    //Control views
	private PlayMode playMode = PlayMode.STREAM;
    private SeekBar seekBar;
    /**
     * currentTimeView and trackTitleView are found lazily by setCurrentTimeText and setStatusText;
     * onStop and playTrack set trackTitleView to null so the next status update looks it up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last status message; saved in the bundle and shown again by onCreate.
     */
    private String statusText;

    //Status messages
    private Toast toast = null;
    
	//Selection to be performed after services connect
    private int pendingRequestCode = -536870913;
    private int pendingRequestFlags = -536870913;

    //Context menu
    private boolean ringtoneAllowed = false;
    /**
     * Gates for the ringtone, notification, alarm and share actions in the context menu handlers;
     * shareMenuVisible decides whether the toolbar share item stays in the options menu.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * Refresh item while the options menu exists; null before the menu is created or when refresh
     * was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshSpinner runs before refreshMenuItem exists, so onCreateOptionsMenu can
     * show the spinner later; also saved in the bundle.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshActionNeeded;

    /**
     * Flipped by the blink runnable on every run to alternate the time view between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    private int toolbarColor;

    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    /**
     * True when the playlist comes from Podcast4586_PlaylistManager through load, expand and save
     * requests instead of being built from resource arrays in onCreate. It is decided in onCreate
     * or restored from the bundle, and onStop and onRestart consult it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or adapter refresh starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean restartPlaylistPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

	/**
	 * Reconciles the activity's playlist with the service's on connect. A service with no or an
	 * empty playlist gets this one; a service already holding the same list keeps its own instance
	 * and the activity adopts it; a service holding a different list is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder only holds a reference to the service, and get() can yield null, which is
			// why the playlist step below tests audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
				} else if (playlist.isSameList(servicePlaylist)) {
                    // Adopting the service's object makes both sides share one current index and
                    // playback state instead of two diverging copies.
                    playlist = servicePlaylist;
					audioService.playerType = 2;
                    audioService.setUseCache(true);
					//Update UI from playlist
					PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				//Start update task to make sure downloaded and current items
                //are marked as such.
				startUpdateCacheTask();
				// A restart requested before the service connected is carried out now by starting
				// track 0, after the cache status update has been started.
				if (restartPlaylistPending) {
					playTrack(0);
					restartPlaylistPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu recomputes whether goto_current_track is
			// visible now that audioService is set.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			audioServiceBound = false;
		}
	};

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio service, but the result is used below without a
            // null check.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache to load this screen's file; AudioCacheServiceReceiver reacts to the
            // LOADED broadcast carrying the same file name by starting another status update.
            audioCacheService.requestItem("Podcast4586_cache.dat");
			// Tell the audio service about the cache
			if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
            // Lets the rows show download state now that the cache is reachable.
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSession(audioCacheService);
            }
	        startUpdateCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Detaches the adapter from the lost cache so rows stop querying it.
            cacheServiceBound = false;
            adapterCacheSource = null;
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSession(null);
            }
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Each run flips the current-time view between visible and invisible, so repeated runs by
	 * BlinkTimer make it blink; titleVisible holds the phase for the next run.
	 */
	private BlinkTimer progressHideRunnableHolder = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

    private final Handler handler = new Handler();

    /**
     * Copies the service position to the seek bar and the time text. A position of -1 means none
     * is known, so the bar gets -1 and the text reads 0:00. The runnable reposts itself one second
     * later only while the service is playing, so updates stop by themselves once playback stops
     * or pauses and must be posted again by a caller.
     */
    private Runnable positionUpdater = new Runnable() {
	    @Override
        public void run() {
		    if (audioService != null) {
			    if (seekBar != null) {
				    int currentPosition = audioService.getPosition();
				    if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.formatTime(currentPosition));
				    } else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
				    }
				    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
				    }
			    }
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast4586_activity_title); }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores saved state and then chooses how to obtain the playlist;
		// service binding waits for onStart.
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast4586_activity_title);

		// Get the recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// As a performance optimization, turn off the feature that recycler
		// view can change size.
		recyclerView.setHasFixedSize(true);

		// Create the layout manager we use.
		layoutManager = new LinearLayoutManager(this);

		// Tell the display list about it.
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once per instance.
		if (colorIndex == -1) {
			colorIndex = ColorHelper.getIndex(this);
		}

        boolean needGetTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog both count as needing track info, which
            // makes an expandable playlist load with a maximum age of 0 below.
            needGetTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored message at once so it survives rotation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needGetTrackInfo = false;
        }
        restartPlaylistPending = false;

		// Don't start another load while the playlist manager is loading or expanding.
        if (Podcast4586_PlaylistManager.isLoadingOrExpanding(this)) {
	        // With a saved bundle the restored flags are kept; otherwise they are computed here.
	        // In this branch no load is started because the manager is already loading or
	        // expanding.
	        if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4586_track_types, R.array.Podcast4586_track_files);
		        refreshActionNeeded = playlistExpandable;
	        }
	        // The spinner is shown only for an expand, not for a plain load.
	        if (Podcast4586_PlaylistManager.isExpanding(this)) {
		        showRefreshSpinner();
	        }
        } else {
            // Initialize the playlist
	        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4586_track_types, R.array.Podcast4586_track_files);
	        if (playlistExpandable) {
		        refreshActionNeeded = true;
		        // Maximum age is 0 ms when track info is open or pending, otherwise 24 * 60 * 60 *
		        // 1000 = 86,400,000 ms, one day.
		        loadPlaylist(showingTrackInfo || needGetTrackInfo ? 0L : 24 * 60 * 60 * 1000L);
	        } else {
		        // Non-expandable playlists are built synchronously from the four resource arrays.
		        // In a new instance playlist and audioService are both still null here, so
		        // getShuffleMode yields SEQUENTIAL.
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        builder.path = "Podcast4586/podcast_playlist_253349_137436_4586";
	            builder = builder.loadFromResources(this,
				        R.array.Podcast4586_track_files,
				        R.array.Podcast4586_track_titles,
				        R.array.Podcast4586_track_descriptions,
				        R.array.Podcast4586_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
	            builder.playlistMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = "com.mivorio.dev137436.app253349.Podcast4586_Episode";
		        playlist = builder.build();
				// Creates the adapter now, since no manager broadcast will deliver this playlist.
				refreshAdapter();
	        }
        }

        // Let us change the volume when we press the volume buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Records the display rotation at creation time.
			lastRotation = display.getRotation();
		}        
	}

	int lastRotation = -1;

    /**
     * Asks the manager service to load the saved JSON playlist, passing the file name and a
     * maximum age in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that onStart's filter listens for.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadPlaylist = new Intent("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.action.LOAD", null, this, Podcast4586_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", "Podcast4586_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadPlaylist);
    }

	@Override
    protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    protected boolean isToolbarEnabled() { return true; }

	@Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title colour of -1 leaves the previous toolbarColor in place.
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();
	    // Persists the list position and playlist state on every pause, so refreshAdapter can
	    // restore the position even if the process ends afterwards.
	    savePreferences();
	    retainingInstance = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Rereads the default play mode, then binds and registers. Each step is guarded by its flag or
	 * a null receiver field, so a repeated onStart does not bind or register twice, and onStop
	 * reverses every step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Start the audio playback service, if it isn't already going.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		//Start the cache service, if it isn't already going
		if(!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			bindService((new Intent("com.mivorio.dev137436.app253349.AudioCache.action.START", null, this, AudioCacheService.class)), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Register state change receivers

		if (audioCacheServiceReceiver == null) {
			// Cache broadcasts for download results, status changes, deletions, cache file loads,
			// cancellations and errors, all handled by AudioCacheServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null) {
				registerReceiver(this.audioCacheServiceReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			// Playback broadcasts; AudioServiceReceiver acts on them only while the service holds
			// this playlist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253349.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253349.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253349.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253349.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				AudioCacheService.registerAppReceiver(this, this.audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Results from the ringtone service.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app253349.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Playlist manager results for load, save, expand and errors, handled by
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

	}
	
	@Override
	protected void onStop() {
		// Saves the playlist, then releases what onStart set up, so no service callbacks or
		// broadcasts reach a stopped screen.
		super.onStop();
        // Save the playlist to file, unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Podcast4586_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so two writes of the same file are
            // not started together.
            savePlaylist();
        }
		// Cancel the update task
		if (updateCacheTask != null) {
			// A cancelled task skips its onPostExecute redraw.
			updateCacheTask.cancel(true);
			updateCacheTask = null;
		}
		// Disconnect from the AudioService
		if (audioServiceBound || audioServiceBinding) {
			// Unbinding also covers a bind still in flight, which is why the binding flag is
			// checked as well.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		// Disconnect from the cache
		PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter drops the cache before the cache service is unbound.
			adapter.setCacheSession(null);
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		// Stop listening for state changes
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		//Clear view references
		trackTitleView = null;
		// Views are dropped so stale references are not used after stop; hideRefreshSpinner also
		// clears any pending spinner request.
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate under the same name, including the
		// LastBad7Html key that holds lastBadStreamUri.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live scroll view only while the dialog is showing;
		// otherwise the key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onRestart() {
		// After a restart an expandable playlist is refreshed: an EXPANDED status triggers another
		// expand and a SAVED status a load, while any other status leaves the current playlist as
		// it is.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Podcast4586_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
				// One day, the same maximum age onCreate uses when no track info is pending.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any unfinished fetch and drops the pending item and the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
    }

	@Override
	@SuppressWarnings("deprecation")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share becomes an always-visible toolbar icon only when shareMenuVisible. Refresh stays
		// only when refreshActionNeeded, and a spinner requested before the menu existed is shown
		// now that refreshMenuItem is known.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left unhandled fall through to the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			}

			// Builds the text in layers: listening_to with the service's now-playing title, unless
			// it is empty or equals the no_track string, then a space and the current track's uri.
			// Without a service track, buildNowPlayingText describes the playlist's current item,
			// and an empty result falls back to the colour name.
			case R.id.share: {
				String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
	               String title = audioService.getNowPlayingText();
	               if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
		              text = getString(R.string.listening_to, title);
	               }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (text.length() > 0) text += " ";
                        text += currentTrack.fileUri;
                    }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
               }
				if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorHelper.getName(this, colorIndex));
                }
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			
			case R.id.stop: {
				if (audioService != null) {
					// The service supplies its own action strings, and commands go through
					// startService intents rather than direct calls.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				savePreferences();
				// A manual refresh rebuilds the playlist from the resource arrays through the
				// manager, which also shows the spinner.
				expandPlaylist();
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_on: {
				Playlist.PlaylistMode playbackOrder = Playlist.PlaylistMode.SHUFFLE;
				break;
			}
			
			case R.id.shuffle_mode_off: {
				Playlist.PlaylistMode playbackOrder = Playlist.PlaylistMode.SEQUENTIAL;
				break;
			}
			
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					// A null message means no toast for changes made from the options menu.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				// Opens the episode screen only when the service plays this same list and it has a
				// current track. The playlist is handed over through the manager's static cache
				// because the intent carries only the index.
				if (playlist != null && audioService != null) {
					boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentIndex != -1) {
	                   Intent intent = new Intent(this, Podcast4586_Episode.class);
	                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    intent.putExtra("TRACK_INDEX", currentIndex);
	                    Podcast4586_PlaylistManager.setCachedPlaylist(playlist);
	                    startActivity(intent);
                    } else {
                       Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the local playlist, persists its name under REPEAT_MODE
	 * with a synchronous commit, and shows the message in a reused toast when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences mPrefs = getSharedPreferences("com.mivorio.dev137436.app253349.SoundBoardActivity", MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor ed = mPrefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One toast is created lazily and reused, so quick repeated toggles replace its
				// text instead of queueing separate toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same condition as the goto_current_track handler, so the item is visible only
		// when choosing it would open a track.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist == null || audioService == null) {
				item.setVisible(false);
			} else {
				boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				item.setVisible(isSamePlaylist && currentIndex != -1);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Stores the first fully visible list position, with -1 (no row fully visible) mapped to 0,
     * plus the playlist's playback state name and current index, in this activity's private
     * preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
            if (mPrefs != null) {
                SharedPreferences.Editor ed = mPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
	    }
	}

	/**
	 * The intent carries only the file name; the playlist itself travels through the manager's
	 * static cache, which is set just before the service is started.
	 */
	private void savePlaylist() {
		Intent savePlaylist = new Intent("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.action.SAVE", null, this, Podcast4586_PlaylistManager.class);
		savePlaylist.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", "Podcast4586_playlist.json");
		Podcast4586_PlaylistManager.setCachedPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * Places an empty template playlist with this screen's path and modes in the manager's cache,
	 * then asks the manager to fill it from the four resource arrays and save the result.
	 * PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, hides the spinner
	 * shown here.
	 */
	private void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast4586_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast4586/podcast_playlist_253349_137436_4586";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev137436.app253349.Podcast4586_Episode";
        Podcast4586_PlaylistManager.setCachedPlaylist(builder.build());
        expandPlaylist.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast4586_track_files);
        expandPlaylist.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast4586_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast4586_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast4586_track_types);
        expandPlaylist.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", "Podcast4586_playlist.json");
        expandPlaylist.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        // Show the refresh button with a spinner in it while we are fetching
		showRefreshSpinner();
    }

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist and cache,
	 * then scrolls to the position saved by savePreferences, or 0 when none was saved.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService));
			} else {
				PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheSession(audioCacheService);
					}
				}
			}
			SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
			if (mPrefs != null) {
				int listIndex = mPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Handles a pending restart. Because && binds tighter than ||, track 0 plays when the
			// service is stopped, or when it is paused on a different list; a service paused on
			// this list or playing keeps its track. The flag is cleared either way.
			if (restartPlaylistPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				restartPlaylistPending = false;
			}
		}
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode shuffleMode;
		if (playlist != null) {
			shuffleMode = playlist.playlistMode;
		} else if (audioService != null) {
			shuffleMode = audioService.getPlaylistMode();
		} else {
			shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Returns "podcast_event", since "Podcast".toLowerCase() is "podcast".
	 */
	private static String buildAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Each call starts a new task and replaces the reference, so an earlier task keeps running
	 * until it finishes on its own.
	 */
	private void startUpdateCacheTask() {
		updateCacheTask = new UpdateCacheStatusTask();
		if (updateCacheTask != null) {
			updateCacheTask.execute(new Void[0]);
		}
	}

	/**
	 * The checks short-circuit, so getFilePath is only called with a bound cache and a non-empty
	 * key.
	 */
	private boolean cachedFileExists(String key) {
		return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
	}

	/**
	 * Returns true when uri is non-null and differs from lastBadStreamUri.
	 */
	private boolean isNewBadStreamUri(String uri) {
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	/**
	 * The view is looked up once and cached; setting the field to null elsewhere forces a fresh
	 * lookup on the next call.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Builds the dialog texts. With real listener info the stream title follows the item title
	 * after a blank line, e.g. "Show" and "Song" give "Show", two line separators, then "Song".
	 * The listener block lists online or offline (a non-zero status means online), current and
	 * unique listeners, peak, maximum and bitrate. Artist, album and year are always blanked here,
	 * so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, ListenerInfo info) {
		// The check against ListenerInfo.empty() uses !=, a reference comparison, not equals.
		if (info != null && info != ListenerInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a fetch callback, so the dialog work is posted to the main thread
	 * handler. The task and pending item are cleared at once, so a later cancel of the progress
	 * dialog does nothing. The posted step removes the progress dialog, fills the texts, resets
	 * the scroll to the top and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ListenerInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadStreamUri(item.fileUri);
				}
			});
		}
	}
	
	/**
	 * Forgets the fetch without cancelling it.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Missing texts become empty. The dialog's views are filled from the fields when it is shown.
	 */
	void updateTrackInfoText() {
		if (trackInfoTitle == null) trackInfoTitle = "";
		if (trackInfoArtist == null) trackInfoArtist = "";
		if (trackInfoAlbum == null) trackInfoAlbum = "";
		if (trackInfoYear == null) trackInfoYear = "";
		if (trackInfoShoutcast == null) trackInfoShoutcast = "";
		if (trackInfoDescription == null) trackInfoDescription = "";
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five sections has a heading, a divider and a text view; all three are shown
		// when the text is non-empty and set to GONE otherwise. The title has no section and falls
		// back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// at once could be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS_TRACK_INFO) {
			// Preparing the progress dialog is what starts the fetch, each time it is shown; a
			// null item only posts removal of the dialog.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched only when its uri differs from lastBadStreamUri.
					// Otherwise the dialog opens at once with empty listener info.
					if (isNewBadStreamUri(item.fileUri)) {
						pendingTrackInfoItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoListener() {
							@Override
							public void onInfoReady(AudioItem infoItem, String badStreamUri, ListenerInfo info) {
								// Keeps the bad-stream uri the task reported, which decides
								// whether the next request for the same live stream is fetched
								// again.
								lastBadStreamUri = badStreamUri;
								showTrackInfo(item, info);
							}

							@Override
							public void onFailure(AudioItem infoItem, String errorMessage) {
								showTrackInfo(item, ListenerInfo.empty());
							}
						});
						// Stored so cancelling the progress dialog cancels this task.
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.fileUri});
					} else {
						showTrackInfo(item, ListenerInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener callback =
						new TrackInfoListener() {
							@Override
							public void onInfoReady(AudioItem infoItem, String badStreamUri, ListenerInfo info) {
								lastBadStreamUri = badStreamUri;
								showTrackInfo(item, info);
							}

							@Override
							public void onFailure(AudioItem infoItem, String errorMessage) {
								showTrackInfo(item, ListenerInfo.empty());
							}
						};
					// Assets are read through a file descriptor opened here; any other item is
					// fetched by its uri.
					if (item.isAsset()) {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
						trackInfoTask = localTask;
						try {
							String assetPath = item.fileUri;
							String folder = playlist.assetFolder;
							// The playlist's asset folder prefixes the path, e.g. folder "audio"
							// and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder
							// leaves the uri unchanged.
							if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							localTask.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ListenerInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.fileUri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_TRACK_INFO) {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); 
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		} else if (id == DIALOG_PROGRESS_TRACK_INFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Acts only while a task is running; after cancelling it removes the dialog so the
			// next showDialog builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Builds the entries for one row. With the cache bound, a remote, non-local, uncached track
	 * gets download, cancel, stream and playback entries from its cache state and the live
	 * service; any other track gets playback entries from the playlist's stored state, plus delete
	 * when cached. Without the cache only the header and share can appear.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isDownloadableTrack = (item != null && item.hasRemoteSource() && !item.isLocalFile()
						&& !audioCacheService.isCached(item.fileUri));
				if (isDownloadableTrack) {
					if (downloadActionsEnabled) {
						String key = item.fileUri;
		                boolean downloadAvailable = false;
		                if (audioCacheService != null) {
			                CacheItem.CacheState state = audioCacheService.getItemStatus(key);
			                // Download is offered only when the track is not queued, downloading,
			                // downloaded or playing; any other state, including null, counts as
			                // available.
			                if (state == CacheItem.CacheState.QUEUED ||
					                state == CacheItem.CacheState.DOWNLOADING ||
					                state == CacheItem.CacheState.DOWNLOADED ||
					                state == CacheItem.CacheState.PLAYING) downloadAvailable = false;
			                else downloadAvailable = true;
		                }

	                    if (downloadAvailable) {
							// Download-and-play is left out while the track streams, though plain
							// download is still offered.
							if (audioCacheService.getItemStatus(item.fileUri) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
	                        }
							menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
	                    }
					}
	                if (audioCacheService != null && audioCacheService.getItemStatus(item.fileUri) == CacheItem.CacheState.DOWNLOADING) {
	                    menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
	                }

		            String key = item.fileUri;
		            boolean interactAvailable = false;
		            if (audioCacheService != null) {
			            // Stream appears unless the track is streaming, downloading, downloaded or
			            // playing, so a QUEUED track offers stream but not download.
			            CacheItem.CacheState state = audioCacheService.getItemStatus(key);
			            if (state == CacheItem.CacheState.STREAMING ||
					            state == CacheItem.CacheState.DOWNLOADING ||
					            state == CacheItem.CacheState.DOWNLOADED ||
					            state == CacheItem.CacheState.PLAYING) interactAvailable = false;
			            else interactAvailable = true;
		            }

                    if (interactAvailable) {
						menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

	                // Pause needs the live service playing this track of this list; stop below
	                // also covers a paused track.
	                boolean isCurrentPlaylist = (audioService != null) && playlist.isSameList(audioService.getPlaylist());
		            boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
	                if (isCurrentTrack && audioService.isPlaying()) {
		                menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
	                }
		            // When this track is not the live one, a positive getItemPriority value, which
		            // playTrack sends as the resume position, still offers rewind so that saved
		            // position can be reset.
		            if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
			            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
			            if (audioService != null && audioService.getPosition() > 0) {
				            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
			            }
		            } else if (audioCacheService.getItemPriority(item.fileUri) > 0) {
			            //Assume stopped
			            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
		            }
	            } else {
		            boolean isCurrentPlaylist = (audioService != null) && playlist.isSameList(audioService.getPlaylist());
		            boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
		            // Uses the playlist's stored playback state rather than asking the service.
		            AudioService.PlaybackState playState = playlist.playbackState;
	                // Play is offered unless this is the current track and already playing.
	                if (!isCurrentTrack || playState != AudioService.PlaybackState.Playing) {
		                menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
	                }
		            if (isCurrentTrack) {
			            if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing) {
				            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
			            }
			            if (playState != AudioService.PlaybackState.Stopped) {
				            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
			            }
			            if (audioService != null && audioService.getPosition() > 0) {
				            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
			            }
		            } else if (audioCacheService.getItemPriority(item.fileUri) > 0) {
			            //Assume stopped
			            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
		            }
	                if (item != null && audioCacheService.isCached(item.fileUri)) {
	                    menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
	                }
	            }
			}
			if (shareAllowed) menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The group selects the action and the item id is the track position.
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		// Entries with item id -1 are not track entries and go to the superclass.
		if (itemId != -1) {
			switch (groupId) {
				case MENU_RINGTONE:
					// Setting a sound first needs write-settings access, then storage permission;
					// both paths end in setAsRingtone with code 1.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
                            requestFilePermissionForAction(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
					break;
				
				case MENU_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
                            requestFilePermissionForAction(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
					break;
				
				case MENU_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
                            requestFilePermissionForAction(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
					break;
				
				case MENU_SHARE: {
					Intent shareIntent = null;
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String text = buildNowPlayingText(selectedItem);
								if (text.length() == 0) {
				                	   text = getString(R.string.listening_to, ColorHelper.getName(this, colorIndex));
				                   }
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) startActivity(shareIntent);
                    }
					break;
				}
					
				case MENU_TRACK_INFO: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							// Show track info
							pendingTrackInfoItem = selectedItem;
							// The fetch itself starts in onPrepareDialog for the progress dialog,
							// which reads pendingTrackInfoItem.
							showDialog(DIALOG_PROGRESS_TRACK_INFO);
						}
					}
					break;
				}
				
				case MENU_PLAY:
					playTrack(itemId);
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
					
				case MENU_PAUSE:
					// Pause acts only on the track the service is on, and only in this same list.
					if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
	                    audioService.setUseCache(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
					
				case MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	                    audioService.playerType = 2;
	                    audioService.setUseCache(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
					
				// For the live track it seeks to 0 and resets the saved position; for any other
				// track with the cache bound it only resets the saved position. The list redraws
				// when either happened.
				case MENU_REWIND: {
					boolean selectionChanged = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
		                    audioService.setUseCache(true);
							audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemPriority(playlist.getItemUri(itemId), 0);
							selectionChanged = true;
                        } else if (audioCacheService != null) {
                           // Reset the saved position of a track that isn't playing
                           audioCacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                           selectionChanged = true;
						}
						if (selectionChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
					
				// Without a bound cache the same request goes out as a DOWNLOAD intent.
				// AudioCacheServiceReceiver starts playback when a DOWNLOADED or ALREADY_IN_CACHE
				// broadcast for a track of this playlist carries AUTOPLAY true.
				case MENU_DOWNLOAD_AND_PLAY: {
	               if (playlist != null) {
		              AudioItem selectedItem = playlist.getItem(itemId);
		              if (selectedItem != null && selectedItem.hasRemoteSource() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
				              audioCacheService.startDownload(selectedItem.fileUri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", selectedItem.fileUri);
                                intent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", true);
                                startService(intent);
                            }
	                        buildAnalyticsEventName();
	                        getActivityTitleForAnalytics();
		              }
	               }
					break;
				}
					
				// Same as download-and-play, but with false as the last startDownload argument and
				// AUTOPLAY false.
				case MENU_DOWNLOAD: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.hasRemoteSource() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
			                    audioCacheService.startDownload(selectedItem.fileUri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", selectedItem.fileUri);
                                intent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", false);
                                startService(intent);
                            }
						}
                    }
					break;
				}
					
				case MENU_CANCEL_DOWNLOAD: {
					// Cancelling needs the bound cache; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.fileUri);
						}
					}
                    break;
				}
					
				case MENU_STREAM:
					playTrack(itemId);
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
					
				// A DELETED broadcast for a track of this playlist shows a toast in
				// AudioCacheServiceReceiver.
				case MENU_DELETE: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.fileUri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app253349.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", selectedItem.fileUri);
                                startService(intent);
							}
                        }
                    }
					break;
				}

                default:
                    return super.onContextItemSelected(item);
            }
            // Any matched group counts as handled, even when its guard skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
	    
	    return handled;
    }

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
		        }
	        } else if (id == R.id.pause) {
	            if (audioService != null) {
		            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
	        } else if (id == R.id.stop) {
	            if (audioService != null) {
		            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds this list; otherwise they
                // only move the local playlist's index and redraw the rows.
                if (isServiceShowingThisPlaylist()) {
				    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceShowingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            } else if (id == R.id.indicator_shuffle) {
                // The new shuffle mode and message are computed but not applied
		        String message;
	            Playlist.PlaylistMode playbackOrder;
		        if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
		            playbackOrder = Playlist.PlaylistMode.SHUFFLE;
	                message = getString(R.string.audio_shuffle_is_on);
	            } else {
	                playbackOrder = Playlist.PlaylistMode.SEQUENTIAL;
	                message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
                }
			}
		}
	}

	/**
	 * Builds a share line for one item. With a title, any artist, album and formatted publication
	 * date follow in parentheses, then a space and the uri, e.g. title "Ep 5", artist "Host",
	 * album "Show" and no date give "Ep 5 (Host, Show) " plus the uri. Without a title only the
	 * uri is used, or nothing. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
	    String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

				if (hasArtist || hasAlbum || hasDate) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
                        }
						if (hasDate) {
							text += ", " + DateUtils.formatDateTime(this, DateUtils2.parseDate(date)
											.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
                        text += album;
						if (hasDate) {
							text += ", " + DateUtils.formatDateTime(this, DateUtils2.parseDate(date)
											.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
					} else if (hasDate) {
						text += DateUtils.formatDateTime(this, DateUtils2.parseDate(date).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					text += ")";
				}
                if (text.length() > 0) text += " ";
                text += item.fileUri;
            } else {
                String url = item.fileUri;
                if (url != null && url.length() > 0) {
                    text = item.fileUri;
                } else {
                    text = "";
                }
            }
        }
	    return getString(R.string.listening_to, text);
    }

	@Override
	public void onTrackClicked(final int selection) {
		// Negative positions are ignored. The episode screen gets the index in the intent and the
		// playlist through the manager's static cache, and starts only after AdHelper's
		// interstitial step.
		if (selection >= 0) {
			Intent intent = new Intent(this, Podcast4586_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", selection);
			Podcast4586_PlaylistManager.setCachedPlaylist(playlist);
			AdHelper.runAfterInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	// Privacy and permissions-related functions
    private void requestFilePermissionForAction(int permissionRequest, int trackIndex) {
        // Records the action so a permission result or a return from settings can resume it. With
        // storage permission already granted the action runs now and the record is cleared;
        // otherwise a rationale dialog or a direct request follows, using the action code itself
        // as the request code.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
					                    // Reads the field because the listener runs later; it was
					                    // set to permissionRequest just before the dialog opened.
					                    ActivityCompat.requestPermissions(Podcast4586.this,
							                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							                    pendingPermissionRequest);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
			    // No explanation, request write permission
			    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
	    } else {
            switch (permissionRequest) {
                // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
			}
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the action codes, and the stored track index picks the item.
		// Pending state is cleared for every code, whether granted or denied.
		switch (requestCode) {
            case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The settings screen's result code is ignored and access is checked again with
        // canWriteSettings. When granted with an action pending, the storage permission step runs
        // next.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestFilePermissionForAction(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

	/**
	 * Stores the action, then explains and opens the system write-settings screen for this
	 * package; the answer arrives in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantIntent.setData(Uri.parse("package:com.mivorio.dev137436.app253349"));
                                startActivityForResult(grantIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
				                pendingPermissionRequest = -1;
				                pendingTrackIndex = -1;
				                return;
                        }
                    }
                },
		        new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel (DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
		        }
        );
	}

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
		        .setNegativeButton(android.R.string.cancel, listener)
		        .setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no per-app write-settings grant, so access counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// Handle services
	private void startAudioService() {
		// BIND_AUTO_CREATE creates the service if needed; the PLAYER_TYPE extra 2 matches the
		// value this screen sets on playerType everywhere.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev137436.app253349.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private boolean isServiceShowingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Sets the local current index, then plays only when the adapter's playlist has an item at
	 * that index and the service is bound. The cache's item priority for the uri is sent as
	 * SEEK_TO when it is 0 or more; rewind resets that same value to 0.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int savedPosition = audioCacheService.getItemPriority(item.fileUri);
				if (savedPosition >= 0) {
					intent.putExtra("com.mivorio.dev137436.app253349.extra.SEEK_TO", savedPosition);
				}
			}
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind, so
			// audioService is set once it connects.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The spinner is the refresh item's action view; without the item the request is kept in
	 * refreshSpinnerPending for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
    }

    private void hideRefreshSpinner() {
	    if (refreshMenuItem != null) {
		    MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
	    refreshSpinnerPending = false;
    }

	private void setAsRingtone(int position, int type) {
		// Requires mounted external storage, a playlist, a valid index and a non-live item, and
		// shows a specific toast for each failure. The item and the asset folder go to
		// SetRingtoneService with the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A device counts as having telephony unless its phone type is
						// PHONE_TYPE_NONE, so a missing TelephonyManager counts as having it. Only
						// the ringtone type needs telephony.
						boolean hasTelephony = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.mivorio.dev137436.app253349.SetRingtoneService.AUDIO_ITEM", item);
							setIntent.putExtra("com.mivorio.dev137436.app253349.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							setIntent.putExtra("com.mivorio.dev137436.app253349.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types setAsRingtone is called with; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// Adopts the new playlist into the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// In both callers playlist already points at newPlaylist, so contentEquals compares the
		// service's list with the new one. If the contents differ and it is not the same list, the
		// service is left untouched. Otherwise the service's current track is carried over and its
		// playback state copied; a service with no playlist simply takes newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist and make that current.
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still holds the service's current item,
					// e.g. index 3 holding that item stays 3. Otherwise the item is searched in
					// the new list, first as an item and then by uri, and -1 means not found.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// Fall back to matching by uri
								index = newPlaylist.indexOfUri(item.fileUri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index, including -1, leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app253349.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app253349.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Adopts playlists the manager finished loading or expanding and reacts to its failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares with the old list. It is
				// false when no service is bound, and true when the service has no playlist or
				// holds the same list; e.g. a bound service with a null playlist gives !(false ||
				// false), which is true.
				boolean isSamePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist cachedPlaylist = Podcast4586_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    // The manager's cached playlist replaces the local one; repeat is reset to OFF
                    // and shuffle keeps the value read from the old playlist.
                    playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
	                // Update saved playlist
	                savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from resources through
                // an expand.
                expandPlaylist();
			} else if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist cachedPlaylist = Podcast4586_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
                    if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops whether or not a playlist was cached.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf needs the extra to be the exact name of a PlaylistStatus constant;
					// only ERROR_EXPANDING changes the screen, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
                    }
                }
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache state change redraws all rows.
            if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(uri);
					}
					// Playback starts only for a uri in this playlist with AUTOPLAY true. A bound
					// service gets this playlist first, then the PLAY intent carries the index and
					// startAudioService binds if needed.
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
                            audioService.setUseCache(true);
						}
						Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app253349.audio.action.PLAY", null, Podcast4586.this, AudioService.class);
						audioServiceIntent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX", index);
						audioServiceIntent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 2);
						startService(audioServiceIntent);
						startAudioService();
					}
				}
            } else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            // Same autoplay handling as DOWNLOADED, for a file that was already cached.
	            String uri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
	            if (uri != null && uri.length() > 0) {
		            int index = -1;
		            if (playlist != null)
			            index = playlist.indexOfUri(uri);
		            if (index != -1 && intent.getBooleanExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", false)) {
			            if (audioService != null) {
				            audioService.setPlaylist(playlist);
				            audioService.playerType = 2;
	                        audioService.setUseCache(true);
			            }
			            Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app253349.audio.action.PLAY", null, Podcast4586.this, AudioService.class);
			            audioServiceIntent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX", index);
				        audioServiceIntent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 2);
			            startService(audioServiceIntent);
			            startAudioService();
		            }
	            }
            } else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast4586.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
                // Only this screen's cache file triggers an update; the immediate redraw uses the
                // states known before the task finishes.
                if (filename != null && filename.equals("Podcast4586_cache.dat")) {
                    //Kick off an update
	                startUpdateCacheTask();
                    //And do an initial repaint with stale data
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev137436.app253349.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast4586.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles cache states with the files on disk and with the audio service in the background,
     * returning whether anything changed; onPostExecute redraws the list only in that case.
     */
    final class UpdateCacheStatusTask extends AsyncTask {
        public UpdateCacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
	        // Read once, since the main thread may replace or clear these while this runs.
	        final Playlist playlist = Podcast4586.this.playlist;
	        final AudioService audioService = Podcast4586.this.audioService;
	        final AudioCacheService audioCacheService = Podcast4586.this.audioCacheService;
	        boolean needUpdate;
	        // Without a playlist or a cache there is nothing to check and the result is false.
	        if (playlist != null && audioCacheService != null) {
		        boolean cacheAvailable = CachePreferences.isStorageAvailable();
		        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
		        if (audioService != null) {
			        boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
			        // When the service holds another list this value does not matter, since every
			        // later use of sameItem also depends on samePlaylist.
			        final AudioItem audioServiceCurrentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
			        int count = playlist.size();
			        needUpdate = false;
			        // isCancelled is checked on each pass, so onStop's cancel ends the loop early.
			        for (int i = 0; i < count && !isCancelled(); i++) {
				        AudioItem item = playlist.getItem(i);
				        if (item != null) {
					        String key = item.fileUri;
					        boolean sameItem = item.isSameAs(audioServiceCurrentItem);
					        if (audioCacheService.hasItem(key)) {
						        CacheItem cacheItem = audioCacheService.getItem(key);
						        // A downloaded flag is cleared when storage is unavailable or the
						        // file is missing; unavailable storage clears it even if the file
						        // still exists.
						        if (cacheItem.downloaded && !(cacheAvailable && cachedFileExists(key))) {
							        // Playlist item is missing its local file
							        audioCacheService.setItemDownloaded(key, false);
                                    needUpdate = true;
						        }
						        final CacheItem.CacheState state = cacheItem.state;
						        // Queued items start downloading here when auto-download is on,
						        // but only for remote, non-live items.
						        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
							        if (item.hasRemoteSource() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.fileUri, false, false);
							        }
						        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								        && (!samePlaylist || !sameItem)) {
							        // This item is no longer the one being played
							        audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
						        }
					        }
					        // The live item's state comes from the service: STREAMING or PLAYING
					        // while playing, PAUSED while paused; a stopped service leaves the
					        // state unchanged.
					        if (samePlaylist && sameItem) {
				                if (audioService.isPlaying()) {
					                if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
					                } else {
                                        audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
				                } else if (audioService.isPaused()) {
	                                audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
						        }
				            }
                        }
                    }
		        } else {
			        // Without the service only the missing-file check runs.
			        int count = playlist.size();
			        needUpdate = false;
			        for (int i = 0; i < count && !isCancelled(); i++) {
				        AudioItem item = playlist.getItem(i);
				        if (item != null) {
					        String key = item.fileUri;
					        if (audioCacheService.hasItem(key) && audioCacheService.getItem(key).downloaded
							        && !(cacheAvailable && cachedFileExists(key))) {
						        // Playlist item is missing its local file
                                audioCacheService.setItemDownloaded(key, false);
                                needUpdate = true;
                            }
                        }
                    }
		        }
	        } else {
		        if (playlist != null) {
			        AudioCacheService cacheService = audioCacheService;
		        }
		        needUpdate = false;
	        }
	        return needUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needUpdate = (Boolean)result;
			// Results of a cancelled task are dropped.
			if (!isCancelled() && needUpdate) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
			}
		}
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist.
			if (isServiceShowingThisPlaylist()) {
				// State changes redraw all rows rather than a single one.
				if ("com.mivorio.dev137436.app253349.broadcast.STATE_CHANGED".equals(action)) {
					String serviceState = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.STATE");
					int serviceType = intent.getIntExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 0);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app253349.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts move the seek bar only while it exists, since onStop
					// sets it to null.
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.mivorio.dev137436.app253349.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.formatTime(seekPos));
					}
				} else if ("com.mivorio.dev137436.app253349.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app253349.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app253349.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the status text and are saved with it on recreation.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
					}
				}
			}
		}
	}
}
