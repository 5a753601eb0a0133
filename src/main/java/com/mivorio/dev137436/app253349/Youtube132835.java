/*
 * Lists one preset feed, whose URL comes from a string resource, using an adapter with 16:9 items.
 * A SwipeRefreshLayout drives refreshing: pulling down calls refreshFeed(true), while showLoading
 * and hideRefreshing turn its spinner on and off.
 */
package com.mivorio.dev137436.app253349;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

public class Youtube132835 extends YouTubeActivityBase {
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Static, so it is created lazily on first use and then shared by every instance in the
	 * process.
	 */
	private static YouTubeItemBindingUtils itemBindings;
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Youtube132835_youtube_feed_url);
	}

	@Override
	protected final YouTubeListAdapter createAdapter() {
		return new YouTubeListAdapter(this, "16:9");
	}

	@Override
	protected final void hideRefreshing() {
		// The layout may lack swipe_container, so both spinner methods do nothing when it is
		// absent.
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	protected final void showLoading() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Youtube132835_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "YouTube";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindings == null) {
			itemBindings = new YouTubeItemBindingUtils();
		}
		return itemBindings;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates the parent check to the shared NavigationHelper with the "material" key.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Youtube132835_activity_title);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// The refresh listener is attached only when the layout contains swipe_container.
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					Youtube132835.this.refreshFeed(true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.youtube_main);
	}
}
