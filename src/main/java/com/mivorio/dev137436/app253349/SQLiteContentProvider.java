/*
 * Base for providers whose subclasses implement writes as the InTransaction methods, which the
 * final insert, update and delete wrap through inTransaction. inTransaction opens a fresh change
 * list for the calling thread and runs the work inside one database transaction. Only after
 * endTransaction does it send notifyChange for every URI the subclass reported through
 * notifyWatchersOfChange.
 */
package com.mivorio.dev137436.app253349;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A provider over one SQLite database. Each insert, update and delete runs in its own transaction,
 * which an exception rolls back; watchers hear of the changes after the commit.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * Set in onCreate from getOpenHelper and used by every write.
	 */
	protected SQLiteOpenHelper openHelper;

	/** The URIs changed by the transaction running on this thread. */
	private final ThreadLocal<List<Uri>> changedUris = new ThreadLocal<List<Uri>>();

	private interface Work<T> {
		T run();
	}

	public abstract SQLiteOpenHelper getOpenHelper(Context context);

	public abstract Uri insertInTransaction(Uri uri, ContentValues values);

	public abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

	public abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

	@Override
	public boolean onCreate() {
		openHelper = getOpenHelper(getContext());
		return true;
	}

	@Override
	public final Uri insert(final Uri uri, final ContentValues values) {
		return inTransaction(new Work<Uri>() {
			@Override
			public Uri run() {
				return insertInTransaction(uri, values);
			}
		});
	}

	@Override
	public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		return inTransaction(new Work<Integer>() {
			@Override
			public Integer run() {
				return updateInTransaction(uri, values, selection, selectionArgs);
			}
		});
	}

	@Override
	public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return inTransaction(new Work<Integer>() {
			@Override
			public Integer run() {
				return deleteInTransaction(uri, selection, selectionArgs);
			}
		});
	}

	/** Called by the subclasses inside a transaction; the change is told once it commits. */
	protected void notifyWatchersOfChange(Uri uri) {
		// Outside inTransaction get() returns null and this call throws, so it may only be called
		// from the InTransaction methods.
		changedUris.get().add(uri);
	}

	private <T> T inTransaction(Work<T> work) {
		List<Uri> changed = new ArrayList<Uri>();
		changedUris.set(changed);
		SQLiteDatabase database = openHelper.getWritableDatabase();
		database.beginTransaction();
		T result;
		try {
			result = work.run();
			// Reached only when the work returns normally. An exception skips it and the notify
			// loop below, so a rolled-back change is never announced.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			// Cleared in every case so that a later call on this thread starts fresh. The local
			// list still holds the URIs for the loop below.
			changedUris.remove();
		}
		// A URI added twice is notified twice, because the list keeps duplicates.
		for (Uri uri : changed) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}
}
