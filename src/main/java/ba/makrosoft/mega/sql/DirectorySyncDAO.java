/*
 * Maps DirectorySync objects to and from rows of the sync_dirs table through MEGASQLHelper's
 * shared helper. Writes go through toContentValues and reads through fromCursor, both by column
 * name. Queries filter by user, sync type, path or remote handle. delete also removes the
 * sync_files rows linked to the directory by its id.
 */
package ba.makrosoft.mega.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.SyncType;

import java.util.ArrayList;
import java.util.List;

public class DirectorySyncDAO {
	/**
	 * This field is static, so all instances share it and each constructor reassigns it from the
	 * singleton helper.
	 */
	private static SQLiteDatabase database;
	private MEGASQLHelper dbHelper;
	/**
	 * These are the columns read back by every query; fromCursor looks them up by name, so any
	 * column it reads must be listed here.
	 */
	private String[] allColumns = { 
			MEGASQLHelper.ID, 
			MEGASQLHelper.DIR_COLUMN_PATH,
			MEGASQLHelper.DIR_COLUMN_USER_KEY,
			MEGASQLHelper.DIR_COLUMN_HANDLE,
			MEGASQLHelper.DIR_COLUMN_HIGH_PRIORITY,
			MEGASQLHelper.DIR_COLUMN_SYNC_TYPE,
			MEGASQLHelper.DIR_COLUMN_TOTAL_SIZE,
			MEGASQLHelper.DIR_COLUMN_SYNCED_SIZE,
			MEGASQLHelper.DIR_COLUMN_NAME,
		};
	
	public DirectorySyncDAO(Context ctx) {
		dbHelper = MEGASQLHelper.getInstance(ctx);
		database = dbHelper.getWritableDatabase();
	}

	public DirectorySync save(DirectorySync directorySync) {
		long insertId = database
				.insert(MEGASQLHelper.DIRS_TABLE, null, toContentValues(directorySync));
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, for example when a NOT
		// NULL column gets null, and that value then becomes the object's id.
		directorySync.setId(insertId);
		return directorySync;
	}
	
	/**
	 * Rewrites every mapped column of the row whose id matches; an id with no row changes nothing.
	 */
	public void update(DirectorySync directorySync) {
		database.update(MEGASQLHelper.DIRS_TABLE,
				toContentValues(directorySync),
				MEGASQLHelper.ID + "=" + directorySync.getId(),
				null);
	}
	
