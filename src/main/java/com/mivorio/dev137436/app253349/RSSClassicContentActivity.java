package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

	/**
	 * The refresh menu is used only when links open in the app and the current item has a
	 * non-empty link. Before the cursor is loaded, or while it has no rows, the link is "", so the
	 * no-refresh menu is chosen.
	 */
	@Override
	protected final int getMenuResId() {
		String link = "";

		Cursor cursor = pagerAdapter.getCursor();
		if (cursor != null && pager != null && cursor.moveToPosition(pager.getCurrentItem())) {
			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		}

		return openLinkInApp && link != null && !link.equals("") ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
	}

	public final class ClassicPagerAdapter extends CursorFragmentPagerAdapter {

		public ClassicPagerAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}

		@Override
		public final Fragment createFragment(Cursor c) {
			// Get content
			String title = c.getString(c.getColumnIndexOrThrow("title"));
			String link = c.getString(c.getColumnIndexOrThrow("link"));
			String pubDateStr = "";

			String storedPubDate = c.getString(c.getColumnIndexOrThrow("pubdate"));
			if (storedPubDate != null && !storedPubDate.equals("")) {
				// pubDateStr stays empty when pubdate is missing or cannot be parsed. Otherwise it
				// is relative to the time the fragment is created.
				Date pubDate = DateUtils2.parseDate(storedPubDate);
				Date now = new Date();

				if (pubDate != null) {    			
					pubDateStr = DateUtils2.formatRelative(pubDate, now);
				}
			}

			String content = getItemContent(c);

			// Create the fragment
			Fragment fragment = RSSContentFragment.newInstance(title, link, content, pubDateStr, openLinkInApp);

			// Return fragment
			return fragment;
		}

	}

	@Override
	protected final CursorFragmentPagerAdapter createPagerAdapter() {
		return new ClassicPagerAdapter(this, getSupportFragmentManager());
	}

	@Override
	protected final ViewPager createPager() {
		// The layout's R.id.pager must be a WebViewPager, or this cast throws.
		return (WebViewPager)findViewById(R.id.pager);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;					
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return new String[0];
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true; // Since classic template always has a toolbar
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}

}
