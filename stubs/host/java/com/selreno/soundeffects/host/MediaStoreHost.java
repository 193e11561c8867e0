package com.selreno.soundeffects.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * Host side (test scope): stand-in for the device's media store, audio part, under the "media"
 * authority, as a device keeps it for an app targeting an SDK under 23: rows of content://media/
 * <volume>/audio/media with the caller's own _data path. Robolectric's FakeMediaProvider follows
 * newer devices (it refuses a _data value and a delete that matches nothing), so it can't take the
 * app's delete-then-insert of a ringtone.
 */
public class MediaStoreHost extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    /** Registers the media store for the running app. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // Every volume shares one table here, while a device keeps internal and external audio
        // apart.
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        // The database is in memory, so rows last only while this provider lives, unlike a
        // device's media store.
        db = SQLiteDatabase.create(null);
        // Only these columns exist; a query naming another media store column, such as duration,
        // throws here, while a device has it.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " mime_type TEXT, artist TEXT, is_ringtone INTEGER, is_notification INTEGER,"
                + " is_alarm INTEGER, is_music INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] where = where(uri, selection, selectionArgs);
        return db.query("audio", projection, where[0], args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        if (matcher.match(uri) == AUDIO) {
            return "vnd.android.cursor.dir/audio";
        }
        Cursor row = query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null);
        try {
            return row.moveToFirst() ? row.getString(0) : null;
        } finally {
            row.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != AUDIO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", where(uri, selection, selectionArgs)[0], args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("audio", values, where(uri, selection, selectionArgs)[0], args(uri, selectionArgs));
    }

    /** The caller's selection, narrowed to the row an item URI names. */
    private String[] where(Uri uri, String selection, String[] selectionArgs) {
        switch (matcher.match(uri)) {
        case AUDIO:
            return new String[] { selection };
        case AUDIO_ID:
            return new String[] { selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?" };
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        if (matcher.match(uri) != AUDIO_ID) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        for (int i = 0; i < n; i++) {
            args[i] = selectionArgs[i];
        }
        args[n] = uri.getLastPathSegment();
        return args;
    }
}
