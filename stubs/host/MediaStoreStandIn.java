/*
 * Stand-in for the phone's media store (authority "media"), which belongs to the host and which
 * Robolectric lacks. The start class and the tests register it; the app's manifest never names it.
 * It keeps the audio rows of the "external" and "internal" volumes in SQLite
 * (content://media/<volume>/audio/media[/<id>]), with the columns the app and RingtoneManager use.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : new String[]{"external", "internal"}) {
            db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _data TEXT, _display_name TEXT, title TEXT, _size INTEGER,"
                    + " mime_type TEXT, duration INTEGER, date_added INTEGER,"
                    + " date_modified INTEGER, is_music INTEGER DEFAULT 0,"
                    + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
        }
        return true;
    }

    private static String table(Uri uri) {
        String volume = uri.getPathSegments().get(0);
        if (!volume.equals("external") && !volume.equals("internal")) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return volume;
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    /** An item uri selects its row by _id, before the caller's selection. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int length = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[length + 1];
        args[0] = uri.getLastPathSegment();
        if (length > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor c = db.query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** The row's mime type; as the phone's store, it takes it from an .mp3 file's name. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String data = values.getAsString("_data");
        if (!values.containsKey("mime_type") && data != null && data.endsWith(".mp3")) {
            values.put("mime_type", "audio/mpeg");
        }
        long id = db.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        if (!isItem(uri)) {
            return "vnd.android.cursor.dir/audio";
        }
        Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The app neither deletes nor updates media rows. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }
}
