/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * keeps it only if it is recent enough, EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out two ways:
 * a static current playlist that other code reads with getCurrentPlaylist, and broadcasts for
 * loaded, not loaded, expanded, saved and error outcomes. Every status change goes through
 * setStatus, which also writes it to shared preferences, so the static
 * isLoading/isSaving/isExpanding helpers can report progress without reaching the service. A
 * CANCEL intent acts in onStartCommand on the main thread while the worker may still be busy, and
 * onDestroy cancels the same work unless a save is running.
 */
package com.mivorio.dev137436.app253349;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Playlist loader / expander / saver
 */
public class Radio84973_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is the one place LOAD and EXPAND publish
     * their result and EXPAND and SAVE read their input.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; only a CANCEL intent sets it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the handler for whichever load or save ran last, so CANCEL and onDestroy can reach it
     * from the main thread.
     */
    private volatile Playlist.FileHandler playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio84973_PlaylistManager() {
        super("Radio84973_PlaylistManager");
    }

    // Returns the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Attempt to load playlist from the given file.
     * Will leave current playlist unmodified.
     * Returns the loaded playlist, or null if it is missing, stale, cancelled or unreadable.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // The loader can be cancelled from onStartCommand or onDestroy
        playlistLoader = new Playlist.FileHandler();
        if (playlistLoader != null) {
            try {
                // The time is taken before the header read, so the age is measured from the start
                // of the request.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.readHeader(this, filename);
                // If the header read was cancelled, no status is set here and it stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a file saved two hours ago gives an age of 7,200,000 ms, which is
                    // within the default limit of 86,400,000 ms, so the playlist is read and
                    // marked FRESH.
                    long playlistAgeMillisecs = nowMillisecs - playlistLoader.savedAtMillis;
                    // A limit of zero or less accepts any age. A negative age means the saved time
                    // is later than now, and that file counts as STALE unless the limit is zero or
                    // less.
                    if (maxAgeMillisecs <= 0L || (playlistAgeMillisecs >= 0L && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        loadedPlaylist = playlistLoader.readPlaylist(this);
                        // FRESH is set even if readPlaylist returns null; onHandleIntent then
                        // sends PLAYLIST_NOT_LOADED carrying FRESH as the status.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors, so receivers can tell "no
                // saved playlist yet" from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    // Gets the most recent status for the playlist from shared preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and STATUS key as setStatus. Because the method is
        // static, any component with a context can query progress.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException for a string that names no constant;
            // setStatus only stores name() values.
            statusToReturn = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusToReturn;
    }

    // Sets the playlist to work with
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio84973_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /*
     * Attempt to save playlist to file.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null or empty playlist or filename fails at once with ERROR_SAVING, without creating a
        // handler.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saver can be cancelled from onStartCommand
            playlistLoader = new Playlist.FileHandler(playlistToSave);
            if (playlistLoader != null) {
                try {
                    // A failed write leaves the status at SAVING until the catch below sets
                    // ERROR_SAVING.
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers get the filename back, so they can match the broadcast to their
                    // own save request.
                    intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Sets the playlist status and stores it in shared preferences
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Runs on every status change, whichever thread the caller is on.
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editPrefs = sharedPrefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("STATUS", newStatus.name());
                // commit writes synchronously before it returns, so a readStatus call right after
                // this one already sees the new value.
                editPrefs.commit();
            }
        }
    }

    // Broadcasts an error with the current status and the optional filename and playlist id.
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status always goes in; the filename and id extras below are added only when they are
        // not null.
        intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    // Returns true if the playlist status in shared prefs is EXPANDING.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist status in shared prefs is either EXPANDING or LOADING.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // The static helpers read the stored value rather than the field, so they work from
        // outside the service.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist status in shared preferences is either EXPANDING or SAVING.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running, only the expander is cancelled; the file handler keeps going.
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is not interrupted.
            // If this is null, we weren't active so no action necessary
            if (playlistLoader != null) {
                // Only pending or running handlers are marked, so a finished load or save keeps
                // its final state.
                if (playlistLoader.isPending() || playlistLoader.isRunning())  {
                    // The state field is set directly, the same way onStartCommand does for
                    // CANCEL.
                    playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // The builder is cancelled through its cancel method, unlike the file handler
                // above.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a bad request passes
                // through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String newPlaylistFilename = intent.getStringExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME");
                // Default limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMilliseconds =
                    intent.getLongExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist loadedPlaylist = null;
                // Ensure we got a filename to load from
                if (newPlaylistFilename != null && !"".equals(newPlaylistFilename)) {
                    loadedPlaylist = loadPlaylist(newPlaylistFilename, maxAgeMilliseconds);
                    // Check whether loading was cancelled
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // Notify any interested parties of the status of the loaded playlist
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Make the loaded playlist the current one.
                                setCurrentPlaylist(loadedPlaylist);
                                sendIntent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", newPlaylistFilename);
                                // The current playlist is set before the broadcast, so a receiver
                                // that calls getCurrentPlaylist sees the new one.
                                sendBroadcast(sendIntent);
                            }
                        } else {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            sendIntent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.STATUS", status.name());
                            sendIntent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", newPlaylistFilename);
                            sendBroadcast(sendIntent);
                        }
                    } else {
                        // CANCELLED_LOADING is stored before broadcastError, which reads the
                        // status field.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(newPlaylistFilename, null);
                    }
                } else {
                    // A null or empty filename gives ERROR_LOADING; with a null filename the error
                    // broadcast carries no FILENAME extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(newPlaylistFilename, null);
                }
            } else if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored before the current playlist is checked, so isExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    // Keep the id for the error broadcasts
                    final String oldId = oldPlaylist.id;
                    // Each resource id is 0 when its extra is absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesId = intent.getIntExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId = intent.getIntExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String newPlaylistFilename = intent.getStringExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME");
                    // Example: FILENAME "list.dat" with SAVE_AFTER_EXPANDING true saves after
                    // expanding. A missing FILENAME (null) still passes the empty-string test, so
                    // savePlaylist later reports ERROR_SAVING.
                    final boolean saveTheExpandedPlaylist =
                           !"".equals(newPlaylistFilename)
                           && intent.getBooleanExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrives before the build starts skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the old id and title, and the lines below
                                // copy the remaining metadata; only the tracks come from
                                // resources.
                                playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] trackTypes = resources.getStringArray(typesId);
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                    playlistExpander.link = oldPlaylist.link;
                                    // addTracks receives the four arrays together; how they are
                                    // paired is decided by PlaylistBuilder.
                                    newPlaylist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Check whether expanding was cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else {
                        // A null result without a cancel, for example when getResources returned
                        // null, becomes ERROR_EXPANDING.
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify any interested parties of the expanded playlist
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Make the expanded playlist the current one.
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                // The expanded broadcast goes out before any save, so receivers
                                // see EXPANDED first; the stored status then moves to SAVING and
                                // then SAVED or ERROR_SAVING.
                                sendBroadcast(broadcastIntent);
                            }
                            if (saveTheExpandedPlaylist) {
                                // Save the expanded playlist to the requested file
                                savePlaylist(newPlaylist, newPlaylistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist replaces this status with SAVING again or ERROR_SAVING, but setting
                // it here marks the request as started before any checks run.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = getCurrentPlaylist();
                final String newPlaylistFilename = intent.getStringExtra("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, newPlaylistFilename);
            } else if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while onHandleIntent may still be working on an earlier request.
            if ("com.mivorio.dev137436.app253349.Radio84973.PlaylistManager.action.CANCEL".equals(action)) {
                // Stop any current load
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
                }
                // Stop any current expand
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service, which then runs onDestroy and its
                // cancellation checks as well.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to IntentService here, and onHandleIntent ignores it
        // when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
