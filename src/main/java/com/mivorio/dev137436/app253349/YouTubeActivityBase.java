package com.mivorio.dev137436.app253349;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * Lists a channel's videos from the content provider. It asks the service to refresh at most every
 * 5 minutes unless forced, and mirrors progress on the refresh menu item.
 */
public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks {

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if(url != null) {
                // Compared against the URL that this activity's onCreate stored.
                if (url.equals(feedUrl))
                    startRefreshAnimation();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if(intent.getAction().equals("com.mivorio.dev137436.app253349.intent.action.FEED_STARTING")) {
                startRefreshAnimation();
            } else if(url != null && url.equals(feedUrl)) {
                // STARTING defaults to false, so a processed broadcast without it counts as
                // completion.
                if(starting) {
                    startRefreshAnimation();
                } else {
                    stopRefreshAnimation();
                    // Clearing responseReceiver lets refreshFeed fire again.
                    unregisterResponseReceiver();

                    // Store the time of this update on the channel record.
                    String lastUpdateValue = DateUtils2.getCurrentDateString();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", lastUpdateValue);
                    // Recording the completion time is what lets later calls skip refreshing
                    // within 5 minutes.
                    resolver.update(YouTubeFeedContract.Channels.CONTENT_URI, values, "_id=?", new String[] { "" + channelId });
                }
            }
        }
    }

    private YouTubeStartReceiver startReceiver;
    private YouTubeResponseReceiver responseReceiver;
    private MenuItem refreshItem;
    private boolean refreshPending;

    int sourceId = -1;
    private long channelId = -1;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected CursorAdapter adapter;

    private int retryCount = 0;
    private int errorCount = 0;
    private int pageCount = 0;
    private int itemCount = 0;

    private void registerStartReceiver() {
        if(startReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev137436.app253349.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    /**
     * Set by each instance's onCreate.
     */
    private String feedUrl;
    protected abstract String getFeedUrl();

    /**
     * Refresh feed variables, setup responders and fire the initial refresh request.
     */
    public final void refreshFeed(boolean force) {
        // Check for null or blank URL, and that we're not already refreshing the feed.
        if(responseReceiver != null || feedUrl == null || feedUrl.equals(""))
            return;

        // Find or create a channel record first.
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The insert is relied on to find or create the channel. Its URI id becomes channelId.
        Uri uri = resolver.insert(YouTubeFeedContract.Channels.CONTENT_URI, values);

        String now = DateUtils2.getCurrentDateString();
        boolean doFire = false;
        // With a null or empty cursor, doFire stays false and channelId keeps its previous value.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                channelId = ContentUris.parseId(uri);
                // Feed forcing circumvents comparing last update date
                if(force)
                    doFire = true;
                else {
                    // Throws if the row has no last_update column.
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    if(lastUpdate == null || lastUpdate.equals(""))
                        doFire = true;
                    else {
                        // An unparseable stored date falls through to an unconditional refresh.
                        Date lastDate = DateUtils2.parseDate(lastUpdate);
                        if(lastDate != null) {
                            // Refresh only if the last update is more than 5 minutes older than now
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastDate);
                            // Example: last update 10:00 gives a next update date of 10:05. At
                            // 10:06 the comparison is negative, so it refreshes. At 10:05 or 10:04
                            // it does not.
                            cal.add(Calendar.MINUTE, 5);
                            Date nextUpdateDate = cal.getTime();
                            Date nowDate = DateUtils2.parseDate(now);
                            // If either date can't be parsed, the comparison stays -1 and the
                            // refresh fires.
                            int comparison = -1;
                            if (nextUpdateDate != null && nowDate != null)
                                comparison = nextUpdateDate.compareTo(nowDate);
                            if (comparison < 0)
                                doFire = true;
                        }
                        else doFire = true; // by default refresh the feed anyway
                    }
                }


            }
            cursor.close();
        }

        if (doFire) {
            // Only automatic refreshes show the loading state. A forced refresh from the menu does
            // not.
            if(!force)
                showLoading();

            // Attempt to procure resources only if firing a request
            IntentFilter responseFilter = new IntentFilter("com.mivorio.dev137436.app253349.intent.action.FEED_PROCESSED");
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // A non-null receiver marks a refresh in flight. Later calls return early until it is
            // unregistered.
            responseReceiver = new YouTubeResponseReceiver();
            registerReceiver(responseReceiver, responseFilter);

            // Reset the last update date.
            ContentValues updateValues = new ContentValues();
            // Cleared so that an interrupted fetch is retried on the next call regardless of age.
            updateValues.put("last_update", "");
            resolver.update(YouTubeFeedContract.Channels.CONTENT_URI, updateValues, "_id=?", new String[] { "" + channelId });

            // Start the service fetch for the current feed's videos. We'll route it through the response
            // receiver when complete.
            Intent intent = new Intent(this, YouTubeService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(intent);
        } else {
            // Normally a no-op, because reaching here means no receiver was registered.
            unregisterResponseReceiver();
        }
    }

    protected abstract CursorAdapter createAdapter();
    protected abstract void hideRefreshing();
    protected abstract void showLoading();

    protected final void unregisterResponseReceiver() {
        if(responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Before the menu exists, the animation is deferred through refreshPending and replayed in
     * onCreateOptionsMenu.
     */
    protected final void startRefreshAnimation() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    protected final void stopRefreshAnimation() {
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        // Runs even without a menu item, so subclasses always hide their own indicator.
        hideRefreshing();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Feed URL. Must come first, as we need it to check if refreshes are needed.
        feedUrl = getFeedUrl();

        // Identify the current source.
        if(sourceId == -1)
            sourceId = ColorHelper.getIndex(this);

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        // The adapter is attached only when the subclass creates one.
        if(adapter != null)
            recyclerView.setAdapter(adapter);

        // Refresh receiver is used only for triggering the loading animation on the refresh icon.
        registerStartReceiver();

        // Now refresh the selected feed.
        refreshFeed(false);

        // Perform the loader call. Not doing this unless we have a URL set.
        if(feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        // Show ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

        // Match videos with this channel ID only.
        String[] projection = {"_id", "title", "video_id", "description", "pubdate", "thumb"};
        String sel = "channel_id = ?";
        // channelId is -1 until refreshFeed finds the channel row.
        String selChannelId = Long.toString(channelId);
        String[] selArgs = {selChannelId};
        // Query videos only for the current channel with the current last update date
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app253349.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String lastUpdate = null;
        if(prefs != null)
            lastUpdate = prefs.getString(selChannelId, null);
        // When a date is stored for this channel, only videos updated at or after it are shown.
        if(lastUpdate != null) {
            sel += " AND last_update >= ?";
            selArgs = new String[]{selChannelId, lastUpdate};
        }
        return new CursorLoader(this, YouTubeFeedContract.Entries.CONTENT_URI, projection, sel, selArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater();

        // refreshItem is null if the menu has no refresh entry. Animation requests then stay
        // pending.
        refreshItem = menu.findItem(R.id.refresh);
        if(refreshPending)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Refresh feed
            case R.id.refresh:
                refreshFeed(true);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the refresh item as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Wind down any pending operations
        if(startReceiver != null) {
            // Receivers are dropped while paused, so broadcasts sent meanwhile are missed. They
            // are registered again in onResume.
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshAnimation();

        // Shut down any running services.
        Intent service = new Intent(this, YouTubeService.class);
        // Stopping the service abandons any fetch in progress. Its cleared last_update makes the
        // next resume refresh again.
        stopService(service);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Begin watching for refresh attempts
        registerStartReceiver();
        // After onCreate, this call returns early while the first refresh is still in flight.
        refreshFeed(false);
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
