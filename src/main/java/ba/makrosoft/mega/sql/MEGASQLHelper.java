/*
 * Defines the SQLite schema for sync records and hands out one shared helper for the process.
 * sync_dirs holds one row per synced directory and sync_files one per synced item, linked by
 * dir_id to a sync_dirs id. Every column is NOT NULL. The DAOs build their queries from the public
 * table and column name constants.
 */
package ba.makrosoft.mega.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MEGASQLHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "mega.db";
	/**
	 * Raising this makes onUpgrade drop and recreate both tables, losing every stored sync record.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final Object DB_LOCK = new Object();
	private static MEGASQLHelper INSTANCE = null;
	
	public static final String DIRS_TABLE = "sync_dirs";
	public static final String ID = "_id";
	public static final String DIR_COLUMN_PATH = "path";
	public static final String DIR_COLUMN_HANDLE = "handle";
	public static final String DIR_COLUMN_USER_KEY = "user";
	public static final String DIR_COLUMN_HIGH_PRIORITY = "high_priority";
	public static final String DIR_COLUMN_SYNC_TYPE = "sync_type";
	public static final String DIR_COLUMN_TOTAL_SIZE = "total_size";
	public static final String DIR_COLUMN_SYNCED_SIZE = "synced_size";
	public static final String DIR_COLUMN_NAME = "name";
	private static final String CREATE_DIRS_TABLE = "create table "
			+ DIRS_TABLE + "(" + ID
			+ " integer primary key autoincrement, "
			+ DIR_COLUMN_PATH + " text not null, "
			+ DIR_COLUMN_USER_KEY + " text not null, "
			+ DIR_COLUMN_HANDLE + " text not null, "
			+ DIR_COLUMN_HIGH_PRIORITY + " integer not null, "
			+ DIR_COLUMN_SYNC_TYPE + " text not null, "
			+ DIR_COLUMN_TOTAL_SIZE + " integer not null, "
			+ DIR_COLUMN_SYNCED_SIZE + " integer not null, "
			+ DIR_COLUMN_NAME + " text not null"
			+ ");";
	
	public static final String FILES_TABLE = "sync_files";
	public static final String FILE_COLUMN_PATH = "path";
	public static final String FILE_COLUMN_HANDLE = "handle";
	public static final String FILE_COLUMN_SYNC_TS = "synced_ts";
	public static final String FILE_COLUMN_SIZE = "size";
	public static final String FILE_COLUMN_DIR_ID = "dir_id";
	public static final String FILE_COLUMN_PARENT_HANDLE = "parent_handle";
	public static final String FILE_COLUMN_SOURCE_TYPE = "source_type";
	/**
	 * dir_id carries no foreign key, so deleting a directory row does not remove its file rows by
	 * itself.
	 */
	private static final String CREATE_FILES_TABLE = "create table "
			+ FILES_TABLE + "(" + ID
			+ " integer primary key autoincrement, "
			+ FILE_COLUMN_PATH + " text not null, "
			+ FILE_COLUMN_HANDLE + " text not null, "
			+ FILE_COLUMN_SYNC_TS + " integer not null, "
			+ FILE_COLUMN_SIZE + " integer not null, "
			+ FILE_COLUMN_DIR_ID + " integer not null, "
			+ FILE_COLUMN_PARENT_HANDLE + " text not null,"
			+ FILE_COLUMN_SOURCE_TYPE + " text not null"
			+ ");";
	
	private MEGASQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Only the context passed on the first call is used; later calls return the same instance. The
	 * lock stops two threads from each creating one.
	 */
	public static MEGASQLHelper getInstance(Context ctx) {
		synchronized (DB_LOCK) {
			if (INSTANCE == null) INSTANCE = new MEGASQLHelper(ctx);
			return INSTANCE;
		}
	}
	
	/**
	 * SQLiteOpenHelper calls this once, when the database file does not yet exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_DIRS_TABLE);
		database.execSQL(CREATE_FILES_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MEGASQLHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + DIRS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + FILES_TABLE);
		onCreate(db);
	}
	
	/**
	 * Null counts as false, so it maps to 0.
	 */
	public static int booleanToInt(Boolean b) {
		return Boolean.TRUE.equals(b) ?  1 : 0;
	}
	
	/**
	 * Any nonzero value is true: 1 and -1 both give true, and 0 gives false.
	 */
	public static Boolean intToBoolean(int i) {
		return i != 0 ?  true : false;
	}
}
