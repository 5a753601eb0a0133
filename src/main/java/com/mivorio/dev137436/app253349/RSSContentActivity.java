/*
 * Shows one feed item per page in a swipeable pager, starting at the item the launching intent
 * names. onCreate reads the intent extras, builds the pager and its adapter through subclass
 * hooks, and then starts loader 1. That loader queries the items of one channel, optionally
 * limited by a stored refresh date. When the query finishes, the cursor goes to the pager adapter
 * and the pager jumps to the requested position. The options menu comes from the subclass's
 * getMenuResId plus a share item, and sharing sends the current page's title and link as plain
 * text.
 */
package com.mivorio.dev137436.app253349;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener  {

	protected CursorFragmentPagerAdapter pagerAdapter;
	protected ViewPager pager;

	String feedTitle = "";
	boolean openLinkInApp = false;
	private boolean suppressAdmob = false;
	private boolean suppressAds = false;

	int currentIndex = -1;
	private Intent upIntent;

	// Set from the extras of the launching intent
	private long channelId = 0;
	private int position = -1;
	private boolean onlyShowItemsInFeed = false;

	/**
	 * Returns the first non-empty text among content, description and summary. For example, null
	 * content, empty description and summary "Hi" yields "Hi". A null summary is turned into "",
	 * so the result is never null.
	 */
	protected static String getItemContent(Cursor c) {
		// Get primary content
		String result = c.getString(c.getColumnIndexOrThrow("content"));

		// Fall back to description
		if (result == null || result.equals("")) {
			result = c.getString(c.getColumnIndexOrThrow("description"));
		}

		// Fall back to summary
		if (result == null || result.equals("")) {
			result = c.getString(c.getColumnIndexOrThrow("summary"));
			
			if (result == null) {
				result = "";
			}
		}

		return result;
	}

	protected abstract CursorFragmentPagerAdapter createPagerAdapter();

	@Override
	public final void onPageSelected(int position) {
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	protected abstract ViewPager createPager();

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	protected abstract int getMenuResId();

	@Override
	protected String getActivityTitleForAnalytics() {
		return feedTitle;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get arguments
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// These defaults apply only when extras exist. With no extras at all, position keeps
			// -1 and channelId keeps 0, which differ from the 0 and -1 used here for a missing
			// key.
			position = extras.getInt("POSITION", 0);
			channelId = extras.getLong("CHANNELID", -1);
			feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			// This is the intent the home button launches instead of normal up handling; it is
			// null when the extra is absent.
			upIntent = (Intent) extras.getParcelable("UP_INTENT");
			onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}

		// Ensure not null
		if (feedTitle == null) {
			// getString returns null for a missing title, and the toolbar title and analytics
			// title both read this field.
			feedTitle = "";
		}

		setToolbarTitle(feedTitle);

		// The pager and adapter are in place before the loader starts, so onLoadFinished always
		// finds them to receive the cursor.
		pager = createPager();
		// Keeps two pages on each side of the current one alive, so their fragments are not
		// rebuilt on every swipe.
		pager.setOffscreenPageLimit(2);
		pagerAdapter = createPagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		LoaderManager lm = getSupportLoaderManager();
		// Id 1 is the only loader id that onLoadFinished reacts to.
		lm.initLoader(1, null, this);

	 	// Configure ads
        if (!suppressAds) {
            LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.load(this, contentAdLayout, AdConfig.AdPosition.NONE, suppressAdmob);
        }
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

		String channelIdString = Long.toString(channelId);
		String[] selectArgs = { channelIdString }; 

		// Only show items from the last refresh if a refresh date is stored
		if (onlyShowItemsInFeed) {
			// Load refresh dates
			SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app253349.RssRefreshDates", MODE_PRIVATE);
			String dateValue = null;
			if (settings != null) {
				// Refresh dates are keyed by the channel id as a string. With no stored date, the
				// query returns every item of the channel.
				dateValue = settings.getString(channelIdString, null);
			}

			// Check value
			if (dateValue != null) {
				// Modify conditions to use date
				selectConditions += " AND last_update >= ?";
				// Arguments follow the placeholder order: the channel id first, then the date.
				selectArgs = new String[] { channelIdString, dateValue }; 
			}
		}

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
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		// The resource id is asked for each time the menu is built, so a subclass can choose it
		// from the currently loaded row.
		inflater.inflate(getMenuResId(), menu);

		// The share item is added in code after inflating, so it appears whichever menu resource
		// was chosen.
		MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Called when a Loader has finished loading its data.
	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object dataObj) {
		Cursor data = (Cursor)dataObj;
		
		switch (loader.getId()) {
		case 1 :
			// Take care of the adapter
			if (pagerAdapter != null) {
				pagerAdapter.swapCursor(data);
			}

			if (pager != null) {
				// Runs on every delivery of data, so a reload also moves the pager back to the
				// launch position, without animation.
				pager.setCurrentItem(position, false);
			}
			break;
		}
	}

	// Called when a previously created loader is being reset, thus making its data unavailable.
	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		pagerAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home :
			// Navigate up, not back
			if (upIntent != null) {
				// The up intent is launched and the event counts as handled; only without one does
				// the superclass handle home.
				IntentLauncher.launch(this, upIntent);
			} else {
				handled = super.onOptionsItemSelected(item);
			}
			break;

		case R.id.share:
			int index = pager.getCurrentItem();
			Intent shareIntent = null;

			Cursor cursor = pagerAdapter.getCursor();
			// With no cursor, or an empty one, no intent is built and nothing is started.
			if (index >= 0 && cursor != null && cursor.getCount() > 0) {
				cursor.moveToPosition(index);
				String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is "title: link", or just the link when the title is null or empty. For
				// example, title "News" and link L give "News: L".
				String shareText = title != null ? title : "";
				if (!shareText.equals("")) {
					shareText += ": ";
				}
				shareText += link;
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			}
			if (shareIntent != null) {
				// The share intent is started directly, without a chooser.
				startActivity(shareIntent);
			}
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
	}

	@Override
	protected void onResume() {
		super.onResume();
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
