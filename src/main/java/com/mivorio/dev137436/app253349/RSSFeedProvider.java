/*
 * Stores RSS channels and their entries in a local SQLite database and serves them through content
 * URIs, with one integer code per URI pattern driving each operation's switch. Inserts remove
 * duplicates: a channel is reused by title and link, and an entry is matched by guid or by title
 * and thumb, then updated only when its fields differ. Thumbnail paths live in each entry's _data
 * column under the external cache directory, and openFile serves them. The static cacheDirectory
 * is set when the database helper is built, which also trims large channels, so getOpenHelper must
 * run before inserts that store thumbnails.
 */
package com.mivorio.dev137436.app253349;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
	
	/**
	 * Each map sends a column name to itself; once set on a SQLiteQueryBuilder, a query on that
	 * URI may only project the columns listed here.
	 */
	private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;
	
    /**
     * Static and shared by every provider instance; assigned in the helper's constructor and read
     * by insert (thumbnail paths) and by deleteCachedFiles.
     */
    private static File cacheDirectory;
    
    /**
     * Codes: 1 all channels, 2 one channel, 7 a channel icon, 3 all entries, 4 one entry, 5
     * entries of one channel; "#" matches only digits, so path segment 1 of codes 2, 4 and 5 is
     * numeric.
     */
    private static final UriMatcher uriMatcher;
	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.RSSFeed", "channels", 1);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.RSSFeed", "channels/#", 2);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.RSSFeed", "channels/#/icon", 7);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.RSSFeed", "entries", 3);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.RSSFeed", "entries/#", 4);
		uriMatcher.addURI("com.mivorio.dev137436.app253349.provider.RSSFeed", "entrieslist/#", 5);

		channelProjectionMap = new HashMap<String, String>();
		channelProjectionMap.put("_id", "_id");
		channelProjectionMap.put("title", "title");
		channelProjectionMap.put("last_update", "last_update");
		channelProjectionMap.put("link", "link");

		entryProjectionMap = new HashMap<String, String>();
		entryProjectionMap.put("_id", "_id");
		entryProjectionMap.put("channel_id", "channel_id");
		entryProjectionMap.put("title", "title");
		entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
		entryProjectionMap.put("guid", "guid");
		entryProjectionMap.put("link", "link");
		entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
		entryProjectionMap.put("has_been_read", "has_been_read");
		entryProjectionMap.put("last_update", "last_update");
		entryProjectionMap.put("media_link", "media_link");
        entryProjectionMap.put("_data", "_data");
	}

	/**
	 * Creates, upgrades and trims the database; building it records the cache directory and runs a
	 * prune pass straight away.
	 */
	private static final class RSSFeedDatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * onUpgrade has migration steps from versions 1, 2 and 3 to this value; any other old
		 * version is wiped and rebuilt.
		 */
		private static final int DATABASE_VERSION = 4;

		RSSFeedDatabaseHelper(Context context)
		{
			super(context, "rssfeed.db", null, DATABASE_VERSION);
            
            // Set before the prune call, since it shares the static field that later inserts and
            // wipes use.
            cacheDirectory = context.getExternalCacheDir();
            
            // Prune out old entries to keep us within our limits
            pruneOldEntries();
		}

        /**
         * Deletes only the direct children of the cache directory; File.delete fails on a
         * subdirectory that still holds files, so such a directory stays.
         */
        private static void deleteCachedFiles() {
            if (cacheDirectory.isDirectory()) {
                final String[] children = cacheDirectory.list();
                for (int i = 0; i < children.length; i++) {
                    new File(cacheDirectory, children[i]).delete();
                }
            }
        }

        /**
         * For each channel with more than 200 entries, keeps the newest 100 by pubdate and deletes
         * the rest along with their cached files; a channel at or below 200 is left alone, so a
         * trim doesn't run on every open.
         */
        private void pruneOldEntries()
        {
            android.database.Cursor channelCursor = null;
            android.database.Cursor entryCursor = null;
            SQLiteDatabase db;

            // Opening the writable database runs onCreate or onUpgrade first when needed, so the
            // tables exist before they are read.
            db = getWritableDatabase();

            // Fetch all channels
            channelCursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
            if (channelCursor != null && channelCursor.moveToFirst())
            {
                do
                {
                    // Column 0 is _id because onCreate declares it first.
                    long channelId = channelCursor.getLong(0);

                    // Query and see if this channel has more than 200 entries
                    final long ENTRIES_LIMIT = 200;
                    android.database.sqlite.SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId);
                    long entriesCount = statement.simpleQueryForLong();
                    statement.close();
                    // Example: a channel with 250 entries passes the check, and 150 rows (all past
                    // the newest 100) are deleted; a channel with 200 stays untouched.
                    if (entriesCount > ENTRIES_LIMIT)
                    {
                        // Delete all over MAX (100)
                        final int ENTRIES_CUTOFF = 100;
                  		// Delete any cached files (i.e. thumbnails)
                        if (entryCursor != null) entryCursor.close();
                        // In SQLite, "LIMIT -1 OFFSET 100" means every row after the first 100, so
                        // with pubdate DESC this selects all but the newest 100. pubdate is TEXT,
                        // so the order is by string comparison.
                        entryCursor = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( " +
                                "SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC " +
                                "LIMIT -1 OFFSET " + ENTRIES_CUTOFF + ")", null);
                        // Files go before the rows, because their paths can only be read from the
                        // rows that are about to be deleted.
                        if (entryCursor.moveToFirst())
                        {
                            do
                            {
                                // getColumnIndex returns -1 when the column is absent, so the file
                                // step is skipped rather than throwing.
                                int thumbIndex = entryCursor.getColumnIndex("_data");
                                if (thumbIndex != -1) {
                                    final String filename = entryCursor.getString(thumbIndex);
                                    File file = new File(filename);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                            while (entryCursor.moveToNext());
                        }
                        // Uses the same subquery as the cursor above, so exactly the rows whose
                        // files were just removed are deleted.
                        db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( " +
                                "SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC " +
                                "LIMIT -1 OFFSET " + ENTRIES_CUTOFF + ")");
                    }
                } while (channelCursor.moveToNext());
            }

            // Both cursors are closed once after the loop; the entry cursor of the last trimmed
            // channel stays open until here.
            if (channelCursor != null)
            {
                channelCursor.close();
            }
            if (entryCursor != null)
            {
                entryCursor.close();
            }
        }

		@Override
		public final void onCreate(SQLiteDatabase db)
		{
			// title and link are each UNIQUE on their own, so a second channel can't reuse either
			// value even when the other differs.
			db.execSQL("CREATE TABLE rssfeed_channel " +
					"(" +
					"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"title" + " TEXT UNIQUE," +
					"link" + " TEXT UNIQUE," +
					"last_update" + " TEXT" +
					");");

			// Columns added by upgrades (media_link, guid, last_update) are part of the full
			// schema here, so a fresh database needs no migration.
			db.execSQL("CREATE TABLE rssfeed_entry " +
					"(" +
					"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"channel_id" + " INTEGER," +
					"title" + " TEXT," +
					"description" + " TEXT," +
                    "summary" + " TEXT," +
                    "content" + " TEXT," +
					"link" + " TEXT," +
					"pubdate" + " TEXT," +
                    "updated" + " TEXT," +
                    "author" + " TEXT," +
                    "thumb" + " TEXT," +
					"has_been_read" + " boolean," +
                    "media_link" + " TEXT," +
                    "guid" + " TEXT," +
                    "last_update" + " TEXT," +
                    "_data" + " TEXT" +
					");");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// With assertions off this does nothing; the check on the next line covers the same
			// case at runtime.
			assert(newVersion == DATABASE_VERSION);
            
			// Example: oldVersion 5 or 0 can't be migrated, so both tables and the cached files
			// are dropped and the schema is created anew.
			if (newVersion != DATABASE_VERSION || oldVersion <= 0 || oldVersion > DATABASE_VERSION) {
                // Unknown version upgrade - do a simple wipe and create
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                deleteCachedFiles();
                onCreate(db);
                
                return;
            }
            
			// The cases fall through on purpose: from version 1 all three columns are added, from
			// 2 the last two, from 3 only last_update.
			switch (oldVersion) {
                case 1:
                    // An SQLException, such as when the column already exists, is caught so the
                    // later steps still run.
                    try {
                        db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                    }
                    catch (SQLException e) {
                        
                    }
                case 2:
                    try {
                        db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                    }
                    catch (SQLException e) {
                        
                    }
                case 3:
                    try {
                        db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                    }
                    catch (SQLException e) {
                        
                    }
            }
		}
	}

	/**
	 * Created lazily by getOpenHelper and kept for this provider's lifetime.
	 */
	private RSSFeedDatabaseHelper mOpenHelper;

	@Override
	public final SQLiteOpenHelper getOpenHelper(Context context) {
        if (mOpenHelper == null) {
            mOpenHelper =  new RSSFeedDatabaseHelper(context);
        }
        
		return mOpenHelper;
	}

	@Override
	public String getType(Uri uri)
	{
		String contentType;
		// Code 7 (channel icon) has no case here, so it throws like an unmatched URI.
		final int match = uriMatcher.match(uri);

		switch (match)
		{
			case 1:
				contentType = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
				break;

			case 2:
				contentType = "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
				break;

			case 3:
			// An entries-of-one-channel URI returns a set of entries, so it shares the directory
			// type with code 3.
			case 5:
				contentType = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
				break;

			case 4:
				contentType = "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return contentType;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor descriptor;
        if (uriMatcher.match(uri) == 4) {
            try {
                descriptor = openFileHelper(uri, mode);
            }
            catch (FileNotFoundException e) {
                throw new FileNotFoundException();
            }
        }
        else {
            throw new IllegalArgumentException("openFile only supported for entry id");
        }
        
		return descriptor;
	}

	//---insert a record into the database---
    @Override
	public final Uri insertInTransaction(Uri uri, ContentValues initialValues) {
		// Matches a code 1 URI against existing channels and a code 3 URI against existing entries
		// before inserting; the return is the URI of the new or reused row.
		SQLiteDatabase database;
		Uri uriResponse = null;

        // Find any "has_date" override
        Boolean hasDate = initialValues != null ? initialValues.getAsBoolean("has_date") : null;
        // has_date defaults to true, so pubdate takes part in the fallback duplicate match unless
        // the caller passes false.
        if (hasDate == null) {
            hasDate = true;
        }
        
		// Get a copy of initialValues, or empty values if none were given
        ContentValues values;
        // Works on a copy, so defaults added below and the removed has_date key don't change the
        // caller's values.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        }
        else {
            values = new ContentValues();
        }

        // Unconditionally remove the "has_date" entry to prevent a sqlite error
        if (values.containsKey("has_date")) {
            // has_date isn't a column in either table, so it must be removed before values reach
            // insert or update.
            values.remove("has_date");
        }
        
		final int match = uriMatcher.match(uri);

		// Update the database
		database = openHelper.getWritableDatabase();

		switch (match)
		{
			// Fills defaults so findChannelId can bind non-null title and link strings.
			case 1:
                {
                    if (values.containsKey("title") == false) {
                        // The default title comes from the platform's own "untitled" resource
                        // string.
                        values.put("title", Resources.getSystem().getString(android.R.string.untitled));
                    }
                    if (values.containsKey("link") == false) {
                        values.put("link", "");
                    }

                    if (!values.containsKey("last_update")) {
                        values.put("last_update", "");
                    }
                    
                    // First try to find out id
                    Long channelId = findChannelId(database, (String) values.get("title"), (String) values.get("link"));
                    // An existing channel with the same title and link is reused: no insert
                    // happens and no change is notified.
                    if (channelId == null) {
                        long rowId = database.insert("rssfeed_channel", "title", values);

                        if (rowId < 0) {
                            throw new IllegalStateException("could not insert content values: " + values);
                        }

                        // Builds the URI from the ChannelsContract base and the row id returned by
                        // insert.
                        uriResponse = ContentUris.withAppendedId(RssContract.ChannelsContract.CONTENT_URI, rowId);

                        assert uriResponse != null;

                        notifyWatchersOfChange(uriResponse);
                    }
                    else {
                        uriResponse = ContentUris.withAppendedId(RssContract.ChannelsContract.CONTENT_URI, channelId);
                    }
                    
                    return uriResponse;
                }

			// Defaults are filled first so every later lookup and comparison sees a value for each
			// listed field rather than a missing key.
			case 3:
                {
                    // Handle defaults
                    if (values.containsKey("channel_id") == false) {
                        // Channel 0 is the default, so an entry inserted without a channel is
                        // matched among other channel-0 entries.
                        values.put("channel_id", 0L);
                    }

                    if (values.containsKey("title") == false) {
                        values.put("title", Resources.getSystem().getString(android.R.string.untitled));
                    }

                    if (values.containsKey("description") == false) {
                        values.put("description", "");
                    }

                    if (values.containsKey("summary") == false) {
                        values.put("summary", "");
                    }

                    if (values.containsKey("content") == false) {
                        values.put("content", "");
                    }

                    if (values.containsKey("link") == false) {
                        values.put("link", "");
                    }

                    if (values.containsKey("pubdate") == false) {
                        // A missing pubdate becomes the current date string; "updated" instead
                        // defaults to "" so hasUpdated below stays false.
                        values.put("pubdate", DateUtils2.getCurrentDateString());
                    }

                    if (values.containsKey("updated") == false) {
                        values.put("updated", "");
                    }

                    if (values.containsKey("thumb") == false) {
                        values.put("thumb", "");
                    }

                    // Only a new row takes the default read flag; an update keeps the stored one.
                    boolean readFlagGiven = values.containsKey("has_been_read");
                    if (readFlagGiven == false) {
                        values.put("has_been_read", false);
                    }

                    // True only when the caller gave a non-empty updated value; it selects the
                    // update path taken for a duplicate entry.
                    boolean hasUpdated = !(values.get("updated").equals(""));

                    if (values.containsKey("media_link") == false) {
                        values.put("media_link", "");
                    }

                    if (values.containsKey("guid") == false) {
                        values.put("guid", "");
                    }

                    // An empty last_update is treated like a missing one and replaced with the
                    // current date string.
                    if (values.containsKey("last_update") == false || values.get("last_update").equals("")) {
                        values.put("last_update", DateUtils2.getCurrentDateString());
                    }
                    
                    // These casts assume the caller stored channel_id as a Long and the other
                    // three as Strings.
                    final Long channelId = (Long) values.get("channel_id");
                    final String title = (String) values.get("title");
                    final String guid = (String) values.get("guid");
                    final String thumb = (String) values.get("thumb");

                    // First match is by guid within the channel; when the guid is empty or no row
                    // matches, the fallback uses title and thumb.
                    Map<String, String> entry = findEntryByGuid(database, channelId, guid, title);
                    if (entry == null) {
                        // Example: with has_date false pubDate is null, so the fallback matches on
                        // title, channel and thumb only, and a re-dated copy of an entry is still
                        // found.
                        final String pubDate = hasDate ? (String) values.get("pubdate") : null;
                        entry = findEntryByTitleAndThumb(database, channelId, title, pubDate, thumb);
                    }

                    Long rowId;
                    if (entry == null) {
                        // No cached item found - do a straight insert of these values
                        try {
                            // Insert first, because the thumbnail file name needs the new row id.
                            final long id = database.insert("rssfeed_entry", "title", values);
                            // Insert returns -1 on failure
                            if (id >= 0) {
                                rowId = id;
                            }
                            else {
                                throw new IllegalStateException("could not insert content values: " + values);
                            }

                            if (thumb != null && !thumb.equals("")) {
                                // Make sure the cache directory exists
                                if (!cacheDirectory.exists()) {
                                    cacheDirectory.mkdirs();
                                }

                                // Example: row id 42 gets the path <cache dir>/thumb_42.bmp,
                                // stored in _data for openFile to serve.
                                File thumbFile = new File(cacheDirectory, "thumb_" + id + ".bmp");
                                values.put("_data", thumbFile.getPath());
                            }
                            else {
                                values.put("_data", "");
                            }
                            // Writes the whole values again, now including _data, onto the row
                            // just inserted.
                            database.update("rssfeed_entry",
                                    values,
                                    "_id" + "=?",
                                    new String[] { String.valueOf(id) });

                            uriResponse = ContentUris.withAppendedId(RssContract.ItemsContract.CONTENT_URI, rowId);

                            assert uriResponse != null;

                            notifyWatchersOfChange(uriResponse);
                        }
                        catch(Exception e) {
                            // Any failure in the insert path, including the IllegalStateException
                            // above, is rethrown as IllegalStateException with the original as its
                            // cause.
                            throw new IllegalStateException(e.getMessage(), e);
                        }
                    }
                    else {
                        // Cached item found - decide whether to update this item
                        if (readFlagGiven == false) {
                            // Drops the false default put in earlier, so the update below leaves
                            // the stored read flag as it is.
                            values.remove("has_been_read");
                        }
                        String idString = entry.get("_id");
                        // findEntry* always stores _id, so entryId is set whenever an entry was
                        // found.
                        Long entryId = idString != null ? Long.parseLong(idString) : null;
                        
                        // With a non-empty updated value, the row is overwritten without comparing
                        // other fields; only the notification depends on whether updated changed.
                        if (hasUpdated && entryId != null) {
                            final String oldUpdatedString = entry.get("updated");
                            final String newUpdatedString = (String) values.get("updated");
                            
                            uriResponse = ContentUris.withAppendedId(RssContract.ItemsContract.CONTENT_URI, entryId);

                            database.update("rssfeed_entry",
                                    values,
                                    "_id" + "=?",
                                    new String[] { String.valueOf(entryId) });

                            assert uriResponse != null;
                            
                            if (oldUpdatedString != null) {
                                if (oldUpdatedString.equals(newUpdatedString)) {
                                    // No need to notify if dates are the same (i.e. nothing changed)
                                }
                            }
                            
                            // Watchers hear of the change only when the stored updated value was
                            // null or differs from the new one.
                            if (oldUpdatedString == null || !oldUpdatedString.equals(newUpdatedString)) {
                                notifyWatchersOfChange(uriResponse);
                            }
                            
                            return uriResponse;
                        }
                        
                        // Without an updated value, the row is rewritten only if a compared field
                        // differs, and watchers are told only if a visible field did.
                        boolean visiblyChanged = false;
                        boolean performUpdate = false;

                        final Map<String, String> oldItem = entry;
                        final ContentValues newItem = values;

                        // First make sure at least one "important" field has changed
                        // "Important" fields are those that will cause a visible change in the display
                        List<String> importantFields = Arrays.asList(new String[]{"title", "pubdate", "updated", "thumb", "media_link"});
                        // Example: a new thumb value makes visiblyChanged true, so the row is
                        // updated and watchers are notified.
                        visiblyChanged = hasChangedFields(oldItem, newItem, importantFields);
                        if (visiblyChanged) {
                            performUpdate = true;
                        }
                        else {
                            // Also include the other fields (less important)
                            List<String> lessImportantFields = Arrays.asList(new String[]{"description", "summary", "content", "link", "author", "last_update"});
                            // A change only in these fields, such as description, still updates
                            // the row, but no notification is sent.
                            performUpdate = hasChangedFields(oldItem, newItem, lessImportantFields);
                        }

                        // If we don't need to perform an update, just return the old id
                        if (!performUpdate) {
                            // Nothing differs, so the existing entry's URI is returned with no
                            // write and no notification.
                            uriResponse = ContentUris.withAppendedId(RssContract.ItemsContract.CONTENT_URI, entryId);
                        }
                        else {
                            uriResponse = ContentUris.withAppendedId(RssContract.ItemsContract.CONTENT_URI, entryId);
                            
                            database.update("rssfeed_entry",
                                    values,
                                    "_id" + "=?",
                                    new String[] { String.valueOf(entryId) });
                            
                            assert uriResponse != null;
                            
                            // Notify if something visibly changed
                            if (visiblyChanged) {
                                // Runs only after an important-field change; less important
                                // changes are stored without notifying.
                                notifyWatchersOfChange(uriResponse);
                            }
                        }
                    }
                    
                    return uriResponse;
                }

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
    
    /**
     * Matches on exact title and link and returns the first row's _id, or null when none match.
     */
    private static Long findChannelId(SQLiteDatabase database, String title, String link) {
        Long channelId = null;
        
        android.database.Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM rssfeed_channel WHERE " + "title" + "=? AND " + "link" + "=?", new String[] {title, link});
            if (cursor.moveToFirst())
            {
                channelId = cursor.getLong(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return channelId;
    }
    
    /**
     * Returns null for a null or empty guid, so the caller falls back to findEntryByTitleAndThumb;
     * otherwise returns the first matching row as column-name to string pairs.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase database, long channelId, String guid, String title) {
        if (guid == null || guid.length() == 0) {
            return null;
        }
        
        Map<String, String> item = null;
        
        android.database.Cursor cursor = null;
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(guid);
            params.add(Long.toString(channelId));
            String stmt = "SELECT * FROM rssfeed_entry WHERE " + "guid" + "=? AND " + "channel_id" + "=?";
            
            // A non-null title narrows the match, so the same guid with a different title counts
            // as no match.
            if (title != null) {
                params.add(title);
                stmt += " AND " + "title" + "=?";
            }
            
            cursor = database.rawQuery(stmt, params.toArray(new String[params.size()]));
            if (cursor.moveToFirst())
            {
                Long entryId = cursor.getLong(0);
                item = new HashMap<String, String>();
                item.put("_id", Long.toString(entryId));
                String oldUpdatedString = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
                item.put("updated", oldUpdatedString);
                
                // Starts at 1 because _id (column 0) is already stored; this loop puts "updated"
                // again with the same value as above.
                for (int n = 1; n < cursor.getColumnCount(); n++) {
                    final String fieldName = cursor.getColumnName(n);
                    final String fieldValue = cursor.getString(n);
                    item.put(fieldName, fieldValue);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return item;
    }

    /**
     * Returns the first entry in the channel whose title and thumb equal the given ones, as
     * column-name to string pairs, or null.
     */
    private static Map<String, String> findEntryByTitleAndThumb(SQLiteDatabase database, long channelId, String title, String pubDate, String thumb) {
        Map<String, String> item = null;
        
        android.database.Cursor cursor = null;
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(title);
            params.add(Long.toString(channelId));
            params.add(thumb);
            String stmt = "SELECT * FROM rssfeed_entry WHERE " + "title" + "=? AND " + "channel_id" + "=? AND " + "thumb" + "=?";

            // A null pubDate drops the date condition, so entries are matched regardless of their
            // date.
            if (pubDate != null) {
                params.add(pubDate);
                stmt += " AND " + "pubdate" + "=?";
            }

            cursor = database.rawQuery(stmt, params.toArray(new String[params.size()]));
            if (cursor.moveToFirst())
            {
                Long entryId = cursor.getLong(0);
                item = new HashMap<String, String>();
                item.put("_id", Long.toString(entryId));
                String oldUpdatedString = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
                item.put("updated", oldUpdatedString);
                
                for (int n = 1; n < cursor.getColumnCount(); n++) {
                    final String fieldName = cursor.getColumnName(n);
                    final String fieldValue = cursor.getString(n);
                    item.put(fieldName, fieldValue);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return item;
    }
    
    /**
     * Returns true when any listed field differs between the stored row and the new values; the
     * loop checks every field rather than stopping at the first change.
     */
    private static boolean hasChangedFields(Map<String, String> oldItem, ContentValues newItem, List<String> fields) {
        boolean hasAnyChanges = false;
        for (final String field : fields) {
            Object oldFieldValue = oldItem.get(field);
            Object newFieldValue = newItem.get(field);
            
            boolean fieldHasChanged = false;
            if (oldFieldValue != null && newFieldValue != null) {
                // Stored values come from Cursor.getString, so equality relies on the new values
                // being Strings too.
                fieldHasChanged = !oldFieldValue.equals(newFieldValue);
            }
            else {
                // With one side null this is a reference check: both null counts as unchanged, one
                // null as changed.
                fieldHasChanged = oldFieldValue != newFieldValue;
            }

            if (fieldHasChanged) {
                hasAnyChanges = true;
            }
        }
        
        return hasAnyChanges;
    }
    

	/**
	 * Picks the table and filters from the URI code, then runs the query with the caller's
	 * projection, selection and sort.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Lists of entries sort newest first by pubdate unless the caller gives a sort order.
		String pubDateSuffix = " DESC";
		String defaultOrderBy;

        final int match = uriMatcher.match(uri);

		switch (match)
		{
			case 1:
				qb.setTables("rssfeed_channel");
				// Only the list URIs (codes 1, 3, 5) set a projection map; single-row URIs accept
				// any column name in the projection.
				qb.setProjectionMap(channelProjectionMap);
				defaultOrderBy = null;
				break;

			case 2:
				qb.setTables("rssfeed_channel");
				// The id comes from path segment 1, which the "#" pattern limits to digits, and is
				// ANDed with any caller selection by the builder.
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
				defaultOrderBy = null;
				break;

			case 3:
				qb.setTables("rssfeed_entry");
				qb.setProjectionMap(entryProjectionMap);
                defaultOrderBy = "pubdate" + pubDateSuffix;
				break;

			case 4:
				qb.setTables("rssfeed_entry");
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
				defaultOrderBy = null;
				break;

			case 5:
				qb.setTables("rssfeed_entry");
				qb.appendWhere("channel_id" + "=" + uri.getPathSegments().get(1));
				qb.setProjectionMap(entryProjectionMap);
                defaultOrderBy = "pubdate" + pubDateSuffix;
				break;
                
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		/* If no sort order is specified use the default */
		String orderBy;
		// TextUtils.isEmpty treats both null and "" as no sort order given.
		if (TextUtils.isEmpty(sortOrder))
		{
			orderBy = defaultOrderBy;
		}
		else
		{
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// No grouping or having clause is applied.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public final int deleteInTransaction(Uri uri, String where, String[] whereArgs) {
		final int match = uriMatcher.match(uri);
		
		// Update the database
		SQLiteDatabase database = openHelper.getWritableDatabase();
        
        int count;

		switch (match)
		{
			case 1:
				count = database.delete("rssfeed_channel", where, whereArgs);
                break;

			case 2:
				// Example: "channels/7" with where "title=?" becomes "_id=7 AND (title=?)", with
				// whereArgs still bound to the caller's placeholders.
				count = database.delete("rssfeed_channel", "_id" + "=" + uri.getPathSegments().get(1) + 
						(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

			case 3:
				count = database.delete("rssfeed_entry", where, whereArgs);
                break;

			case 4:
				count = database.delete("rssfeed_entry", "_id" + "=" + uri.getPathSegments().get(1) + 
						(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

        // Watchers are notified even when no rows were deleted.
        notifyWatchersOfChange(uri);

		return count;
	}

	@Override
	public final int updateInTransaction(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count;
        
		SQLiteDatabase db = openHelper.getWritableDatabase();

		switch (uriMatcher.match(uri))
		{
			case 1:
				count = db.update("rssfeed_channel",
					values,
					where,
					whereArgs);
				break;

			case 2:
				count = db.update("rssfeed_channel",
					values,
					"_id" + "=" + uri.getPathSegments().get(1) + 
						(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
				break;

			case 3:
				count = db.update("rssfeed_entry",
					values,
					where,
					whereArgs);
				break;

			case 4:
				count = db.update("rssfeed_entry",
					values,
					"_id" + "=" + uri.getPathSegments().get(1) + 
						(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the request URI whatever the count, including zero rows updated.
		notifyWatchersOfChange(uri);

        return count;
	}
}
