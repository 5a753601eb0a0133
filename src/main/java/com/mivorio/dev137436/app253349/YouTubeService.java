/*
 * Refreshes one channel per intent on the IntentService worker thread. It reads the CHANNEL_ID and
 * URL extras, broadcasts FEED_STARTING, records the refresh start time in shared preferences and
 * checks connectivity. It then passes the URL to the YouTubeFeedFetcher method chosen by its last
 * path segment, which writes entries through the ContentResolver. Afterwards it can delete entries
 * this refresh did not touch, and it broadcasts FEED_PROCESSED once runningCount is back to zero.
 * Toasts are posted to a Handler created in onCreate, so they show on the main thread.
 */
package com.mivorio.dev137436.app253349;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {
	
	
	/**
	 * Shows a short toast when run, holding the application context rather than the service.
	 */
	private static final class ToastRunnable implements Runnable
	{
		private final String message;
		private final Context context;
		
        public ToastRunnable(String message, Context context) {
			super();
			this.message = message;
			this.context = context.getApplicationContext();
		}

		@Override
        public final void run() {
	        if (context != null)
	        {
			    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	        }
        }
	}

	/**
	 * Static, so it is shared across service instances; it is incremented before the fetch and
	 * decremented after it.
	 */
	private static int runningCount = 0;
	private long channelId = -1;
	private String feedUrl = "";
	private Handler handler = null;

	public YouTubeService() {
		super("YouTubeService");
	}
	
	private void showToast(String message)
	{
		if (handler != null)
		{
			handler.post(new ToastRunnable(message, getApplicationContext()));
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		feedUrl = "";
		if (extras != null) {
			// getLong returns 0 when CHANNEL_ID is absent.
			channelId = extras.getLong("CHANNEL_ID");
			feedUrl = extras.getString("URL");
			ContentResolver cr = getContentResolver();
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev137436.app253349.intent.action.FEED_STARTING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("URL", feedUrl);
			broadcast.putExtra("STARTING", true);
			this.sendBroadcast(broadcast);
			
			runningCount++;
			
			// Captured before fetching, so entries the provider stamps during this run compare at
			// or after it in the removal step.
			String refreshDate = DateUtils2.getCurrentDateString();
			// The preference key is the channel id as text, for example "12".
			String refreshedkey = String.valueOf(channelId);
			SharedPreferences refreshedPref = getSharedPreferences("com.mivorio.dev137436.app253349.YouTubeRefreshDates", MODE_PRIVATE);
			if (refreshedPref != null) {
				SharedPreferences.Editor refreshedPrefEditor = refreshedPref.edit();
				if (refreshedPrefEditor != null) {
					refreshedPrefEditor.putString(refreshedkey, refreshDate);
					refreshedPrefEditor.commit();
				}
			}
			
			boolean success = false;
			int isConnected = 0;
			boolean offline = true;
			// If the host is unreachable, the connectivity check is consulted only with
			// ACCESS_NETWORK_STATE. The permission result is cached in NetworkUtils statics, so it
			// is checked once per process.
			if (!NetworkUtils.isHostReachable("http://www.youtube.com/")) {
				if (!NetworkUtils.permissionChecked)
				{
					NetworkUtils.hasNetworkStatePermission = getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
					NetworkUtils.permissionChecked = true;
				}
				if (NetworkUtils.hasNetworkStatePermission)
				{
					// Without ACCESS_NETWORK_STATE, offline stays true.
					offline = !NetworkUtils.isNetworkConnected(this);
				}
			} else {
				offline = false;
				isConnected = 1;
			}
			if (!offline)
			{
				isConnected = 1;
				YouTubeFeedFetcher fetcher = new YouTubeFeedFetcher(this);
				// Without a non-empty URL or a fetcher client, success stays false and the
				// fetcher's errorMessage is toasted.
				if (feedUrl != null && !feedUrl.equals("") && fetcher.client != null) {
					Uri uri = Uri.parse(feedUrl);
					if (uri != null) {
						// the feed type follows from the last path segment of the API URL
						int feedType = -1;
						String lastPathSegment = uri.getLastPathSegment();
						if (lastPathSegment != null && !lastPathSegment.equals("")) {
							if (lastPathSegment.equals("channels")) {
								feedType = 0;
							} else if (lastPathSegment.equals("playlistItems")) {
								feedType = 1;
							} else if (lastPathSegment.equals("search")) {
								feedType = 2;
							}
						}
						// For example, a URL ending in /search goes to fetchSearch, while any
						// unrecognized ending sets error 51 on the fetcher and fails.
						switch (feedType) {
						case 0:
							success = fetcher.fetchChannels(uri, channelId, cr);
							break;
						case 1:
							success = fetcher.fetchPlaylistItems(uri, channelId, cr);
							break;
						case 2:
							success = fetcher.fetchSearch(uri, channelId, cr);
							break;
						default:
							fetcher.setError(51);
							success = false;
							break;
						}
					}
				}
				if (!success) {
					showToast(fetcher.errorMessage);
				}
			}
			
			// isConnected is still 0 only when the device was judged offline.
			if (isConnected == 0)
			{
				showToast(getString(R.string.no_data_connection));
			}

			runningCount--;
			
			// Only a successful refresh tells which entries left the feed.
			if (success && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false))
			{
				// last_update and refreshDate are compared as text, so this removes the channel's
				// entries stamped before this refresh began.
				String whereClause = "channel_id= ? AND last_update < ?";
				String[] whereArgs = new String[] { String.valueOf(channelId), refreshDate };
				cr.delete(YouTubeFeedContract.Entries.CONTENT_URI, whereClause, whereArgs);
			}
			if (runningCount == 0) {
				broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev137436.app253349.intent.action.FEED_PROCESSED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("URL", feedUrl);
				broadcast.putExtra("STARTING", false);
				this.sendBroadcast(broadcast);
			}

		}
	}
}
