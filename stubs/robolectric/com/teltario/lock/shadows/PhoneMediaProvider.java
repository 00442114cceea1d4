/*
 * Stand-in for the phone's media provider (Android 4.x) under Robolectric, a device that is not
 * rebuilt: its files table takes the _data paths apps write, where Robolectric's FakeMediaProvider
 * follows SDK 35 and refuses them. A run registers it for MediaStore.AUTHORITY
 * (Robolectric.setupContentProvider); every uri is the files table.
 */
package com.teltario.lock.shadows;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhoneMediaProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, parent INTEGER, format INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A row id at the end of the uri narrows nothing here, unlike the real media provider;
        // only the selection does.
        return mDb.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("files", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("files", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
