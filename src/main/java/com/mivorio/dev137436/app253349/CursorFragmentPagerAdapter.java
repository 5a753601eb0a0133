/*
 * ViewPager adapter that makes one fragment per cursor row. getItem moves the cursor to the row
 * and passes it to the subclass's createFragment. Because getItemPosition always answers
 * POSITION_NONE, every existing page is recreated after swapCursor.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per cursor row. The owner keeps the cursor's life cycle; a new cursor rebuilds every
 * page.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter {

	private Cursor cursor;

	public CursorFragmentPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
	}

	/** The page for the row the cursor has been moved to. */
	public abstract Fragment createFragment(Cursor c);

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Unlike CursorAdapter.swapCursor, the old cursor is not returned, so the owner needs its own
	 * reference to it in order to close it.
	 */
	public void swapCursor(Cursor newCursor) {
		cursor = newCursor;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cursor != null ? cursor.getCount() : 0;
	}

	@Override
	public Fragment getItem(int position) {
		cursor.moveToPosition(position);
		return createFragment(cursor);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells ViewPager that each page is gone, so all pages are rebuilt from the
		// new cursor on every notifyDataSetChanged.
		return POSITION_NONE;
	}
}
