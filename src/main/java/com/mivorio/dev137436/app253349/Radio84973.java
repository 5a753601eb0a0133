/*
 * Runs a radio playlist screen: a RecyclerView of tracks, a play/pause/stop bar, and menus for
 * playing, sharing, downloading, track info and setting a track as a ringtone, notification or
 * alarm sound. Playback goes through a bound AudioService and cache state through a bound
 * AudioCacheService; both are bound in onStart and released in onStop, and broadcast receivers
 * registered in onStart feed service and playlist-manager events back into the UI. The shared
 * playlist field is either built at once from resource arrays or loaded, expanded and saved by
 * Radio84973_PlaylistManager, whose result arrives as a broadcast. Most UI updates pass through
 * isPlaylistActive, so service state is reflected only while the service holds this screen's list.
 * Track info runs in steps: a context-menu choice sets pendingItem and shows the progress dialog,
 * onPrepareDialog starts a fetch task, and showTrackInfo fills the trackInfo fields and shows the
 * info dialog.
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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that implements the click, track-row and adapter callbacks itself, so the adapter built
 * in refreshPlaylistView is handed this instance for all three listener roles.
 */
public class Radio84973 extends MivorioActivity implements View.OnClickListener,
		TrackViewHolder.TrackClickListener,
		TrackViewHolder.TrackMenuListener,
		PlaylistAdapter.PlaylistAdapterListener,
		PlaylistAdapter.AdapterSelectionListener {
	private static boolean enabled = true;

	/**
	 * -1 means not yet computed; onCreate fills it from ColorHelper.getIndex, and the share
	 * actions pass it to ColorHelper.getName as a fallback text when no track text is available.
	 */
	int accentColor = -1;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be navigated to.
	 */
	private static MivorioActivity.NavigationHelper activityHelper =
			new MivorioActivity.NavigationHelper();
	/**
	 * pendingType and pendingTrackIndex hold a sound request (request code 1, 2 or 3 plus a row
	 * index) across the permission prompt and the system settings screen; -1 in either means
	 * nothing is pending, and each path that ends the request resets both.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private CacheSession cacheSession;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView titleView;
	private Toast toast = null;
	/**
	 * Replaced in onCreate by applyToolbarColor(-1) and again whenever a toolbar swatch arrives;
	 * the same value then tints the control icons and texts.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;
	private boolean cacheBound;
	/**
	 * serviceBound turns true only once onServiceConnected runs, while bindRequested turns true as
	 * soon as bindService is called; onStop unbinds when either is set, so a bind still in flight
	 * is released as well.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is wanted before the options menu exists (refreshItem still
	 * null); onCreateOptionsMenu sees it and starts the spinner then. It is saved in the instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next refreshPlaylistView or service connection plays track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean configChanging;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Each tick flips the time label between visible and hidden using blinkVisible; since
	 * blinkVisible starts false, the first tick hides the label and the second shows it.
	 * startBlinking runs it while paused, stopBlinking halts it and forces the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private String statusText;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it from task
	 * callbacks run on the UI thread, which the dialog and field updates in showTrackInfo and the
	 * info listeners need.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Reads the service position once per call and reposts itself one second later while the
	 * service reports playing, so the updates stop by themselves after a pause or stop. A position
	 * of -1 shows "0:00" and is also given to the seek bar; when there is no seek bar the label's
	 * view carries the repost instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.formatTime(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Lower-cases "Radio" and appends a suffix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio84973_activity_title);
	}

	/**
	 * A colorInt of -1 means no swatch colour, so the control bar keeps its background; the
	 * contrast colour is applied either way, and -1 there makes applyToolbarColor fall back to the
	 * theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorInt, int contrastColorInt) {
		if (colorInt != -1) {
			toolbarSwatchColor = colorInt;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(contrastColorInt);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Drops every broadcast while isPlaylistActive is false, so events from the service playing
	 * some other list never touch this screen. Otherwise it maps playback state, seek position,
	 * now-playing text and error text onto the title, time label, seek bar and buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev137436.app253349.broadcast.STATE_CHANGED".equals(intentAction)) {
				final String state =
						intent.getStringExtra("com.mivorio.dev137436.app253349.extra.STATE");

				intent.getIntExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws for null or an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						resetProgress();

						updatePlayButtons(false);

						stopBlinking();

						// On stop the title is cleared unless it already shows the "no track"
						// text, which is then kept on screen.
						if (statusText != null &&
								!statusText.equals(getString(
										R.string.no_track))) {
							setTitleText("");
						}

						break;

					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;

					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);

						stopBlinking();

						break;

					case Paused:
						updatePlayButtons(false);

						startBlinking();

						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the adapter can show the new state
				// against the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app253349.broadcast.POSITION_CHANGED".equals(
					intentAction)) {
				// A missing SEEK_POSITION extra reads as 0, so the label then shows 0:00 and the
				// bar moves to the start.
				final int position = intent.getIntExtra(
						"com.mivorio.dev137436.app253349.extra.SEEK_POSITION", 0);

				if (seekBar != null) {
					seekBar.setProgress(position);
					setTimeText(TimeFormat.formatTime(position));
				} else {
					setTimeText(TimeFormat.formatTime(position));
				}
			} else if ("com.mivorio.dev137436.app253349.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					intentAction)) {
				String text =
						intent.getStringExtra(
								"com.mivorio.dev137436.app253349.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" string. A non-empty text is
				// blanked while the service is stopped and the title holds something other than
				// "no track", so a stopped player does not show a stale title; if the title
				// currently reads "no track", the new text is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() ==
									AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.mivorio.dev137436.app253349.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.mivorio.dev137436.app253349.broadcast.ERROR".equals(intentAction)) {
				final String errorMessage =
						intent.getStringExtra("com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev137436.app253349.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.mivorio.dev137436.app253349.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded list replaces the playlist
	 * field and is reconciled with the service, a failed load starts an expansion from resources,
	 * and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				// Evaluated before the field is replaced, so it compares the service's list with
				// the old playlist; it is also true when the service has no list at all, in which
				// case the new list is handed over.
				boolean keepPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameList(playlist));

				// Repeat is forced OFF on every load, while the shuffle mode carries over from the
				// previous playlist or the service through getPlaylistMode.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio84973_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					// Order matters: the merge picks the current index from the service before the
					// adapter is pointed at the list, and savePlaylist then registers this same
					// object with the manager and writes it to the JSON file.
					mergeServicePlaylist(playlist);

					refreshPlaylistView();

					savePlaylist();

					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlaylistActive() &&
							audioService.getPlaybackState() ==
									AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				// No saved list could be used, so the list is rebuilt from the resource arrays;
				// the answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				boolean keepPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameList(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio84973_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					mergeServicePlaylist(playlist);

					refreshPlaylistView();

					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not the manager returned a playlist, so the spinner never stays
				// up after an expansion reply.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction)) {
			} else if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {
				// A local that shadows the title field: it holds the manager's status name, which
				// PlaylistStatus.valueOf requires to be a valid constant name.
				String statusText = intent.getStringExtra(
						"com.mivorio.dev137436.app253349.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Reconciles the two playlists once bound. If the service has no list or an empty one, it
		// gets this screen's list; if it holds the same list, this screen adopts the service's
		// instance, so the current index and state the service tracks are shown; a different list
		// is left alone. The null checks allow for the binder's reference yielding null.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to the service, cast the IBinder and get
			// the service instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null &&
					isPlaylistActive() &&
					audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist =
						audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setUserStopped(false);
				} else {
					if (playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setUserStopped(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A refresh requested before the service was bound is carried out here by starting
				// the first track.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once bound, asks the cache service for this screen's cache data file and starts a
	 * CacheSyncTask; the task is kept in metadataTask so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to the service, cast the IBinder and get
			// the service instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.requestItem("Radio84973_cache.dat");
			metadataTask = new CacheSyncTask();
			metadataTask.activity = Radio84973.this;
			metadataTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
	 * the core is "Song (A, 1999)"; a remote source then appends a space and the file uri. An
	 * empty or null title falls back to the file uri, and a null item to "". The result is always
	 * wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;

			if (title != null &&
					title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.pubDate;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				if (item.hasRemoteSource()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.fileUri;
				}
			} else {
				// Show the file name.
				if (item.fileUri != null &&
						item.fileUri.length() > 0) {
					title = item.fileUri;
				} else {
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Making the label visible after stopping keeps it from staying hidden when the blinker
	 * stopped between ticks; nothing happens until the label has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The seek bar is looked up lazily here because onStop drops the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service maps the uri to.
	 */
	private boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Brings the given playlist in line with the one the service is playing,
	// keeping the service's current track selected, then hands it to the service.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist =
					audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the two lists are compared, which needs loaded list content.
				Playlist.ensureLoaded();
				// contentEquals is given the playlist field rather than the argument; both callers
				// assign the argument to the field first, so the two are the same object there.
				if (!servicePlaylist.contentEquals(playlist)) {
					// A list that is not the service's list returns here without reaching
					// setPlaylist, so the service keeps playing its own list.
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the item the service
					// is playing; otherwise the playing item is found in the new list by identity,
					// then by file uri, and -1 remains when it cannot be found.
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(newTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newTrackIndex = newPlaylist.indexOf(currentItem);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(currentItem.fileUri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The player state is copied whenever the service has a list, so the saved
				// playbackState matches the service even when the lists differ.
				newPlaylist.playbackState =
						audioService.getPlaybackState();
			}
			// Also reached when the service has no list yet, so the new list becomes the service's
			// list in that case.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Records the request, then checks storage permission: when already granted it dispatches at
	 * once to setAsSound with the matching RingtoneManager type and clears the pending values;
	 * otherwise it asks, first through a rationale dialog if the system suggests one. The request
	 * code passed to the system is the type itself (1, 2 or 3), which onRequestPermissionsResult
	 * switches on.
	 */
	private void requestStoragePermission(int type,
			int index) {
		pendingType = type;
		pendingTrackIndex = index;

		// Check if we have write permission
		int permission =
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission !=
				PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(
								R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio84973.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingType);
										break;

									case Dialog.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;

									default:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case SET_RINGTONE_REQUEST:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_SOUND_REQUEST:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_SOUND_REQUEST:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for ringtones only, that the device has telephony;
	 * the first failure shows a toast and returns. Otherwise SetRingtoneService gets the item, the
	 * playlist's asset folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String externalState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(
				trackIndex) ? playlist.getItem(
				trackIndex) :
				null;
		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev137436.app253349.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev137436.app253349.SetRingtoneService.AUDIO_FOLDER",
				playlist.assetFolder);
		intent.putExtra("com.mivorio.dev137436.app253349.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types used here map to names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException(
				"Invalid type: " + soundType);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the control bar from its stub, wires the buttons and list, restores saved state,
	 * then sets up the playlist: expandable lists are loaded through the playlist manager, fixed
	 * ones are built at once from resource arrays. If the manager is already loading or expanding,
	 * no new request is sent and its reply arrives through the receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio84973_activity_title);

		ViewStub viewstub =
				(ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.radio_controls);

			// NO_ID keeps whatever id the inflated layout's root declares instead of giving it a
			// new one.
			viewstub.setInflatedId(View.NO_ID);
			View view = viewstub.inflate();
			if (view == null) {
				viewstub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)
					findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)
					findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}


		if (stopButton == null) {
			stopButton = (ImageButton)
					findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor =
					ColorHelper.getIndex(this);
		}
		// True when a track-info dialog was showing or being fetched before the restart, which
		// changes the maximum age passed to loadPlaylist below.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			// These key strings must match the ones written in onSaveInstanceState exactly, or the
			// values come back null or false.
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			restoringTrackInfo = pendingItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		pendingRefresh = false;

		// Initialize the playlist with the playlist manager
		boolean loaded =
				Radio84973_PlaylistManager.isLoadingOrExpanding(this);
		if (!loaded) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio84973_track_types,
					R.array.Radio84973_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes one day as the maximum age normally, and 0 when a track-info dialog is
				// showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable lists are built synchronously from four parallel resource arrays,
				// so the adapter can be set up at once.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.path = "Radio84973/radio_playlist_253349_137436_84973";
				Playlist.PlaylistBuilder trackBuilder = builder.loadFromResources(this,
						R.array.Radio84973_track_files,
						R.array.Radio84973_track_titles,
						R.array.Radio84973_track_descriptions,
						R.array.Radio84973_track_types);

				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.playlistMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// Without saved state the flags are derived again; with saved state the restored
			// values above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio84973_track_types,
						R.array.Radio84973_track_files);
				needRefreshAction = playlistExpandable;
			}

			boolean expanding =
					Radio84973_PlaylistManager.isExpanding(this);
			if (expanding) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, contentAdLayout);

		// The display rotation at creation is stored in a field.
		WindowManager windowManager =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text colour as the tint for the control bar.
		applyToolbarColor(-1);
	}

	/**
	 * True only when both the service and a playlist exist and the service holds the same list as
	 * this screen; receivers, button state and prev/next all branch on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameList(audioService.getPlaylist());
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadStreamUri);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while it is showing, so onPrepareDialog can
		// scroll back after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Play hands this screen's list to the service and starts the play action at the list's
	 * current index (0 without a list). Prev and next go through the service only when it plays
	 * this list; otherwise they move the local index and redraw the rows, or show a toast when
	 * there is no playlist. Pause and stop are sent whenever the service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ?
							playlist.getCurrentIndex() :
							0;

					intent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE",
							3);
					startService(intent);

					String event = getEventName();
					String category = getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;


			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlaylistActive()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlaylistActive()) {
					Intent intent = new Intent(
							audioService.getSkipAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(
								Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				if (getPlaylistMode() ==
						Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the mode
				// counts as OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;

		}
	}

	/**
	 * Pushes the mode to the service and the local list and stores its enum name under
	 * REPEAT_MODE; commit writes synchronously. A null or empty message skips the toast, which is
	 * how the options-menu path stays silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev137436.app253349.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the local list and the service's list separately, since they can be different
	 * objects when the service plays another list.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode,
			String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
		}
		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() :
				null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev137436.app253349.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
	 * state name and current index, in this activity's private preferences; refreshPlaylistView
	 * reads listIndex back to restore the scroll position.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences storedPrefs = getPreferences(MODE_PRIVATE);
			if (storedPrefs != null) {
				SharedPreferences.Editor editor =
						storedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * For expandable lists only, it checks the manager's stored status on return to the screen:
	 * EXPANDED triggers a fresh expansion, SAVED a load with a one-day age limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status =
					Radio84973_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. A pending refresh plays track 0 when the service is stopped, or paused on another
	 * list, and is cleared either way once the service and list exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this, playlist));
			} else {
				PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences storedPrefs = getPreferences(MODE_PRIVATE);
			if (storedPrefs != null) {
				int position = storedPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			if (pendingRefresh && playlist != null &&
					audioService != null) {
				boolean sameList =
						playlist.isSameList(
								audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Falls back from the local list to the service and then to SEQUENTIAL, so a mode exists
	 * before any list is loaded.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode mode;
		if (playlist != null) {
			mode = playlist.playlistMode;
		} else if (audioService != null) {
			mode = audioService.getPlaylistMode();
		} else {
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Registers a list holding only path, modes and owner with the manager, then sends the four
	 * resource array ids so the manager can fill it and save it to the JSON file. The reply comes
	 * as PLAYLIST_EXPANDED or ERROR; the spinner starts now and is stopped by either.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio84973_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.path = "Radio84973/radio_playlist_253349_137436_84973";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio84973_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio84973_track_files);
		intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio84973_track_titles);
		intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio84973_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio84973_track_types);

		intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME",
				"Radio84973_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshSpinner();
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.action.LOAD",
				null, this,
				Radio84973_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME",
				"Radio84973_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The list is registered with the manager before the service starts, so the save action finds
	 * this list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.action.SAVE",
				null, this,
				Radio84973_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME",
				"Radio84973_playlist.json");
		Radio84973_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The flags and null checks make binding and receiver registration happen once per start,
	 * matching the teardown in onStop. The player bind also carries player type 3, the same type
	 * the screen sets on the service elsewhere.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Bind to Local Service
			Intent intent = new Intent("com.mivorio.dev137436.app253349.audio.action.START",
					null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app253349.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev137436.app253349.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev137436.app253349.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app253349.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app253349.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app253349.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app253349.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app253349.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app253349.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Does nothing unless the service plays this screen's list. The title is taken from the
	 * service only while titleView is null, which holds after onStop or playTrack drops the
	 * reference. While playing it schedules progressUpdater one second out.
	 */
	private void updatePlaybackUi() {
		if (audioService != null &&
				isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position !=
						-1) {
					setTimeText(TimeFormat.formatTime(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(
					audioService.isPlaying());
		}
	}

	/**
	 * Playing counts only when this screen's list is active, so the play button shows whenever the
	 * service plays a different list.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Also stores the text in statusText, which is saved in the instance state and compared
	 * against the "no track" string by the receiver.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * One click listener serves both buttons; it tells them apart by the which value.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(
				message).setPositiveButton(android.R.string.ok,
				clickListener).setNegativeButton(android.R.string.cancel,
				clickListener).setOnCancelListener(
				cancelListener).create().show();
	}

	/**
	 * Sets the local index, then reads the item through the adapter's list; nothing is sent when
	 * that item or the service is missing. titleView is cleared so updatePlaybackUi takes the new
	 * title from the service, and an unbound service is bound with the same play intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(adapter.playlist != null ? adapter.playlist.getItem(index) : null) :
				null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setUserStopped(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app253349.extra.TRACK_INDEX",
					index);
			startService(intent);
			titleView =
					null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);

			String event = getEventName();
			String category = getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, releases both services and all three receivers, and drops cached views so they
	 * are looked up again after the restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Radio84973_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(
					refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Without a menu item yet the request is deferred through startProgressWhenReady.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(
					refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Share is pinned to the action bar only when shareVisible is set and removed otherwise;
	 * refresh is kept only when needRefreshAction holds, and a deferred spinner request is
	 * honoured here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu resource.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Request codes equal the sound types set in requestStoragePermission; a grant resumes
	 * setAsSound with the stored row, and the pending values are cleared for every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_SOUND_REQUEST:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The shuffle items leave handled false, so the item is also passed to the superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				String event = getEventName();
				String category = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Uses the service's now-playing text when it has a track that is not the "no track"
			// text, adding the remote uri of the current item; otherwise the local current item
			// through buildNowPlayingText; an empty result falls back to the accent colour name.
			case R.id.share: {
				String title = "";
				if (audioService != null &&
						audioService.hasCurrentTrack()) {
					String nowPlaying =
							audioService.getNowPlayingText();
					if (nowPlaying != null &&
							nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(
									R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem =
							audioService.getCurrentItem();
					if (currentItem != null &&
							currentItem.hasRemoteSource()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.fileUri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							ColorHelper.getName(this,
									accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Dialog ids 2 and 3 share values with request codes 2 and 3, but they travel through separate
	 * callbacks and do not collide.
	 */
	static final int
			TRACK_INFO_DIALOG = 2;
	static final int
			GETTING_TRACK_INFO_DIALOG = 3;
	private static final int
			SET_RINGTONE_REQUEST = 1;
	private static final int
			SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int
			SET_ALARM_SOUND_REQUEST = 3;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True for any non-null uri that differs from the last stream whose statistics could not be
	 * read; null gives false. The progress dialog uses it to skip a repeat statistics fetch for
	 * that stream.
	 */
	private boolean isNewBadStreamUri(String uri) {
		boolean newUri = false;
		if (uri != null) {
			if (!uri.equals(lastBadStreamUri)) {
				newUri = true;
			}
		}
		return newUri;
	}

	private CacheSyncTask metadataTask;

	/**
	 * Brings cache entries in line with the files on disk and the player state, off the UI thread,
	 * and reports whether anything changed so onPostExecute can redraw the rows. It reads the
	 * activity's fields through the activity reference set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		Radio84973 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;

			// Both the playlist and a bound cache service are needed; otherwise nothing changes.
			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				boolean storageAvailable = CachePreferences.isStorageAvailable();

				boolean autoDownloadEnabled =
						CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Get the current track.
					boolean sameList = activity.playlist.isSameList(
							activity.audioService.getPlaylist());
					// When the service plays another list, rows are compared against
					// AudioItem.empty(), so no row counts as the current track.
					AudioItem currentItem = sameList ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int numberOfItems = activity.playlist.size();
					for (int i = 0; i < numberOfItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.fileUri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(
									fromUri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(fromUri);
								// A downloaded entry loses its flag when storage is unavailable or
								// its file no longer exists.
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFile(
											fromUri)) {
									} else {
										activity.audioCacheService.setItemDownloaded(
												fromUri, false);
										changed = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, a queued remote item that is not a live
								// stream starts downloading; any other entry left PLAYING or
								// STREAMING is reset to STOPPED unless it is the current track.
								if (autoDownloadEnabled &&
										status == CacheItem.CacheState.QUEUED) {
									if (item.hasRemoteSource() &&
											!item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(
												item.fileUri,
												false, false);
									}
								} else {
									if (status == CacheItem.CacheState.PLAYING ||
											status ==
													CacheItem.CacheState.STREAMING) {
										if (sameList && currentTrack) {
											// It was current.
										} else {
											activity.audioCacheService
													.setItemStatus(
															fromUri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track's state is set from the service, streaming or
							// playing while it plays and paused while paused, whether or not the
							// cache held an entry for it.
							if (sameList && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(
												fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(
												fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(
											fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the downloaded flags are checked.
					int numberOfItems = activity.playlist.size();
					for (int i = 0; i < numberOfItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUrl = item.fileUri;
							if (activity.audioCacheService.hasItem(
									fromUrl)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(fromUrl);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFile(
											fromUrl)) {
									} else {
										activity.audioCacheService.setItemDownloaded(
												fromUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService =
							activity.audioCacheService;
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The rows are redrawn only for a run that finished uncancelled and changed something.
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter listAdapter =
							activity.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	/**
	 * The trackInfo fields below hold what the info dialog shows; they are saved and restored with
	 * the instance state, and onPrepareDialog reads them.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask infoTask;

	/**
	 * Cancels a running info fetch and drops the service and pending item references as the
	 * activity ends.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Volatile because the info listener writes it from the fetch task's callback, while the UI
	 * thread reads it in isNewBadStreamUri.
	 */
	volatile String lastBadStreamUri;
	boolean showingTrackInfo;

	/**
	 * Ends the track-info fetch: no task runs and no item waits for its info.
	 */
	void resetTrackInfoState() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * A new track-info dialog opens at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called once the six track-info fields are set; showDialog(2) then puts them in the dialog
	 * through onPrepareDialog. A missing value shows as empty.
	 */
	void updateTrackInfoText() {
		trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
		trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
		trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
		trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
		trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
		trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
	}

	/**
	 * Posts to the handler so the dialog work runs on the UI thread. It removes the progress
	 * dialog, then builds the title and statistics text: a non-empty stream title is added after a
	 * blank line, so "Station" with stream title "Live Set" shows the two on separate lines. A
	 * status other than 0 shows as online. Artist, album and year are cleared, and dialog 2 is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item,
			final ListenerInfo info) {
		pendingItem = null;
		infoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					if (info != null && info !=
							ListenerInfo.empty()) {
						String lineSeparator = System.getProperty(
								"line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator +
									lineSeparator +
									info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = ""
								+ (info.status != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline))
								+ lineSeparator +
								getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ lineSeparator +
								getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)
								+ lineSeparator +
								getString(
										R.string.metadata_max_listeners,
										info.maxListeners)
								+ lineSeparator +
								getString(
										R.string.metadata_bitrate,
										info.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadStreamUri(item.fileUri);
				}
			});
		}
	}

	/**
	 * The group id tells the action and the item id carries the row index, which
	 * onContextItemSelected reads back. Track info is added for every row whose item exists; the
	 * sound and share entries depend on their allowed flags, and ringtone also needs telephony.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu,
			int index) {
		if (playlist == null ||
				!playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index,
					0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, index,
					0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, index,
					0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index,
					0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index,
					0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * 50 keeps the settings-screen result apart from the permission request codes 1 to 3.
	 */
	private static final
	int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Stores the request, then on confirmation opens the system screen for changing system
	 * settings for this package; onActivityResult picks it up on return.
	 */
	private void requestWriteSettingsPermission(int type,
			int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(
						R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent =
										new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri packageUri = Uri.parse(
										"package:com.mivorio.dev137436.app253349");
								intent.setData(packageUri);
								startActivityForResult(intent,
										WRITE_SETTINGS_REQUEST_CODE);
								break;

							case Dialog.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before Android M no runtime grant exists for writing settings, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT <
				Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Back from the settings screen, a grant continues to the storage permission step with the
	 * stored request; a refusal clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingType != -1 &&
							pendingTrackIndex != -1) {
						requestStoragePermission(pendingType, pendingTrackIndex);
					}
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * An item id of -1 or an unknown group goes to the superclass. Known groups: 18 restarts or
	 * raises the priority of a row, 14 and 15 play it, 1 to 3 set sounds, 4 shares, 6 opens track
	 * info, 11 and 12 download with or without autoplay, 13 cancels, 19 deletes, and 16 and 17
	 * pause or stop the current row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 18:
					if (audioService != null &&
							playlist != null) {
						boolean done = false;
						// The row being played restarts from 0; another row only gets cache
						// priority 0, which needs the cache service, and the rows are redrawn only
						// if one of the two happened.
						if (playlist.isSameList(
								audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setUserStopped(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPriority(
										playlist.getItemUri(index), 0);
							}
							done = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemPriority(
										playlist.getItemUri(index), 0);
								done = true;
							}
						}
						if (done) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 14:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_RINGTONE_REQUEST, index);
						} else {
							requestWriteSettingsPermission(SET_RINGTONE_REQUEST, index);
						}
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_NOTIFICATION_SOUND_REQUEST, index);
						} else {
							requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
						}
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_ALARM_SOUND_REQUEST, index);
						} else {
							requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, index);
						}
					}
					break;

				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem =
									playlist.getItem(index);
							if (audioItem != null) {
								String nowPlaying =
										buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ColorHelper.getName(this,
													accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 6:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							// Showing dialog 3 triggers onPrepareDialog, which reads pendingItem
							// and starts the fetch.
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.hasRemoteSource() &&
									!audioItem.type.isLiveStream()) {
								// Without a bound cache service the download is sent as an intent
								// to the cache service instead.
								if (audioCacheService != null) {
									audioCacheService.startDownload(
											audioItem.fileUri, false, true);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev137436.app253349.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI",
											audioItem.fileUri);
									intent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", true);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.hasRemoteSource() &&
									!audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(
											audioItem.fileUri, false, false);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev137436.app253349.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI",
											audioItem.fileUri);
									intent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem =
									playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(
										audioItem.fileUri);
							}
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(
										audioItem.fileUri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev137436.app253349.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI",
										audioItem.fileUri);
								startService(intent);
							}
						}
					}
					break;

				case 16:
					if (audioService != null &&
							playlist != null) {
						if (playlist.isSameList(
								audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setUserStopped(false);

							Intent intent = new Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null &&
							playlist != null) {
						if (playlist.isSameList(
								audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setUserStopped(false);

							Intent intent = new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Dialog 2 inflates the view kept in trackInfoView, and both OK and cancel clear
	 * showingTrackInfo so it is not shown again after a restart. Cancelling dialog 3 cancels the
	 * running fetch and clears its state, but only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(
						R.string.track_info_dialog_title).setView(
						trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				progressDialog.setMessage(
						getString(
								R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(GETTING_TRACK_INFO_DIALOG);
								}
							}
						});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each of the five sections (artist, album, year, stream statistics, description)
				// shows its heading, divider and value only when its text is non-empty, and hides
				// all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView label = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (label != null) {
						if (trackInfoTitle != null &&
								trackInfoTitle.length() > 0) {
							label.setText(trackInfoTitle);
						} else {
							label.setText(
									getString(R.string.track_has_no_title));
						}
					}
					View heading =
							trackInfoView.findViewById(R.id.artist_heading);
					View line =
							trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView)
							trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
					heading =
							trackInfoView.findViewById(R.id.album_heading);
					line =
							trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
					heading =
							trackInfoView.findViewById(R.id.year_heading);
					line =
							trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView)
							trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
					heading =
							trackInfoView.findViewById(
									R.id.shoutcast_heading);
					line =
							trackInfoView.findViewById(
									R.id.shoutcast_line);
					valueText = (TextView)
							trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
					heading =
							trackInfoView.findViewById(R.id.description_heading);
					line =
							trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog has been laid out;
								// scrolling before layout would not take effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Starts the fetch for pendingItem. Live streams get a statistics task unless their
			// uri was the last one whose statistics failed, in which case basic info is posted at
			// once. Other items read their tags from an asset file descriptor or from a remote
			// uri. Without a pending item the progress dialog is removed.
			case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadStreamUri(item.fileUri)) {
							pendingItem = item;
							final RadioStreamInfoListener streamListener =
									new RadioStreamInfoListener(this, item);
							TrackInfoListener remoteListener =
									new TrackInfoListener() {
										@Override
										public void onInfoReady(AudioItem infoItem,
												String badStreamUri,
												ListenerInfo listenerInfo) {
											// The bad-stream uri is recorded on every reply; a
											// reply without StreamInfo is handled as a failure.
											lastBadStreamUri = badStreamUri;
											// An unusable statistics page comes back as the empty
											// info, with the stream's uri as badStreamUri.
											if (listenerInfo instanceof StreamInfo) {
												streamListener.onStreamInfo((StreamInfo) listenerInfo);
											} else {
												onFailure(infoItem, badStreamUri);
											}
										}

										@Override
										public void onFailure(AudioItem infoItem,
												String errorMessage) {
											infoTask = null;
											pendingItem = null;
											if (handler != null) {
												handler.post(new RadioTrackInfoFailed(Radio84973.this));
											}
										}
									};
							ShoutcastInfoTask remoteInfoTask =
									new ShoutcastInfoTask(remoteListener);
							infoTask = remoteInfoTask;
							remoteInfoTask.execute(
									new String[] {item.fileUri});
						} else {
							handler.post(new RadioBasicTrackInfo(this, item));
						}
					} else {
						pendingItem = item;
						final RadioTrackTagsCallback tagsCallback =
								new RadioTrackTagsCallback(this, item);
						final TrackInfoListener
								trackInfoListener = new TrackInfoListener() {
							@Override
							public void onInfoReady(AudioItem infoItem,
									String badStreamUri,
									ListenerInfo listenerInfo) {
								// The task's own item holds the tags it read.
								PlaylistInfo tags = new PlaylistInfo();
								tags.artist = infoItem.artist;
								tags.album = infoItem.album;
								tags.year = infoItem.pubDate;
								tagsCallback.onPlaylistInfo(tags);
							}

							@Override
							public void onFailure(AudioItem infoItem,
									String errorMessage) {
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new RadioTrackInfoFailed(Radio84973.this));
								}
							}
						};
						if (item.isAsset()) {
							LocalTrackInfoTask task =
									new LocalTrackInfoTask(
											trackInfoListener);
							infoTask = task;
							try {
								String fileName = item.fileUri;
								// A null or empty asset folder uses the file name alone; folder
								// "tracks" with file "a.mp3" opens "tracks/a.mp3".
								String folderName = playlist.assetFolder;
								String path = folderName != null &&
										!"".equals(folderName) ?
										folderName + "/" + fileName :
										fileName;
								task.execute(
										new AssetFileDescriptor[] {getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new RadioBasicTrackInfo(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask streamInfoTask =
									new RemoteTrackInfoTask(
											trackInfoListener);
							infoTask =
									streamInfoTask;
							streamInfoTask.execute(
									new String[] {item.fileUri});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set true just before the activity is recreated for a configuration change, and cleared
		// again in onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are written at every pause, so refreshPlaylistView
		// can restore them later.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * One Toast is reused and its text replaced, so quick successive messages update it instead of
	 * stacking up.
	 */
	private void showToast(String message) {
		if (message == null ||
				message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "",
					Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * A colour of -1 takes the toolbar theme's text colour, keeping the previous value when the
	 * theme attribute is missing. The secondary colour is derived from it. The play, pause and
	 * stop icons are tinted with SRC_IN, which keeps their shapes and swaps in the colour, and the
	 * title and time texts use the same colour.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.toolbarColor = ThemeUtils.getTextColor(
						ThemeUtils.applyTheme(this, toolbarTheme));
			}
		} else {
			this.toolbarColor = color;
		}

		secondaryColor = toolbarColor;
		int toolbarTheme =
				ThemeUtils.getAttributeResourceId(this,
						R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor =
					ThemeUtils.getSecondaryTextColor(
							ThemeUtils.applyTheme(this, toolbarTheme),
							toolbarColor);
		}
		ImageView imageView = (ImageView)
				findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)
				findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)
				findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(toolbarColor);
		}
		TextView timeCurrent = (TextView)
				findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarColor);
		}
		imageView = (ImageView)
				findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}
	}
}
