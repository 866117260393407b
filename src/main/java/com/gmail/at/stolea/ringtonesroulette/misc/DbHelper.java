/*
 * Defines and creates the SQLite schema behind the playlists: one table of playlists with a name,
 * a stored ringtone count and a type, and one table of playlist entries that each reference a
 * playlist id and carry a ringtone URI, a display name and a position. The column-name constants
 * are shared with the queries in ChangeRingtoneService, so renaming one changes both the schema
 * and those queries.
 */
package com.gmail.at.stolea.ringtonesroulette.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

	public static final String TABLE_PLAYLISTS = "table_playlists";
	public static final String C_PLAYLIST_ID = BaseColumns._ID;
	public static final String C_PLAYLIST_NAME = "playlist_name";
	public static final String C_RINGTONES_COUNT = "ringtones_count"; 
    public static final String C_PLAYLIST_TYPE = "playlist_type"; 


	public static final String TABLE_PL_SONGS = "table_playlist_songs";
	public static final String C_PL_SONGS_ID = BaseColumns._ID;
	public static final String C_PL_ID = "playlist_id";
	public static final String C_RINGTONE_URI = "ringtone_uri";
	public static final String C_RINGTONE_NAME = "ringtone_name";
	public static final String C_ORDER_IN_PLAYLIST = "order_in_playlist"; 
	
	/**
	 * Raising this number makes onUpgrade run on installed databases, which discards all stored
	 * playlists.
	 */
	private static final int VERSION = 6;
	private static final String DB_NAME = "shuffler_db"; 
	
    private static final String TAG = "DbHelper";
	
	public DbHelper(Context context)
	{
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql = String.format("CREATE TABLE %s (%s integer primary key autoincrement, %s text, %s integer, %s integer)", 
								TABLE_PLAYLISTS, C_PLAYLIST_ID, C_PLAYLIST_NAME, C_RINGTONES_COUNT, C_PLAYLIST_TYPE);
         
        db.execSQL(sql);
         
        sql = String.format("CREATE TABLE %s (%s integer primary key autoincrement, %s integer, %s text, %s text, %s integer)",
                        TABLE_PL_SONGS, C_PL_SONGS_ID, C_PL_ID, C_RINGTONE_URI, C_RINGTONE_NAME, C_ORDER_IN_PLAYLIST);
         
        db.execSQL(sql);
		Log.d(TAG, "onCreate " + sql);
	}
	
	@Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	     // Upgrades do not migrate: both tables are dropped and rebuilt empty, whatever the old
	     // and new versions are.
	     String sql = "drop table if exists " + TABLE_PLAYLISTS;
	         db.execSQL(sql);
	         sql = "drop table if exists " + TABLE_PL_SONGS;
	         db.execSQL(sql);
	         onCreate(db);
	         Log.d(TAG, "onUpgrade from " + oldVersion +" to " + newVersion);
	 }

}