	public List<DirectorySync> all(String user) {
        List<DirectorySync> ret = new ArrayList<DirectorySync>();
        Cursor cursor = database.query(MEGASQLHelper.DIRS_TABLE,
                allColumns,
                MEGASQLHelper.DIR_COLUMN_USER_KEY + " = ?",
                new String[] {user},
                null,
                null,
                null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ret.add(fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return ret;
	}
	
	public List<DirectorySync> findByTypeAndUser(SyncType syncType, String user) {
		List<DirectorySync> ret = new ArrayList<DirectorySync>();
		Cursor cursor = database.query(MEGASQLHelper.DIRS_TABLE,
				allColumns, 
				MEGASQLHelper.DIR_COLUMN_SYNC_TYPE + " = ? AND "
				+ MEGASQLHelper.DIR_COLUMN_USER_KEY + " = ?",
				new String[] {syncType.toString(), user},
				null,
				null,
				null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ret.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * Returns the first matching row, or null when none matches.
	 */
	public DirectorySync findByPathTypeAndUser(String path, 
			SyncType syncType, String user) {
		DirectorySync ret = null;
		Cursor cursor = database.query(MEGASQLHelper.DIRS_TABLE,
				allColumns,
				MEGASQLHelper.DIR_COLUMN_SYNC_TYPE + " = ? AND "
				+ MEGASQLHelper.DIR_COLUMN_USER_KEY + " = ? AND "
				+ MEGASQLHelper.DIR_COLUMN_PATH + " = ?",
				new String[] {syncType.toString(), user, path},
				null,
				null,
				null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			ret = fromCursor(cursor);
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * Matches on the remote handle alone, across every user and sync type. It returns null when
	 * nothing matches and closes the cursor in either case.
	 */
	public DirectorySync findByHandle(String remoteHandle) {
		DirectorySync ret = null;
		Cursor c = database.query(MEGASQLHelper.DIRS_TABLE,
				allColumns,
				MEGASQLHelper.DIR_COLUMN_HANDLE + "=?",
				new String[] {remoteHandle},
				null,
				null,
				null);
		try {
			c.moveToFirst();
			if (c.isAfterLast()) return ret;
			ret = fromCursor(c);
		} finally {
			c.close();
		}
		return ret;
	}
	
	/**
	 * The directory row is deleted first, then its file records by dir_id. The schema has no
	 * foreign key, so the second delete is what removes them.
	 */
	public void delete(DirectorySync directorySync) {
		database.delete(MEGASQLHelper.DIRS_TABLE,
				MEGASQLHelper.ID + "=?",
				new String[] {String.valueOf(directorySync.getId())});
		database.delete(MEGASQLHelper.FILES_TABLE,
				MEGASQLHelper.FILE_COLUMN_DIR_ID + "=?",
				new String[] {String.valueOf(directorySync.getId())});		
	}
	
	private DirectorySync fromCursor(Cursor cursor) {
		DirectorySync ret = new DirectorySync();
		ret.setId(cursor.getLong(
				cursor.getColumnIndex(MEGASQLHelper.ID)));
		ret.setPath(cursor.getString(
				cursor.getColumnIndex(MEGASQLHelper.DIR_COLUMN_PATH)));
		ret.setHandle(cursor.getString(
				cursor.getColumnIndex(MEGASQLHelper.DIR_COLUMN_HANDLE)));
		ret.setHighPriority(MEGASQLHelper.intToBoolean(cursor.getInt(cursor.getColumnIndex(
				MEGASQLHelper.DIR_COLUMN_HIGH_PRIORITY))));
		// The sync type is stored as the enum's toString() text and parsed back with valueOf, so
		// the two must agree for every constant or reading throws.
		ret.setSyncType(SyncType.valueOf(cursor.getString(
				cursor.getColumnIndex(MEGASQLHelper.DIR_COLUMN_SYNC_TYPE))));
		ret.setUser(cursor.getString(
				cursor.getColumnIndex(MEGASQLHelper.DIR_COLUMN_USER_KEY)));
		ret.setTotalSize(cursor.getLong(
				cursor.getColumnIndex(MEGASQLHelper.DIR_COLUMN_TOTAL_SIZE)));
		ret.setSyncedSize(cursor.getLong(
				cursor.getColumnIndex(MEGASQLHelper.DIR_COLUMN_SYNCED_SIZE)));
		ret.setName(cursor.getString(
				cursor.getColumnIndex(MEGASQLHelper.DIR_COLUMN_NAME)));
		return ret;
	}
	
	/**
	 * The id is left out, so inserts get an autoincremented key and updates never change it.
	 */
	private ContentValues toContentValues(DirectorySync directorySync) {
		ContentValues vals = new ContentValues();
		vals.put(MEGASQLHelper.DIR_COLUMN_HANDLE, directorySync.getHandle());
		vals.put(MEGASQLHelper.DIR_COLUMN_HIGH_PRIORITY, directorySync.getHighPriority());
		vals.put(MEGASQLHelper.DIR_COLUMN_PATH, directorySync.getPath());
		vals.put(MEGASQLHelper.DIR_COLUMN_SYNC_TYPE, directorySync.getSyncType().toString());
		vals.put(MEGASQLHelper.DIR_COLUMN_USER_KEY, directorySync.getUser());
		vals.put(MEGASQLHelper.DIR_COLUMN_TOTAL_SIZE, directorySync.getTotalSize());
		vals.put(MEGASQLHelper.DIR_COLUMN_SYNCED_SIZE, directorySync.getSyncedSize());
		vals.put(MEGASQLHelper.DIR_COLUMN_NAME, directorySync.getName());
		return vals;
	}

}
