/*
 * Exposes DatabaseHelper's three tables through one authority: the URI path picks the table via a
 * UriMatcher, and every operation passes the caller's selection and values to SQLite unchanged.
 * Writes notify observers of the table URI only when at least one row changed. Queries use the
 * readable database and writes the writable one, both from a helper opened for the current user.
 */
package com.teltario.lock.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.UserHandle;

/**
 * Serves the tables of DatabaseHelper; each URI path is its table name.
 */
public class AppLockProvider extends ContentProvider {
	/**
	 * The index of each name doubles as its UriMatcher code, so getTable maps a match straight
	 * back to the table; reordering the array keeps both in step.
	 */
	private static final String[] TABLES = { "secure", "locked_apps", "hidden_files" };
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < TABLES.length; i++) {
			sUriMatcher.addURI(AppLock.AUTHORITY, TABLES[i], i);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// The helper is built with the calling process's user id, so each user gets its own
		// database.
		mOpenHelper = new DatabaseHelper(getContext(), UserHandle.myUserId());
		return true;
	}

	private static String getTable(Uri uri) {
		int match = sUriMatcher.match(uri);
		// Only the bare table path matches, so a row URI such as .../secure/5 from insert, or any
		// unknown path, throws here.
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + getTable(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String table = getTable(uri);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The cursor goes back open; closing it is the caller's job, as Secure.getString does.
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getTable(uri);
		long rowId = mOpenHelper.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure; null tells the caller and skips the change
		// notification.
		if (rowId < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
		String table = getTable(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		// One transaction makes the whole batch a single commit; a row whose insert returns -1 is
		// counted out but does not roll back the others.
		db.beginTransaction();
		try {
			for (ContentValues values : valuesArray) {
				if (db.insert(table, null, values) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// One notification covers the whole batch, and none is sent when every insert failed.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = getTable(uri);
		int count = mOpenHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = getTable(uri);
		int count = mOpenHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}
}
