/*
 * Maps FileSync records for synced files and folders to and from the sync_files table, in the same
 * database as the directory records. Each record belongs to a directory sync through dir_id.
 * Lookups combine dir_id with either the local path or the remote handle, so the same path under
 * two directory syncs gives two separate records.
 */
package ba.makrosoft.mega.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ba.makrosoft.mega.model.sync.FileSync;
import ba.makrosoft.mega.model.sync.SourceType;

import java.util.ArrayList;
import java.util.List;

public class FileSyncDAO {
	
	/**
	 * Unlike in DirectorySyncDAO, the database handle here belongs to each instance.
	 */
	private SQLiteDatabase database;
	private MEGASQLHelper dbHelper;
	private String[] allColumns = {
			MEGASQLHelper.ID, 
			MEGASQLHelper.FILE_COLUMN_PATH,
			MEGASQLHelper.FILE_COLUMN_HANDLE,
			MEGASQLHelper.FILE_COLUMN_SYNC_TS,
			MEGASQLHelper.FILE_COLUMN_SIZE,
			MEGASQLHelper.FILE_COLUMN_DIR_ID,
			MEGASQLHelper.FILE_COLUMN_PARENT_HANDLE,
			MEGASQLHelper.FILE_COLUMN_SOURCE_TYPE,
	};
	
	public FileSyncDAO(Context ctx) {
		dbHelper = MEGASQLHelper.getInstance(ctx);
		database = dbHelper.getWritableDatabase();
	}
	
	public FileSync save(FileSync fileSync) {
		long id = database
				.insert(MEGASQLHelper.FILES_TABLE, null, toContentValues(fileSync));
		// Insert returns -1 on failure, and that value then becomes the record's id.
		fileSync.setId(id);
		return fileSync;
	}
	
	public void update(FileSync fileSync) {
		database.update(MEGASQLHelper.FILES_TABLE,
				toContentValues(fileSync),
				MEGASQLHelper.ID + "=" + fileSync.getId(),
				null);
	}
	
	/**
	 * Returns every record of every directory sync, with no filter.
	 */
	public List<FileSync> all() {
		List<FileSync> ret = new ArrayList<FileSync>();
		Cursor cursor = database.query(MEGASQLHelper.FILES_TABLE,
				allColumns,
				null,
				null,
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
	 * Returns the first record with this remote handle in the given directory sync, or null.
	 */
	public FileSync findByHandleAndDirId(String handle, Long dirId) {
		FileSync ret = null;
		Cursor cursor = database.query(MEGASQLHelper.FILES_TABLE,
				allColumns,
				MEGASQLHelper.FILE_COLUMN_HANDLE + " = ? AND "
				+ MEGASQLHelper.FILE_COLUMN_DIR_ID + " = ?",
				new String[] {handle, String.valueOf(dirId)},
				null,
				null,
				null);
		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast()) return ret;
			ret = fromCursor(cursor);
		} finally {
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * The path is matched exactly as stored, so callers must pass the same absolute form that was
	 * used when saving.
	 */
	public FileSync findByPathAndDirId(String path, Long dirId) {
		FileSync ret = null;
		Cursor cursor = database.query(MEGASQLHelper.FILES_TABLE,
				allColumns,
				MEGASQLHelper.FILE_COLUMN_PATH + " = ? AND "
				+ MEGASQLHelper.FILE_COLUMN_DIR_ID + " = ?",
				new String[] {path, String.valueOf(dirId)},
				null,
				null,
				null);
		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast()) return ret;
			ret = fromCursor(cursor);
		} finally {
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Removes every file record of one directory sync but leaves the directory row itself.
	 */
	public void deleteByDirId(Long dirId) {
		database.delete(MEGASQLHelper.FILES_TABLE,
				MEGASQLHelper.FILE_COLUMN_DIR_ID + " = ?",
				new String[] {String.valueOf(dirId)});
	}

	private FileSync fromCursor(Cursor cursor) {
		FileSync ret = new FileSync();
		ret.setId(cursor.getLong(
				cursor.getColumnIndex(MEGASQLHelper.ID)));
		ret.setPath(cursor.getString(
				cursor.getColumnIndex(MEGASQLHelper.FILE_COLUMN_PATH)));
		ret.setHandle(cursor.getString(
				cursor.getColumnIndex(MEGASQLHelper.FILE_COLUMN_HANDLE)));
		ret.setSyncedTs(cursor.getLong(
				cursor.getColumnIndex(MEGASQLHelper.FILE_COLUMN_SYNC_TS)));
		ret.setFileSize(cursor.getLong(
				cursor.getColumnIndex(MEGASQLHelper.FILE_COLUMN_SIZE)));
		ret.setDirId(cursor.getLong(
				cursor.getColumnIndex(MEGASQLHelper.FILE_COLUMN_DIR_ID)));
		ret.setParentHandle(cursor.getString(
				cursor.getColumnIndex(MEGASQLHelper.FILE_COLUMN_PARENT_HANDLE)));
		// The source type is parsed with valueOf from the toString() text written by
		// toContentValues; text that names no constant throws IllegalArgumentException.
		ret.setSourceType(SourceType.valueOf(cursor.getString(
				cursor.getColumnIndex(MEGASQLHelper.FILE_COLUMN_SOURCE_TYPE))));
		return ret;
	}
	
	/**
	 * Every column except the id is written, so update overwrites all stored fields with the
	 * object's current values. A null in a NOT NULL column makes the write fail.
	 */
	private ContentValues toContentValues(FileSync fileSync) {
		ContentValues vals = new ContentValues();
		
		vals.put(MEGASQLHelper.FILE_COLUMN_PATH, fileSync.getPath());
		vals.put(MEGASQLHelper.FILE_COLUMN_HANDLE, fileSync.getHandle());
		vals.put(MEGASQLHelper.FILE_COLUMN_SYNC_TS, fileSync.getSyncedTs());
		vals.put(MEGASQLHelper.FILE_COLUMN_SIZE, fileSync.getFileSize());
		vals.put(MEGASQLHelper.FILE_COLUMN_DIR_ID, fileSync.getDirId());
		vals.put(MEGASQLHelper.FILE_COLUMN_PARENT_HANDLE, fileSync.getParentHandle());
		vals.put(MEGASQLHelper.FILE_COLUMN_SOURCE_TYPE, fileSync.getSourceType().toString());
		
		return vals;
	}
}
