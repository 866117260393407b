/*
 * Maps each of the two content uris to a DbHelper table and runs queries, inserts, deletes and
 * updates directly against it, passing selections through unchanged. Queries register their cursor
 * on the uri they came from, and each write calls notifyChange on the uri it was given, which is
 * how cursors and loaders over that uri learn to reload.
 */
package com.gmail.at.stolea.ringtonesroulette.misc;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves DbHelper's two tables: the playlists and the songs of each playlist. Cursors watch the
 * uri they were read from, and every write notifies it, so loaders reload.
 */
public class RingtonesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.gmail.at.stolea.ringtonesroulette.provider";
    public static final Uri CONTENT_URI_PLAYLISTS = Uri.parse("content://" + AUTHORITY + "/playlists");
    public static final Uri CONTENT_URI_PL_CONTENT = Uri.parse("content://" + AUTHORITY + "/playlist_content");

    private DbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        return true;
    }

    /**
     * Matches the whole uri exactly, so a uri with an id appended, such as the one insert returns,
     * is rejected with IllegalArgumentException.
     */
    private static String getTable(Uri uri) {
        if (CONTENT_URI_PLAYLISTS.equals(uri)) {
            return DbHelper.TABLE_PLAYLISTS;
        } else if (CONTENT_URI_PL_CONTENT.equals(uri)) {
            return DbHelper.TABLE_PL_SONGS;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor c = dbHelper.getReadableDatabase().query(getTable(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is
        // appended to the returned uri as it is.
        long id = dbHelper.getWritableDatabase().insert(getTable(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection and arguments go straight to SQLite; a null selection deletes every row of the
        // table.
        int count = dbHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(getTable(uri), values, selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
