/*
 * Shows an RSS feed as a list screen by supplying RSSActivityBase with its feed URL, title,
 * adapter, detail activity and item action. A pull-to-refresh gesture calls loadFeed(true); the
 * base class then calls showLoading and onFeedRefreshed, which turn the refresh spinner on and
 * off. The up intent relaunches this same activity on top of its task.
 */
package com.mivorio.dev137436.app253349;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss83327 extends RSSActivityBase {

    private boolean mediaSupportEnabled = true;
    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    ItemAction itemAction = ItemAction.SHOW_RSS_CONTENT;
    private SwipeRefreshLayout swipeContainer;
    // Shared by all instances of this activity
    private static DefaultItemBindingUtils itemBindingUtils;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on first use and then reused by every later instance while the class stays
        // loaded.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    public String[] getParentClassNamesArray () {
        // The parent class names come from a string-array resource, so the list changes with
        // resources and not with code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void showLoading() {
        // findViewById returns null when the layout has no swipe_container view, so every use of
        // the field checks for null.
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(true);
        }
    }

    @Override
    protected final ItemAction getItemAction() {
        return itemAction;
    }

    @Override
    protected final String getTypeName() {
        return "RSS";
    }

    @Override
    protected final String getTitleName() {
        return getString(R.string.Rss83327_activity_title);
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83327_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupportEnabled() {
        // Media support follows mediaSupportEnabled, which is only ever assigned its initial true.
        return mediaSupportEnabled;
    }

    @Override
    protected final Class<?> getDetailActivityClass() { return RSSClassicContentActivity.class; }

    @Override
    protected final CursorRecyclerAdapter createAdapter() {
        // The same mediaSupportEnabled value that isMediaSupportEnabled returns goes to the
        // adapter, so the two always agree.
        return new CursorRecyclerAdapter(this, this, this, mediaSupportEnabled, "16:9");
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed to the shared helper, which decides whether the parent
        // screen can be reached.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected final Intent createUpIntent() {
        Intent intent = new Intent(this, Rss83327.class);
        // CLEAR_TOP removes activities above an existing instance of this activity, and NEW_TASK
        // allows the start from outside an activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The HomeAsUp extra lets the receiving instance tell an up navigation apart from a normal
        // launch.
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

    @Override
    protected final void onFeedRefreshed() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss83327_activity_title);
        // setContentView has already inflated rss_main through the base onCreate, so the view can
        // be looked up here.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The true argument is passed for pull-to-refresh only.
                    loadFeed(true);
                }
            });
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    // Activity overrides
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    // Activity overrides
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        // Returning the superclass result keeps any menu items the base class adds.
        return super.onCreateOptionsMenu(menu);
    }
}
