/*
 * Clients reach AppLockProvider through these static helpers. Each nested class holds one table's
 * content URI and builds ContentValues with name and value columns (LockedApp adds enabled). Reads
 * go through Secure.getString, which queries a single value by name. Writes always insert, and
 * deletes remove every row with the given name. The class also holds the package list that lock
 * lists exclude and the check on the stored password.
 */
package com.teltario.lock.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.lock.utils.PasswordInputFilter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Contract of AppLockProvider: one name/value table per nested class.
 */
public final class AppLock {
	public static final String AUTHORITY = "com.teltario.lock.provider";

	/**
	 * Packages that AppLockService never guards, so a lock list never offers them.
	 */
	private static final String[] FILTER_PACKAGES = {
		"com.teltario.lock", "com.teltario.services", "android" };

	public static ArrayList<String> getFilterPackage() {
		// Returns a new list on every call, so a caller may add or remove entries without touching
		// FILTER_PACKAGES.
		return new ArrayList<String>(Arrays.asList(FILTER_PACKAGES));
	}

	public static boolean hasValidAppLockerPassword(Context context) {
		// The password row is read through Secure.getString, so PasswordInputFilter.isValid
		// receives null when no password has been stored.
		return PasswordInputFilter.isValid(Secure.getString(context.getContentResolver(), "password"));
	}

	private static void removeRecord(ContentResolver resolver, Uri uri, String name) {
		// The selection matches on name alone, so every row with that name is removed, not just
		// one.
		resolver.delete(uri, "name=?", new String[] { name });
	}

	public static final class Secure {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/secure");

		/**
		 * Returns null when the name has no row.
		 */
		public static String getString(ContentResolver resolver, String name) {
			String value = null;
			// Only the value column is asked for, which is why the loop below reads column index
			// 0.
			Cursor cur = resolver.query(CONTENT_URI, new String[] { "value" },
					"name=?", new String[] { name }, null);
			if (cur != null) {
				try {
					// Only the first row is read; with several rows for one name, the one the
					// query returns first wins.
					if (cur.moveToFirst()) {
						value = cur.getString(0);
					}
				} finally {
					cur.close();
				}
			}
			return value;
		}

		public static boolean getBoolean(ContentResolver resolver, String name) {
			// Only the exact string "1" counts as true; a missing row, "0" or "true" all give
			// false.
			return "1".equals(getString(resolver, name));
		}

		public static boolean putString(ContentResolver resolver, String name, String value) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("value", value);
			// AppLockProvider returns null when the database insert fails, so false here means
			// nothing was written.
			return resolver.insert(CONTENT_URI, values) != null;
		}
	}

	public static final class LockedApp {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/locked_apps");

		public static void putString(ContentResolver resolver, String name, String value,
				String enabled) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("value", value);
			values.put("enabled", enabled);
			// The insert's result is dropped, so a failed write is not reported to the caller.
			resolver.insert(CONTENT_URI, values);
		}

		public static void removeRecord(ContentResolver resolver, String name) {
			AppLock.removeRecord(resolver, CONTENT_URI, name);
		}
	}

	public static final class HiddenFile {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/hidden_files");

		public static void putRecord(ContentResolver resolver, String name, String value) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("value", value);
			resolver.insert(CONTENT_URI, values);
		}

		public static void removeRecord(ContentResolver resolver, String name) {
			AppLock.removeRecord(resolver, CONTENT_URI, name);
		}
	}
}
