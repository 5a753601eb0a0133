/*
 * Holds an in-memory audio cache map, keyed by source URI, and drives three helper services (a
 * loader, a saver and a file downloader), each started with startService and reporting back by
 * broadcast. Three inner receivers registered in onCreate match those broadcasts against the file
 * name or URI in flight, update the map, and re-broadcast the outcome under this service's own
 * action names. A switch of cache file through requestItem first saves the loaded file and parks
 * the new name in pendingFileName; the saver receiver starts that load once saving ends. onDestroy
 * unregisters the receivers, saves the loaded file and drops the map.
 */
package com.mivorio.dev137436.app253349;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession
{
	/**
	 * Handles loader results only when the FILENAME extra equals loadingFileName, so a result for
	 * any other file is ignored. Each terminal outcome clears isLoading and loadingFileName, which
	 * lets loadCache accept the same name again later.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String filename;
		if ("com.mivorio.dev137436.app253349.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
			if (filename != null && filename.equals(loadingFileName))
			{
				loadedFileName = filename;
				
				// The whole map is replaced by the one carried in the broadcast, and the listener
				// attached in onCreate stays on the old map, so a new listener is attached below.
				cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app253349.extra.AUDIO_CACHE");
				
				// The requested file has now arrived, so it no longer waits as pending.
				if (filename.equals(pendingFileName))
				{
					pendingFileName = "";
				}
				
				cache.setListener(new CacheSession.Listener()
				{
					
					@Override
					public void onStatusChanged(String fromUri, CacheItem.CacheState state)
					{
						broadcastStatusChange(fromUri, state);
						if (callback != null)
						{
							callback.onStatusChanged(fromUri, state);
						}
					}
				});
				
				// Listeners hear LOADED only after the new map and its listener are in place, so
				// queries made on receipt already see the loaded items.
				broadcastLoaded(filename);
				isLoading = false;
				loadingFileName = "";
			}
			
		} else if ("com.mivorio.dev137436.app253349.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
			if (filename != null && filename.equals(loadingFileName))
			{
				broadcastCancelled(filename);
				isLoading = false;
				loadingFileName = "";
			}
			
		} else if ("com.mivorio.dev137436.app253349.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
			if (filename != null && filename.equals(loadingFileName))
			{
				broadcastError();
				isLoading = false;
				loadingFileName = "";
			}
			
		}
	}
}
/**
 * Handles saver results only when the FILENAME extra equals savingFileName. Saved, cancelled and
 * error all end the save and then start any pending load, so a queued file switch goes ahead even
 * if saving failed.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String filename;
		if ("com.mivorio.dev137436.app253349.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
			if (filename != null && filename.equals(savingFileName))
			{
				broadcastSaved(filename);
				isSaving = false;
				savingFileName = "";
				
				// Example: with "a.dat" loaded, requestItem("b.dat") sets pending to "b.dat" and
				// saves "a.dat"; when SAVED for "a.dat" arrives, this starts loadCache("b.dat").
				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					loadCache(pendingFileName);
					pendingFileName = "";
				}
				
			}
		} else if ("com.mivorio.dev137436.app253349.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
			if (filename != null && filename.equals(savingFileName))
			{
				broadcastCancelled(filename);
				isSaving = false;
				savingFileName = "";
				
				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					loadCache(pendingFileName);
					pendingFileName = "";
				}
				
			}
		} else if ("com.mivorio.dev137436.app253349.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
			if (filename != null && filename.equals(savingFileName))
			{
				broadcastError();
				isSaving = false;
				savingFileName = "";
				
				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					loadCache(pendingFileName);
					pendingFileName = "";
				}
				
			}
		}
	}
	
}
	/**
	 * Handles downloader results keyed by the FROM_URI extra, and acts only on URIs the current
	 * map already holds. Each outcome is written into the map; DOWNLOADING, DOWNLOADED and ERROR
	 * are also re-broadcast under this service's actions.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String from_uri;
		String to_path;
		if ("com.mivorio.dev137436.app253349.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			from_uri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
			if (from_uri != null && from_uri.length() > 0 && cache.hasItem(from_uri))
			{
				to_path = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.TO_PATH");
				cache.setItemStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
				broadcastDownloading(from_uri, to_path);
			}
			
		}
		if ("com.mivorio.dev137436.app253349.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			from_uri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
			if (from_uri != null && from_uri.length() > 0 && cache.hasItem(from_uri))
			{
				to_path = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.TO_PATH");
				cache.setItemDownloaded(from_uri, true);
				cache.setItemStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
				
				// AUTOPLAY is taken from the downloader's broadcast (false when absent) and passed
				// on unchanged, so listeners know whether this download was requested for
				// playback.
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", false);
				broadcastDownloaded(from_uri, to_path, autoplay);
			}
			
		} else if ("com.mivorio.dev137436.app253349.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			from_uri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
			if (from_uri != null && from_uri.length() > 0 && cache.hasItem(from_uri))
			{
				// A cancelled download is only recorded as CANCELLED in the map; no broadcast is
				// sent from here.
				cache.setItemStatus(from_uri, CacheItem.CacheState.CANCELLED);
			}
			
		} else if ("com.mivorio.dev137436.app253349.FileDownloader.broadcast.ERROR".equals(action))
		{
			from_uri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
			if (from_uri != null && from_uri.length() > 0 && cache.hasItem(from_uri))
			{
				cache.setItemStatus(from_uri, CacheItem.CacheState.ERROR);
				String error_message = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE");
				// With a non-empty message the error broadcast also carries the URI; otherwise the
				// no-argument form sends an empty message and no URI.
				if (error_message != null && error_message.length() > 0)
				{
					broadcastError(error_message, from_uri);
				} else
				{
					broadcastError();
				}
			}
			
		}
	}
	
}
	/**
	 * The CacheSession queries and setters below forward to the map. cache is null after
	 * onDestroy, and then each query returns a fixed default (false, -1, an empty item, NONE or an
	 * empty string) and each setter does nothing.
	 */
	@Override
	public final boolean hasItem(String fromUri)
	{
		if (cache != null)
		{
			return cache.hasItem(fromUri);
		}
		return false;
	}
	
	@Override
	public final boolean isCached(String fromUri)
	{
		if (cache != null)
		{
			return cache.isCached(fromUri);
		}
		return false;
	}
	
	@Override
	public final int getItemPriority(String fromUri)
	{
		if (cache != null)
		{
			return cache.getItemPriority(fromUri);
		}
		return -1;
	}
	
	@Override
	public final CacheItem getItem(String fromUri)
	{
		if (cache != null)
		{
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final CacheItem.CacheState getItemStatus(String fromUri)
	{
		if (cache != null)
		{
			return cache.getItemStatus(fromUri);
		}
		return CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String fromUri)
	{
		if (cache != null)
		{
			return cache.getFilePath(fromUri);
		}
		return "";
	}
	
	@Override
	public final String getItemFileName(String fromUri)
	{
		if (cache != null)
		{
			return cache.getItemFileName(fromUri);
		}
		return "";
	}
	
	@Override
	public final String generateFilePath(String fromUri)
	{
		if (cache != null)
		{
			return cache.generateFilePath(fromUri);
		}
		return "";
	}
	
	@Override
	public final String getCachePath()
	{
		if (cache != null)
		{
			return cache.getCachePath();
		}
		return "";
	}
	
	/**
	 * Holds a single callback; a later call replaces the earlier one, and null stops the calls. It
	 * is invoked from the map listeners set in onCreate and after each load.
	 */
	@Override
	public final void setListener(Listener listener)
	{
		callback = listener;
	}
	@Override
	public final void setItemPriority(String fromUri, int priority)
	{
		if (cache != null)
		{
			cache.setItemPriority(fromUri, priority);
		}
	}
	
	@Override
	public final void setItemPriorityStatus(String fromUri, int priority, CacheItem.CacheState state)
	{
		if (cache != null)
		{
			cache.setItemPriorityStatus(fromUri, priority, state);
		}
	}
	
	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheState state)
	{
		if (cache != null)
		{
			cache.setItemStatus(fromUri, state);
		}
	}
	
	@Override
	public final void setItemPath(String fromUri, String toPath)
	{
		if (cache != null)
		{
			cache.setItemPath(fromUri, toPath);
		}
	}
	
	@Override
	public final void setItemDownloaded(String fromUri, boolean isDownloaded)
	{
		if (cache != null)
		{
			cache.setItemDownloaded(fromUri, isDownloaded);
		}
	}
	
	/**
	 * Name of the file whose contents the map now holds; it stays empty until the first LOADED.
	 * requestItem and onDestroy use it to choose what to save.
	 */
	private String loadedFileName = "";
	
	/**
	 * File asked for through requestItem while another was loaded; it waits here until the saver
	 * reports on the current file.
	 */
	private String pendingFileName = "";
	
	/**
	 * Starts as a fresh map. onCreate replaces it if it is null or the EMPTY instance, each LOADED
	 * replaces it, and onDestroy sets it to null.
	 */
	private CacheSession cache = new AudioCacheMap();

	private Listener callback;
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Actions that onStartCommand dispatches on.
	 */
	public static final String SERVICE_ACTION_LOAD_CACHE = "com.mivorio.dev137436.app253349.AudioCache.action.LOAD_CACHE";
	public static final String SERVICE_ACTION_DOWNLOAD = "com.mivorio.dev137436.app253349.AudioCache.action.DOWNLOAD";
	public static final String SERVICE_ACTION_SAVE_CACHE = "com.mivorio.dev137436.app253349.AudioCache.action.SAVE_CACHE";
	public static final String SERVICE_ACTION_SET_ITEM = "com.mivorio.dev137436.app253349.AudioCache.action.SET_ITEM";
	public static final String SERVICE_ACTION_START = "com.mivorio.dev137436.app253349.AudioCache.action.START";
	public static final String SERVICE_ACTION_DELETE = "com.mivorio.dev137436.app253349.AudioCache.action.DELETE";
	
	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * State of the save and load in flight. savingFileName and loadingFileName are the keys the
	 * receivers match results against, and the keys saveCache and loadCache use to skip a repeated
	 * request for the same file.
	 */
	private boolean isSaving;
	private String savingFileName;
	private boolean isLoading;
	private String loadingFileName;

	/**
	 * Actions this service broadcasts; every helper below also adds CATEGORY_DEFAULT to its
	 * intent.
	 */
	public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app253349.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app253349.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app253349.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app253349.AudioCache.broadcast.ERROR";
	
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app253349.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app253349.AudioCache.broadcast.DOWNLOADING";
	
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app253349.AudioCache.broadcast.ALREADY_IN_CACHE";
	
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app253349.AudioCache.broadcast.STATUS_CHANGE";
	
	public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app253349.AudioCache.broadcast.DELETED";
	
	private final Handler handler = new Handler();

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoPlay)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}
	
	void broadcastStatusChange(String fromUri, CacheItem.CacheState newState)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum constant name, and the URI goes under the FILE key rather
		// than the FROM_URI key the other broadcasts use.
		intent.putExtra("com.mivorio.dev137436.app253349.extra.STATUS", newState.name());
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	void broadcastError(String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends an error with an empty message and no URI.
	 */
	void broadcastError()
	{
		broadcastError("");
	}
	
	void broadcastError(String message, String fromUri)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", fromUri);
		sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Needs a non-empty name and a map; a request for the file already being saved is ignored. The
	 * map goes to the saver as a parcelable extra, so cache must be an AudioCacheMap for the cast
	 * to succeed.
	 */
	void saveCache(String filename)
	{
		if (filename == null || filename.length() <= 0 || cache == null) return;
		if (filename.equals(savingFileName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FILENAME", filename);
		// The flags are set before the saver starts, so its result can be matched against
		// savingFileName.
		isSaving = true;
		savingFileName = filename;
		startService(intent);
	}
	
	/**
	 * Same guards as saveCache. The map is not replaced here: queries keep using the current map
	 * until the loader's LOADED broadcast delivers the new one.
	 */
	void loadCache(String filename)
	{
		if (filename == null || filename.length() <= 0 || cache == null) return;
		if (filename.equals(loadingFileName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev137436.app253349.extra.FILENAME", filename);
		isLoading = true;
		loadingFileName = filename;
		startService(intent);
		// now being loaded, no longer pending
		if (filename.equals(pendingFileName))
		{
			pendingFileName = "";
		}
	}
	
	
	/**
	 * Makes fileName the loaded cache file; fileName must not be null and an empty name does
	 * nothing. With nothing loaded it loads at once; with another file loaded it saves that one
	 * and defers the load; with the same file loaded it only clears any pending request.
	 */
	public final void requestItem(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (loadedFileName == null || loadedFileName.length() == 0)
			{
				loadCache(fileName);
			} else
			if (!fileName.equals(loadedFileName))
			{
				// save the current cache first; the pending file is loaded once saving ends
				pendingFileName = fileName;
				saveCache(loadedFileName);
			} else
			{
				// already loaded, not pending
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Returns true when the file is already present or a download was started, and false when the
	 * guards fail or storage is unavailable. With overwrite false, a cached item whose file still
	 * exists is set READY and announced as ALREADY_IN_CACHE instead of being fetched again.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		
		if (!overwrite)
		{
			if (cache.isCached(fromUri))
			{
				String filePath = cache.getFilePath(fromUri);
				File f = new File(filePath);
				// A cached entry whose file is gone falls through and is downloaded again.
				if (f.exists())
				{
					cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, filePath, autoplay);
					return true;
				}
			}
		}
		
		if (CachePreferences.isStorageAvailable())
		{
			
			cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

			// mkdirs is called even when the folder exists; its result is not checked.
			File cachePathFile = new File(cache.getCachePath());
			cachePathFile.mkdirs();
			// The generated path is stored first because the intent reads it back through
			// getFilePath.
			String toPath = cache.generateFilePath(fromUri);
			cache.setItemPath(fromUri, toPath);
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev137436.app253349.extra.TO_PATH", cache.getFilePath(fromUri));
			intent.putExtra("com.mivorio.dev137436.app253349.extra.ACCEPT_HEADER", "audio/*");
			
			intent.putExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", autoplay);
			// The downloader always receives false here; the overwrite argument only decides
			// whether the cache-hit check above runs.
			intent.putExtra("com.mivorio.dev137436.app253349.extra.OVERWRITE", false);
			// Together with the audio Accept header, text/html is listed as a type the downloader
			// should not accept.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev137436.app253349.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			
			startService(intent);
			
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Only an item in DOWNLOADING state gets a CANCEL request sent to FileDownloader; any other
	 * state changes nothing. The outcome arrives later as a downloader broadcast.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0) return;
		CacheItem.CacheState state = cache.getItemStatus(fromUri);
		if (state == CacheItem.CacheState.QUEUED)
		{
			
		} else if (state == CacheItem.CacheState.DOWNLOADING)
		{
			
			Intent intent = new Intent("com.mivorio.dev137436.app253349.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev137436.app253349.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns false when there is no map, the URI is empty, storage is unavailable or the item is
	 * not cached. If the file is already gone the item is reset at once; otherwise deletion runs
	 * in FileDeleteTask and true is returned before it finishes, the outcome following as DELETED
	 * or ERROR. An empty stored path returns true with no change.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		if (!CachePreferences.isStorageAvailable() || !cache.isCached(fromUri))
		{
			return false;
		}
		
		final String filePath = cache.getFilePath(fromUri);
		if (filePath != null && filePath.length() > 0)
		{
			File file = new File(filePath);
			if (!file.exists())
			{
				cache.setItemDownloaded(fromUri, false);
				cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
				return true;
			}
			
			new FileDeleteTask(new FileDeleteTask.Callback()
			{
				
				@Override
				public void onDeleteResult(boolean success)
				{
					if (success)
					{
						cache.setItemDownloaded(fromUri, false);
						cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
						
						broadcastDeleted(fromUri, filePath);
					} else
					{
						// The message is the app's string resource formatted with the file path.
						broadcastError(getString(R.string.unable_to_delete_file, filePath), fromUri);
					}
				}
			}).execute(filePath);
		}
		
		return true;
	}
	
    /**
     * START and SET_ITEM do nothing beyond starting the service. Save and load fall back to a
     * fixed default file name when FILENAME is missing or empty. START_NOT_STICKY means the system
     * does not restart the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
		String action = intent.getAction();
		if (action.equals(SERVICE_ACTION_START))
		{
			
			
		} else if (action.equals(SERVICE_ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "com.mivorio.dev137436.app253349_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals(SERVICE_ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "com.mivorio.dev137436.app253349_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals(SERVICE_ACTION_SET_ITEM))
		{
			
		} else if (action.equals(SERVICE_ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app253349.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app253349.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoplay);
		} else if (action.equals(SERVICE_ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253349.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return Service.START_NOT_STICKY;
    }
	
	/**
	 * From API 33 an export flag can be passed, and RECEIVER_NOT_EXPORTED limits the receiver to
	 * broadcasts from this app; older versions register without a flag.
	 */
	static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else
		{
			context.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Makes sure a real map exists, attaches a listener that turns each status change into a
	 * STATUS_CHANGE broadcast plus a callback call, and registers each receiver once, clearing its
	 * save or load state as it does.
	 */
	@Override
	public void onCreate()
	{
		
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		cache.setListener(new CacheSession.Listener()
		{
			
			@Override
			public void onStatusChanged(String fromUri, CacheItem.CacheState state)
			{
				broadcastStatusChange(fromUri, state);
				if (callback != null)
				{
					callback.onStatusChanged(fromUri, state);
				}
			}
		});

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app253349.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app253349.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app253349.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerAppReceiver(this, downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(this, saverReceiver, filter);
				isSaving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253349.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app253349.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(this, loaderReceiver, filter);
				isLoading = false;
				loadingFileName = "";
			}
		}
		
	}
	
	/**
	 * The receivers are unregistered first, so the save started below reports to no receiver here.
	 * saveCache returns at once when nothing was loaded; the map is placed in the saver's intent
	 * before cache is set to null.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFileName = "";
		}
		
		saveCache(loadedFileName);
		
		if (cache != null)
		{
			// Detached so later status changes in the map no longer broadcast from this service.
			cache.setListener(null);
			
		}
		cache = null;
	}
	
	 /**
	  * Bound clients get a ServiceBinder wrapping this service as a CacheSession.
	  */
	 @Override
	 public IBinder onBind(Intent intent)
	 {
		 return new ServiceBinder<CacheSession>(this);
	 }
	 
	 /**
	  * Returning true makes the system call onRebind when new clients bind later.
	  */
	 @Override
	 public boolean onUnbind(Intent intent)
	 {
		return true;
	 }

}
