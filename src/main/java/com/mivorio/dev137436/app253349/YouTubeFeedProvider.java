/*
 * Serves a two-table SQLite store of channels and their video entries through content URIs; the
 * static UriMatcher turns each URI into a route code that every CRUD method switches on. Writes go
 * through the DatabaseHelper's writable database and then notify observers of a URI, and queries
 * register the request URI on the returned cursor so those notifications reach it. Inserts first
 * look for an existing row (channels by title and link, entries by video id within a channel) and
 * reuse it instead of adding a duplicate. An existing entry is rewritten only when compared fields
 * differ. Old entries are trimmed when the helper is built in onCreate.
 */
package com.mivorio.dev137436.app253349;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeFeedProvider extends ContentProvider {
	/**
	 * Maps the provider authority's paths to the route codes below. A "#" segment matches only
	 * digits, so path segment 1 of an id route is numeric.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Identity projection maps used by query for the collection routes; SQLiteQueryBuilder rejects
	 * a requested column that is not a key here.
	 */
	private static HashMap<String, String> channelProjection;
	private static HashMap<String, String> entryProjection;
	/**
	 * Route codes are distinct ints compared only against uriMatcher results; ENTRY_LIST is
	 * accepted only by query and getType.
	 */
	private static final int CHANNEL = 1;
	private static final int CHANNEL_ID = 2;
	private static final int CHANNEL_THUMB = 7;
	private static final int ENTRY = 3;
	private static final int ENTRY_ID = 4;
	private static final int ENTRY_LIST = 5;

	private DatabaseHelper dbHelper;
	
	static {
		// With the NO_MATCH root, match() returns -1 for any unregistered URI, which every method
		// sends to its default branch to throw IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.YouTubeFeed", "channels", CHANNEL);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.YouTubeFeed", "channels/#", CHANNEL_ID);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.YouTubeFeed", "channels/#/icon", CHANNEL_THUMB);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.YouTubeFeed", "entries", ENTRY);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.YouTubeFeed", "entries/#", ENTRY_ID);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.YouTubeFeed", "entrieslist/#", ENTRY_LIST);
		
		channelProjection = new HashMap<String, String>();
		channelProjection.put("_id", "_id");
		channelProjection.put("title", "title");
		channelProjection.put("last_update", "last_update");
		channelProjection.put("link", "link");

		entryProjection = new HashMap<String, String>();
		entryProjection.put("_id", "_id");
		entryProjection.put("channel_id", "channel_id");
		entryProjection.put("title", "title");
		entryProjection.put("video_id", "video_id");
		entryProjection.put("description", "description");
		entryProjection.put("pubdate", "pubdate");
		entryProjection.put("thumb", "thumb");
		entryProjection.put("has_been_read", "has_been_read");
		entryProjection.put("last_update", "last_update");
	}
	
	/**
	 * For id routes the numeric id is ANDed with the caller's clause, which is wrapped in
	 * parentheses so an OR inside it stays under the id filter: entries/5 with "title=?" becomes
	 * "_id=5 AND (title=?)". Returns the deleted row count.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case CHANNEL:
			count = db.delete("youtubefeed_channel", where, whereArgs);
			break;
		case CHANNEL_ID:
			String channelId = uri.getPathSegments().get(1);
			count = db.delete("youtubefeed_channel", "_id=" + channelId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case ENTRY:
			count = db.delete("youtubefeed_entry", where, whereArgs);
			break;
		case ENTRY_ID:
			String entryId = uri.getPathSegments().get(1);
			count = db.delete("youtubefeed_entry", "_id=" + entryId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies on the request URI even when zero rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Opens youtubefeed.db at schema version 1 and trims oversized channels when constructed.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		Context context;
		
		// keeps only the newest 100 entries of every channel that holds more than 200
		private void trimOldEntries(Context context)
		{
			Cursor entriesCursor = null;
			SQLiteDatabase db = getWritableDatabase();
			// SELECT * returns columns in creation order, so column 0 below is _id.
			Cursor channelCursor = db.rawQuery("SELECT * FROM youtubefeed_channel", null);
			
			if (channelCursor != null && channelCursor.moveToFirst())
			{
				do {
					long channelId = channelCursor.getLong(0);
					// Counting first skips the thumbnail and delete work for channels holding 200
					// or fewer entries.
					String sql = "SELECT COUNT(*) FROM youtubefeed_entry WHERE channel_id=" + channelId;
					SQLiteStatement statement = db.compileStatement(sql);
					long count = statement.simpleQueryForLong();
					statement.close();
					if (count > 200)
					{
						// LIMIT -1 OFFSET 100 returns every row after the first 100 in pubdate
						// DESC order. For a channel with 250 entries it returns 150 rows. pubdate
						// is TEXT, so the order is by string comparison.
						sql = "SELECT * FROM youtubefeed_entry WHERE _id in( " +
								"SELECT _id FROM youtubefeed_entry WHERE channel_id=" + channelId +
								" ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
						// The cursor from the previous channel is closed before reuse; the last
						// one is closed after the loop.
						if (entriesCursor != null) entriesCursor.close();
						entriesCursor = db.rawQuery(sql, null);
						if (entriesCursor.moveToFirst()) {
							do
							{
								int index = entriesCursor.getColumnIndex("thumb");
								if (index != -1) {
									String thumbURL = entriesCursor.getString(index);
									// Evicts each thumbnail URL from Picasso's memory cache while
									// the rows still exist, because the URLs cannot be read once
									// they are deleted.
									Picasso.with(context).invalidate(thumbURL);
								}
							} while (entriesCursor.moveToNext());
						}
						
						// Uses the same subquery as the SELECT above, so the deleted rows are
						// exactly those whose thumbnails were invalidated.
						sql = "DELETE FROM youtubefeed_entry WHERE _id in( " +
								"SELECT _id FROM youtubefeed_entry WHERE channel_id=" + channelId +
								" ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
						db.execSQL(sql);
					}
				} while (channelCursor.moveToNext());
			}
			if (channelCursor != null)
			{
				channelCursor.close();
			}
			if (entriesCursor != null)
			{
				entriesCursor.close();
			}
		}
		
		/**
		 * Trimming calls getWritableDatabase, so the database is opened, and created or upgraded
		 * if needed, at construction. The context reaches trimOldEntries as an argument.
		 */
		DatabaseHelper(Context context) {
			super(context, "youtubefeed.db", null, 1);
			trimOldEntries(context);
			this.context = context;
		}
		
		@Override
		public final void onCreate(SQLiteDatabase db) {
			// title and link are each UNIQUE on their own, so a channel sharing either value with
			// an existing row cannot be inserted. has_been_read gets numeric affinity, and a
			// Boolean false is stored as 0.
			db.execSQL("CREATE TABLE youtubefeed_channel ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "title TEXT UNIQUE,"
					+ "link TEXT UNIQUE,"
					+ "last_update TEXT);");
			db.execSQL("CREATE TABLE youtubefeed_entry ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "channel_id INTEGER,"
					+ "title TEXT,"
					+ "video_id TEXT,"
					+ "description TEXT,"
					+ "pubdate TEXT,"
					+ "thumb TEXT,"
					+ "has_been_read boolean,"
					+ "last_update TEXT);");
		}
		
		/**
		 * Any old version outside 1 drops both tables, clears Picasso's cache through PicassoTools
		 * and recreates an empty schema, so all stored feeds are lost.
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			assert newVersion == 1;
			
			if (newVersion != 1 || oldVersion <= 0 || oldVersion > 1)
			{
				db.execSQL("DROP TABLE IF EXISTS youtubefeed_channel");
				db.execSQL("DROP TABLE IF EXISTS youtubefeed_entry");
				PicassoTools.clearCache(Picasso.with(context));
				onCreate(db);
			}
		}
	}

	/**
	 * Returns the _id of the first channel whose title and link both match exactly, or null if
	 * there is none. The values are passed as bind arguments, not spliced into the SQL.
	 */
	private static Long findChannelId(SQLiteDatabase database, String title, String url) {
		Cursor cursor = null;
		Long id = null;
		try {
			cursor = database.rawQuery("SELECT * FROM youtubefeed_channel WHERE title=? AND link=?",
					new String[] { title, url });
			if (cursor.moveToFirst())
			{
				id = cursor.getLong(0);
			}
		} finally {
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return id;
	}
	
	/**
	 * Collection routes (channels, entries, entrieslist/#) get dir types and single-id routes get
	 * item types.
	 */
	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
		case CHANNEL:
			type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.channel";
			break;
		case CHANNEL_ID:
			type = "vnd.android.cursor.item/vnd.mivorio.youtubefeed.channel";
			break;
		case ENTRY:
			type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
			break;
		case ENTRY_ID:
			type = "vnd.android.cursor.item/vnd.mivorio.youtubefeed.entry";
			break;
		case ENTRY_LIST:
			type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	/**
	 * Works on a copy, so the defaults added here do not change the caller's ContentValues. Only
	 * the CHANNEL and ENTRY routes are accepted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri resultUri;
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		int uriMatchResult = uriMatcher.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatchResult) {
		case CHANNEL:
			if (!values.containsKey("title")) {
				// Resources.getSystem() supplies the platform's "untitled" string without needing
				// an app context.
				Resources r = Resources.getSystem();
				values.put("title", r.getString(android.R.string.untitled));
			}
			if (!values.containsKey("link")) {
				values.put("link", "");
			}
			if (!values.containsKey("last_update")) {
				values.put("last_update", "");
			}
			// The casts require title and link to be Strings. A matching channel returns its URI
			// without any write or notification, so re-adding the same title and link is
			// idempotent.
			Long existingChannelId = findChannelId(db, (String) values.get("title"), (String) values.get("link"));
			if (existingChannelId == null)
			{
				long channelId = db.insert("youtubefeed_channel", "title", values);
				// db.insert returns -1 on a failed insert, including a UNIQUE conflict on title or
				// link alone, which is turned into an IllegalStateException.
				if (channelId < 0) {
					throw new IllegalStateException("could not insert content values: " + values);
				}
				resultUri = ContentUris.withAppendedId(YouTubeFeedContract.Channels.CONTENT_URI, channelId);
				assert (resultUri != null);
				getContext().getContentResolver().notifyChange(resultUri, null);
			} else {
				resultUri = ContentUris.withAppendedId(YouTubeFeedContract.Channels.CONTENT_URI, existingChannelId);
			}
			break;
			
		case ENTRY:
			if (!values.containsKey("channel_id")) {
				// channel_id must be a Long, because it is cast to Long further down.
				values.put("channel_id", 0L);
			}
			if (!values.containsKey("title")) {
				Resources r = Resources.getSystem();
				values.put("title", r.getString(android.R.string.untitled));
			}
			if (!values.containsKey("video_id")) {
				values.put("video_id", "");
			}
			if (!values.containsKey("description")) {
				values.put("description", "");
			}
			if (!values.containsKey("pubdate")) {
				values.put("pubdate", DateUtils2.getCurrentDateString());
			}
			if (!values.containsKey("thumb")) {
				values.put("thumb", "");
			}
			// Only a new row takes the default read flag; an update keeps the stored one.
			boolean readFlagGiven = values.containsKey("has_been_read");
			if (!readFlagGiven) {
				values.put("has_been_read", false);
			}
			// An empty string counts as missing, so every entry written here carries a
			// last_update. The service later deletes channel entries whose last_update is older
			// than its refresh start.
			if (!values.containsKey("last_update") || values.get("last_update").equals(""))
			{
				values.put("last_update", DateUtils2.getCurrentDateString());
			}
			Long channelId = (Long)values.get("channel_id");
			String videoId = (String)values.get("video_id");
			// Only a non-empty video_id is looked up. With an empty one, findEntryByVideoId
			// returns null and each insert adds a new row.
			Map<String, String> existingEntry = findEntryByVideoId(db, channelId, videoId);
			Long entryId = null;
			if (existingEntry == null)
			{
				try {
					long newEntryId = db.insert("youtubefeed_entry", "title", values);
					if (newEntryId < 0) {
						throw new IllegalStateException("could not insert content values: " + values);
					}
					resultUri = ContentUris.withAppendedId(YouTubeFeedContract.Entries.CONTENT_URI, newEntryId);
					String whereClause = "_id=?";
					String[] whereArgs = new String[] { String.valueOf(newEntryId) };
					db.update("youtubefeed_entry", values, whereClause, whereArgs);
					assert (resultUri != null);
					getContext().getContentResolver().notifyChange(resultUri, null);
					// Leaving the switch here skips the unchanged-entry fallthrough below.
					break;
				} catch (Exception e)
				{
					// Any failure in this block, including the -1 check, is rethrown as
					// IllegalStateException with the original cause attached.
					throw new IllegalStateException(e.getMessage(), e);
				}
			} else {
				if (!readFlagGiven) {
					values.remove("has_been_read");
				}
				String existingEntryId = existingEntry.get("_id");
				if (existingEntryId != null)
				{
					entryId = Long.parseLong(existingEntryId);
				}
				
				// Stored values are strings from the cursor, so a new value of another type, such
				// as a Long, never equals them and counts as changed. Only changes to title,
				// video_id, pubdate or thumb notify observers; a change only to description or
				// last_update rewrites the row silently.
				boolean changedImportantFields = hasChangedValues(existingEntry, values, Arrays.asList(new String[] { "title", "video_id", "pubdate", "thumb" }));
				boolean hasChangedValues = changedImportantFields | hasChangedValues(existingEntry, values, Arrays.asList(new String[] { "description", "last_update" }));
				
				if (hasChangedValues)
				{
					resultUri = ContentUris.withAppendedId(YouTubeFeedContract.Entries.CONTENT_URI, entryId);
					db.update("youtubefeed_entry", values, "_id=?", new String[] { String.valueOf(entryId) });
					assert (resultUri != null);
					if (changedImportantFields)
					{
						getContext().getContentResolver().notifyChange(resultUri, null);
					}
					break;
				}
			}
			// unchanged existing entry
			resultUri = ContentUris.withAppendedId(YouTubeFeedContract.Entries.CONTENT_URI, entryId);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return resultUri;
	}

	@Override
	public boolean onCreate() {
		// Building the helper here opens the database and runs the trim when the provider starts.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int uriMatchResult = uriMatcher.match(uri);
		switch (uriMatchResult) {
		case ENTRY_ID:
			break;

		default:
			throw new IllegalArgumentException("openFile only supported for entry id");
		}

		try {
			return openFileHelper(uri, mode);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sort) {
		String defaultSort = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case CHANNEL:
			qb.setTables("youtubefeed_channel");
			qb.setProjectionMap(channelProjection);
			break;
		case CHANNEL_ID:
			qb.setTables("youtubefeed_channel");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ENTRY:
			qb.setTables("youtubefeed_entry");
			qb.setProjectionMap(entryProjection);
			defaultSort = "pubdate DESC";
			break;
		case ENTRY_ID:
			qb.setTables("youtubefeed_entry");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ENTRY_LIST:
			qb.setTables("youtubefeed_entry");
			qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
			qb.setProjectionMap(entryProjection);
			defaultSort = "pubdate DESC";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A null or empty sort uses the route's default: pubdate DESC for entry lists, and none
		// for channels or single rows.
		String orderBy = TextUtils.isEmpty(sort) ? defaultSort : sort;
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, where, whereArgs, null, null, orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Returns null when videoId is null or empty or when no row matches. Otherwise it returns
	 * every column of the first match as a string keyed by column name. A NULL column maps to
	 * null, and has_been_read reads as "0" or "1".
	 */
	private static Map<String, String> findEntryByVideoId(SQLiteDatabase database, long channelId, String videoId)
	{
		Cursor cursor = null;
		HashMap<String, String> result = null; 
		try {
			if (videoId != null && videoId.length() > 0)
			{
				ArrayList<String> params = new ArrayList<String>();
				params.add(videoId);
				params.add(Long.toString(channelId));
				cursor = database.rawQuery("SELECT * FROM youtubefeed_entry WHERE video_id=? AND channel_id=?",
						params.toArray(new String[params.size()]));
				if (cursor.moveToFirst())
				{
					Long existingEntryId = cursor.getLong(0);
					result = new HashMap<String, String>();
					result.put("_id", Long.toString(existingEntryId));
					for (int i = 1; i < cursor.getColumnCount(); i++)
					{
						String columnName = cursor.getColumnName(i);
						String value = cursor.getString(i);
						
						result.put(columnName, value);
					}
				}
			}
		} finally {
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns true if any listed key differs. A key missing from newValues reads as null, so a
	 * stored non-null value counts as changed. For example, stored thumb "a.jpg" against new
	 * "b.jpg" is a change, while a key that is null on both sides is not.
	 */
	private static boolean hasChangedValues(Map<String, String> oldValues, ContentValues newValues, List<String> changeIndicatorValues)
	{
		boolean hasChangedValues = false;
		for (String name : changeIndicatorValues) {
			Object oldValue = oldValues.get(name);
			Object newValue = newValues.get(name);
			if (oldValue != null && newValue != null) {
				if (!oldValue.equals(newValue)) {
					hasChangedValues = true;
				}
			} else if (oldValue != newValue) {
				// one of the values is null: they differ unless both are null
					hasChangedValues = true;
			}
		}
		return hasChangedValues;
	}
	
	/**
	 * Composes the where clause for id routes as delete does, and notifies the request URI even
	 * when zero rows were updated.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db;
		int count;

		db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case CHANNEL:
			count = db.update("youtubefeed_channel", values, where, whereArgs);
			break;
		case CHANNEL_ID:
			String channelId = uri.getPathSegments().get(1);
			count = db.update("youtubefeed_channel", values, "_id=" + channelId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case ENTRY:
			count = db.update("youtubefeed_entry", values, where, whereArgs);
			break;
		case ENTRY_ID:
			String entryId = uri.getPathSegments().get(1);
			count = db.update("youtubefeed_entry", values, "_id=" + entryId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

}
