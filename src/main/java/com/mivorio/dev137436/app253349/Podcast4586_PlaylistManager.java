/*
 * An IntentService that loads, expands and saves one playlist, shared through a static cache.
 * Requests run one at a time on the worker thread: LOAD reads a saved file if it is fresh enough,
 * EXPAND builds a new playlist from the cached one plus string-array resources, and SAVE writes
 * the cached playlist to a file. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can query progress through the static getters.
 * Outcomes go out as broadcasts. CANCEL is handled on the main thread in onStartCommand so that it
 * can interrupt work already under way.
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

public class Podcast4586_PlaylistManager extends IntentService
{

    /**
     * Replaced on every load or save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.FileHandler playlistLoader;
    
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by CANCEL. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value persisted by setStatus. It is included in the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the result of LOAD or EXPAND stays available to later EXPAND and SAVE requests
     * and to other classes through the getter and setter.
     */
    private static Playlist cachedPlaylist;

    public Podcast4586_PlaylistManager ()
    {
        super ("Podcast4586_PlaylistManager");
    }

    static Playlist getCachedPlaylist ()
    {
        return cachedPlaylist;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status
     * records which case occurred, except a cancel, which leaves LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
    {
        Playlist playlistResult = null;
        
        playlistLoader = new Playlist.FileHandler ();
        if (playlistLoader != null)
        {
            try
            {
                // The current time is taken before reading, and the age is measured against the
                // header's savedAtMillis.
                long nowMillisecs = System.currentTimeMillis ();
                // Only the header is read first, so a stale file is rejected without reading its
                // tracks.
                playlistLoader.readHeader (this, filename);

                if (!playlistLoader.isCancelled () && !playlistLoader.hasFailed ())
                {
                    long age = nowMillisecs - playlistLoader.savedAtMillis;
                    // A maxAge of 0 or less disables the check. A negative age (saved time in the
                    // future) also counts as stale. With the 24-hour default of 86,400,000 ms, a
                    // file saved 25 hours ago has an age of 90,000,000, so the method returns null
                    // with STALE.
                    if (maxAgeMillisecs > 0 && (age<0 || age>maxAgeMillisecs))
                    {
                        // flag playlist as stale
                        setStatus (PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlistResult = playlistLoader.readPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.hasFailed ())
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
                
            }
            catch (FileNotFoundException eFNF)
            {
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return (playlistResult);
    }
    
    /**
     * Reads the persisted status rather than the field, so callers outside the running service see
     * the latest value. valueOf throws IllegalArgumentException if the stored text names no
     * constant.
     */
    static PlaylistStatus getStatus (ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains ("STATUS"))
            {
                result = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
            }
        }
        
        return (result);
    }

    static void setCachedPlaylist (Playlist playlist)
    {
        cachedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        boolean saved = false;
        
        if (playlist != null)
        {
            if (filename != null && !("".equals (filename)))
            {
                setStatus (PlaylistStatus.SAVING);
                
                playlistLoader = new Playlist.FileHandler (playlist);
                if (playlistLoader != null)
                {
                    try
                    {
                        playlistLoader.write (this, filename);
                        saved = true;
                        // SAVED is recorded and the broadcast sent only after write returns
                        // without throwing.
                        setStatus (PlaylistStatus.SAVED);
                        
                        Intent savedIntent = new Intent ();
                        savedIntent.setAction ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast (savedIntent);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace ();
                    }
                }
            }
        }
        
        if (!saved)
        {
            setStatus (PlaylistStatus.ERROR_SAVING);

            broadcastError (filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus (PlaylistStatus newStatus)
    {
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                editor.putString ("STATUS", newStatus.name ());
                editor.commit ();
            }
        }
    }
    
    /**
     * Carries the current status name. The filename and playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent errorIntent = new Intent ();
        errorIntent.setAction ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.STATUS", status.name ());
        if (filename != null)
        {
            errorIntent.putExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast (errorIntent);
    }
    
    static boolean isExpanding (ContextWrapper context)
    {
        PlaylistStatus status = getStatus (context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = getStatus (context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = getStatus (context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate ()
    {
        super.onCreate ();
    }
    
    @Override
    public void onDestroy ()
    {
        // A handler that is saving is not marked cancelled, so a write in progress runs to
        // completion. An expander that is running or pending is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            playlistLoader.isRunning ())
        {
            playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning () || playlistExpander.isPending ()))
        {
            playlistExpander.cancel ();
        }
        super.onDestroy ();
    }

    /**
     * IntentService runs requests here one at a time on its worker thread. Unknown actions and
     * null intents are ignored.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();
            if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.action.LOAD".equals (action))
            {
                // LOADING is persisted before any file access, so isLoadingOrExpanding is true for
                // the whole read.
                setStatus (PlaylistStatus.LOADING);

                String filename = intent.getStringExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME");
                // The default max age is 24*60*60*1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000 /*24 hrs*/);
                
                Playlist loadedPlaylist = null;

                if (filename != null && !("".equals (filename)))
                {
                    loadedPlaylist = loadPlaylist (filename, maxAgeMillisecs);
                    
                    // Cancellation is checked before the result. A cancelled request therefore
                    // broadcasts ERROR with CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled ())
                        || (playlistExpander != null && playlistExpander.isCancelled ()))
                    {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError (filename, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            Playlist result = loadedPlaylist;
                            
                            if (result != null)
                            {
                                Intent loadedIntent = new Intent ();
                                loadedIntent.setAction ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                                
                                // The cache is set before the broadcast, so a receiver calling
                                // getCachedPlaylist gets the loaded playlist.
                                cachedPlaylist = result;
                                loadedIntent.putExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast (loadedIntent);
                            }
                        }
                        else
                        {
                            // Status here is whatever loadPlaylist last set, such as NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent ();
                            notLoadedIntent.setAction ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.STATUS", status.name ());
                            notLoadedIntent.putExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast (notLoadedIntent);
                        }
                    }
                }
                else
                {
                    // A missing or empty filename is reported as a load error.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError (filename, null);
                }
            }
            else if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.action.EXPAND".equals (action))
            {
                setStatus (PlaylistStatus.EXPANDING);
                
                // EXPAND works on the cached playlist, so a LOAD or setCachedPlaylist must come
                // first. Otherwise the result is ERROR_EXPANDING.
                Playlist playlist = cachedPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    
                    int filesResId = intent.getIntExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String filename = intent.getStringExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so with the flag set, savePlaylist then
                    // gets null and reports ERROR_SAVING.
                    if (!("".equals (filename)) &&
                        intent.getBooleanExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = true;
                    }
                    
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Resources resources = getResources ();
                            if (resources != null)
                            {
                                // The new builder gets the cached playlist's id and title. Author,
                                // image, description and link are copied across, and the tracks
                                // come only from the four resource arrays.
                                playlistExpander = new Playlist.PlaylistBuilder (playlist.id, playlist.title);
                                
                                if (playlistExpander != null)
                                {
                                    String[] files = resources.getStringArray (filesResId);
                                    String[] titles = resources.getStringArray (titlesResId);
                                    String[] descriptions = resources.getStringArray (descriptionsResId);
                                    String[] trackTypes = resources.getStringArray (trackTypesResId);

                                    Playlist.PlaylistBuilder builder = playlistExpander;
                                    builder.author = playlist.author;
                                    builder.imageUrl = playlist.imageUrl;
                                    builder.description = playlist.description;
                                    builder.link = playlist.link;
                                    expandedPlaylist = builder.addTracks (files, titles, descriptions, trackTypes).build ();
                                }
                            }
                        }
                    }
                                        
                    if (playlistExpander != null && playlistExpander.isCancelled ())
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError (null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus (PlaylistStatus.EXPANDED);
                        
                            Playlist result = expandedPlaylist;
                            if (result != null)
                            {
                                Intent expandedIntent = new Intent ();
                                expandedIntent.setAction ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                                
                                // The expanded playlist replaces the cache before the broadcast
                                // goes out.
                                cachedPlaylist = result;
                                expandedIntent.putExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                sendBroadcast (expandedIntent);
                            }

                            // Saving follows the EXPANDED broadcast, so the final status becomes
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist (expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus (PlaylistStatus.ERROR_EXPANDING);
                            
                            broadcastError (null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);

                    broadcastError (null, null);
                }
            }
            else if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.action.SAVE".equals (action))
            {
                // Saves whatever is cached now. A null cache gives ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);

                String filename = intent.getStringExtra ("com.mivorio.dev137436.app253349.PlaylistManager.extra.FILENAME");
                savePlaylist (cachedPlaylist, filename);
            }
            else if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.action.CANCEL".equals (action))
            {
                // Stop processing (done in onStartCommand)
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();
            // This runs on the main thread, so it can flag a load or expansion already running on
            // the worker. The intent still reaches super, which queues it, and onHandleIntent
            // ignores it.
            if ("com.mivorio.dev137436.app253349.Podcast4586.PlaylistManager.action.CANCEL".equals (action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel ();
                }
                // stopSelf ends the service, and onDestroy then repeats the cancellation checks.
                stopSelf ();
            }
        }
        
        return super.onStartCommand (intent, flags, startId);
    }
}
