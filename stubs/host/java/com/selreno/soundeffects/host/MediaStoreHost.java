package com.selreno.soundeffects.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;

/**
 * Host side (test scope): the device's media provider under the "media" authority. It hands on to
 * Robolectric's FakeMediaProvider, except that a delete matching no row removes nothing and returns
 * 0, as the device's MediaStore does (the fake throws a SecurityException there, which would stop
 * the app's delete-then-insert of a clip that has no row yet).
 */
public class MediaStoreHost extends ContentProvider {

    private FakeMediaProvider media;

    /** Registers the provider for the running app. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        media = Robolectric.buildContentProvider(FakeMediaProvider.class).create().get();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        return media.query(uri, projection, queryArgs, signal);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return media.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return media.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return media.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor rows = media.query(uri, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null);
        try {
            if (rows == null || rows.getCount() == 0) {
                return 0;
            }
        } finally {
            if (rows != null) {
                rows.close();
            }
        }
        return media.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return media.update(uri, values, selection, selectionArgs);
    }
}
