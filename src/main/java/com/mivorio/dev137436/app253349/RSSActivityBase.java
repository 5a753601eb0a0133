package com.mivorio.dev137436.app253349;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Base list screen for one RSS feed. It keeps the channel row, decides when to refresh through
 * RssService, and shows the channel's items from a loader.
 */
public abstract class RSSActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks, CursorRecyclerAdapter.ItemClickListener, CursorRecyclerAdapter.ItemShareListener {
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	protected CursorRecyclerAdapter adapter;
	
	int feedTitleRes = -1;
	
	private MenuItem refreshItem;
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
	private boolean refreshPending;
	
	private long channelId = -1;
	
	/**
	 * Each instance compares incoming broadcasts against the URL that its own onCreate stored.
	 */
	private String feedUrl;
	
	private int pendingLoads = 0;
	
	private int lastHeight = 0;
	private int lastWidth = 0;
	
	private int scrollOffset = 0;
	
	public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
          String url = intent.getStringExtra("URL");
          boolean starting = intent.getBooleanExtra("STARTING", false);
          
          // A FEED_STARTING broadcast shows the indicator for any URL. Every other broadcast must
          // carry this feed's URL.
          if (intent.getAction().equals("com.mivorio.dev137436.app253349.intent.action.FEED_STARTING")) {
        	  showRefreshing();
          } else if (url != null && url.equals(feedUrl)) {
        	  if (starting) {
        		  showRefreshing();
        	  } else {
        		  // Feed processed: stop showing loading indicator
        		  hideRefreshing();
        		  // Clearing the receiver reference lets the next loadFeed start another refresh.
        		  unregisterResponseReceiver();
        		  
        		  // Update last update in database
        		  String lastUpdate = DateUtils2.getCurrentDateString();
        		  ContentResolver cr = RSSActivityBase.this.getContentResolver();
        		  ContentValues values = new ContentValues();
        		  values.put("last_update", lastUpdate);
        		  cr.update(RssContract.ChannelsContract.CONTENT_URI, values, "_id=?", new String[] { "" + channelId });
        	  }
          }
        }
    }
	
	public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
          String url = intent.getStringExtra("URL");
          
          if (url != null && url.equals(feedUrl)) {
        	  showRefreshing();
          }
        }
    }
	
	// Register receiver to listen for feed starting
	private void registerStartReceiver() {
		// The null check keeps onCreate and the onResume that follows from registering the
		// receiver twice.
		if (startReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app253349.intent.action.FEED_STARTING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, intentFilter);
		}
	}
	
	// Override this and return the feed url
	protected abstract String getFeedUrl(); 
	
	// Override this to tell whether media support is enabled
	protected abstract boolean isMediaSupportEnabled();
	
	// Override this to set the (subclassed) adapter for the recycler view
	protected abstract CursorRecyclerAdapter createAdapter();
	
	// Override this to set the type name of this feed
	protected abstract String getTypeName();
	
	// Override this to set the title of this feed 
	protected abstract String getTitleName();
	
	// Called when the refresh indicator is hidden
	protected abstract void onFeedRefreshed();
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getTitleName();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return getTypeName();
	}

	// Override this to show loading indicator
	protected abstract void showLoading();
	
	// Override this to set the activity opened when an item is clicked
	protected abstract Class<?> getDetailActivityClass();
	
	// Override this to return the intent used for up navigation from the detail activity
	protected abstract Intent createUpIntent();
	
	public enum ItemAction {
		SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER
	}
	
	// Override this to choose what happens when an item is clicked
	// Return one of the ItemAction values
	protected abstract ItemAction getItemAction();
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		// RSS Activity always has a toolbar
		return true;
	}
	
	// If you want to perform an action when your activity toolbar colors
	// are ready, you may override this method
	@Override
	protected void onToolbarColorsReady(int toolbarColor, int statusBarColor) {
		if (adapter != null) {
			adapter.setColor(toolbarColor);
		}
	}
	
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	/**
	 * If the menu is not created yet, the request is kept in refreshPending and replayed by
	 * onCreateOptionsMenu.
	 */
	protected final void showRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			// Menu not created yet, show it once it is
			refreshPending = true;
		}
	}
	
	/**
	 * onFeedRefreshed runs even when there is no menu item. This includes every onPause.
	 */
	protected final void hideRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		// Need to call callback
		onFeedRefreshed();
		
		refreshPending = false;
	}
	
	/**
	 * Negative positions are ignored. The extra keys must match the ones read in
	 * RSSContentActivity.onCreate.
	 */
	@Override
	public final void onItemClicked(Cursor cursor, int position) {
		// Start new activity
		Intent intent = null;
		
		if (position >= 0) {
			// Launch content detail activity
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			
			switch (getItemAction()) {
				case SHOW_RSS_CONTENT :
					// Start Details Activity
					intent = new Intent(this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", false);
					intent.putExtra("POSITION", position);
					intent.putExtra("CHANNELID", channelId);
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ColorHelper.resolveFeedTitle(this, feedTitleRes));
					intent.putExtra("SUPPRESS_ADS", false);
					intent.putExtra("SUPPRESS_ADMOB", false);
					intent.putExtra("UP_INTENT", createUpIntent());
					intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
					intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83327);
					break;
					
				case OPEN_LINK_IN_APP :
					// Start Details Activity
					intent = new Intent(this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", true);
					intent.putExtra("POSITION", position);
					intent.putExtra("CHANNELID", channelId);
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ColorHelper.resolveFeedTitle(this, feedTitleRes));
					intent.putExtra("SUPPRESS_ADS", false);
					intent.putExtra("SUPPRESS_ADMOB", false);
					intent.putExtra("UP_INTENT", createUpIntent());
					intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
					intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83327);
					break;
					
				// No intent is built in this case, so nothing is launched below. A missing browser
				// only shows a toast.
				case OPEN_LINK_IN_BROWSER :
					// Open link in browser
					try {
						LinkOpener.open(this, link);
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
					break;
			} 
			
			if (intent != null) {
				try {
					IntentLauncher.launch(this, intent);
				} catch (android.content.ActivityNotFoundException ex) {
					// Do nothing
				}
			} 
		}
	}
	
	@Override
	public final void shareItem(Cursor cursor, int position) {
		if (position >= 0) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String shareText = title != null ? title : "";
			if (!shareText.equals("")) {
				shareText += ": ";
			}
			shareText += link;
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
		}
	}
	
	/**
	 * Does nothing while a refresh is already running (responseReceiver is set) or when the URL is
	 * null or empty. A forced refresh is ignored in those cases too.
	 */
	public final void loadFeed(boolean forceRefresh) {
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			// Save initial linked parms and add to channel table
			// Get a ContentResolver
			ContentResolver cr = getContentResolver();

			// Set up the new row to add
			ContentValues values = new ContentValues();

			// Set the new row data to the feed url for both title and link
			values.put("title", feedUrl);
			values.put("link", feedUrl);

			// Add data to database
			Uri newUri = cr.insert(RssContract.ChannelsContract.CONTENT_URI, values);

			// Have an up to the minute Now date
			String now = DateUtils2.getCurrentDateString();

			boolean updateNeeded = false;

			// Query arguments
			Uri uri = newUri;
			String[] projection = null;
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = null;

			// Query local provider for existing channel
			Cursor cursor = cr.query(uri, projection, selection, selectionArgs,
					sortOrder);

			// If the query gives no row, updateNeeded stays false and channelId keeps its previous
			// value (-1 at first).
			if (cursor != null && cursor.moveToFirst()) {
				// Save channel ID for use later in query
				channelId = ContentUris.parseId(newUri);

				if (!forceRefresh) {
					// Check when last updated
					int index = cursor.getColumnIndexOrThrow("last_update");
					String lastUpdate = cursor.getString(index);
					if (lastUpdate == null || lastUpdate.equals("")) {
						updateNeeded = true;
					} else {
						// A null or empty last_update, or one that cannot be parsed, forces a
						// refresh.
						Date lastUpdateDate = DateUtils2.parseDate(lastUpdate);
						if (lastUpdateDate != null) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(lastUpdateDate);
							cal.add(Calendar.MINUTE, 5); // Allow 5 minutes between refreshes
							Date nextUpdateDate = cal.getTime();

							Date nowDate = DateUtils2.parseDate(now);

							// This stays -1 when either date fails to parse, so a refresh happens.
							// Example: last update 10:00 gives next 10:05. At 10:04 there is no
							// refresh; at 10:06 there is.
							int result = -1;
							if (nextUpdateDate != null && nowDate != null) {
								result = nextUpdateDate.compareTo(nowDate);
							}

							if (result < 0) {
								// If more than 5 minutes since we last refreshed, do it
								updateNeeded = true;
							}
						} else {
							updateNeeded = true;
						}
					}
				} else {
					updateNeeded = true;
				}
				
				cursor.close();
			}

			if (updateNeeded) {
				// A forced refresh skips showLoading.
				if (!forceRefresh) {
					showLoading();
				}

				// Add filter to intent to receive response from RSS service
				IntentFilter intentFilter = new IntentFilter(
						"com.mivorio.dev137436.app253349.intent.action.FEED_PROCESSED");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				// The receiver is registered before the service starts so the FEED_PROCESSED
				// broadcast cannot be missed.
				responseReceiver = new RSSResponseReceiver();
				this.registerReceiver(responseReceiver, intentFilter); // Register broadcast receiver

				// Blank out the last_update value in the database 
				ContentValues updateValues = new ContentValues();
			    // Blanking last_update means a run stopped early (see onPause) is treated as due
			    // on the next loadFeed.
			    updateValues.put("last_update", "");
				cr.update(RssContract.ChannelsContract.CONTENT_URI, updateValues, "_id=?", new String[] { "" + channelId }); 

				// Start service to parse RSS
				Intent rssIntent = new Intent(this, RssService.class);
				rssIntent.putExtra("URL", feedUrl);
				rssIntent.putExtra("CHANNEL_ID", channelId);
				rssIntent.putExtra("MEDIA_SUPPORT", isMediaSupportEnabled());
				rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
				this.startService(rssIntent);
			} else {
				// Not refreshing, so stop listening for responses
				unregisterResponseReceiver();
			}
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

        adapter = createAdapter();
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        // Signal toolbar colors ready if automatic background is disabled
        // or toolbar colors come from the theme
        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
        	onToolbarColorsFromTheme(); // Call this callback to signal toolbar colors ready
        }

        // feedUrl must be set before registerStartReceiver and loadFeed, because both read it.
        feedUrl = getFeedUrl();

        // Intent filter for response from service
    	registerStartReceiver();
        // loadFeed sets channelId, and onCreateLoader uses it. So the loader must be started after
        // this call.
        loadFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
	        // Prepare the loader
	        // Either re-connect with an existing one,
	        // or start a new one.
	        getSupportLoaderManager().initLoader(1, null, this);
        }
        
	 	// Configure ads 
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, contentAdLayout);
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// This is called when a new Loader needs to be created.

		// Columns to get
		String[] selectFields = { 
				"_id", 
				"title",
				"summary",
				"description",
				"content",
				"link",
				"media_link",
				"pubdate",
				"_data",
				"thumb" } ;

		String selectConditions = "channel_id = ?";

		// channelId is -1 if loadFeed found no channel row.
		String[] selectArgs = { Long.toString(channelId) }; 
   	 
		// Retrieve data from the database.
		return new android.support.v4.content.CursorLoader(
				this, 
				RssContract.ItemsContract.CONTENT_URI, 
				selectFields, 
				selectConditions, 
				selectArgs,
				null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replays a showRefreshing call that came before the menu existed.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (refreshPending) {
			showRefreshing();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	// Called when a Loader has finished loading its data.
	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor cursor = (Cursor)data;
		
		// Case 1 is the loader ID passed to initLoader in onCreate.
		switch (loader.getId()) {
			case 1 :
	    		adapter.swapCursor(cursor);
		        break;
		}
	}

	// Called when a previously created loader is being reset, thus making its data unavailable.
	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		adapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.refresh :
				// A forced refresh still does nothing while a refresh is already in progress.
				loadFeed(true);
				break;
				
			default :
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pausing drops both receivers and stops the service. A refresh cut off here leaves
		// last_update blank, so onResume starts it again.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		
		unregisterResponseReceiver();
		hideRefreshing();
		
		Intent rssIntent = new Intent(this, RssService.class);
		this.stopService(rssIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Intent filter for response from service
		registerStartReceiver();
		
		// This call is throttled by last_update unless the previous run was interrupted.
		loadFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
