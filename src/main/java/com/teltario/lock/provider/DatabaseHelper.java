/*
 * Creates and migrates the SQLite store that holds the lock settings, the locked-app list and the
 * hidden-file list, with one database per Android user. The constructor picks the file path for
 * the user. onCreate builds all three tables and seeds the defaults. onUpgrade walks an old schema
 * forward one version at a time, and its steps reuse the same table helper as a fresh install.
 */
package com.teltario.lock.provider;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.UserHandle;
import android.util.Log;

import com.teltario.analytics.AnalyticsDatabaseUtils;
import com.teltario.lock.utils.AsusTracker;
import com.teltario.lock.utils.PasswordInputFilter;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "applock.db";
	private static final int DATABASE_VERSION = 5;
	private StringBuilder mStringBuilder = new StringBuilder();
	private Context mContext;	
	private int mUserHandle;

	/**
	 * Reads the value column of the first row whose name matches. It returns null when no row
	 * matches or the query gives no cursor, and the cursor is closed even if reading fails.
	 */
	private static String getValue(SQLiteDatabase db, String table, String name) {
		String rst = null;

		Cursor cur = db.query(table, new String[] {
				"name", "value" }, "name=?", new String[] { name }, null, null,
				null);

		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					rst = cur.getString(1);
				}
			} finally {
				cur.close();
			}
		}
		return rst;

	}

	/**
	 * The owner user keeps the bare name, which SQLiteOpenHelper places in the app's own database
	 * directory. Any other user gets a full path under that user's system directory, so each user
	 * has a separate file.
	 */
	private static String dbNameForUser(final int userId) {
		if (userId == UserHandle.USER_OWNER) {
			return DATABASE_NAME;
		} else {
			return new File(Environment.getUserSystemDirectory(userId),
					DATABASE_NAME).getPath();
		}

	}

	public DatabaseHelper(Context context, int userHandle) {
		super(context, dbNameForUser(userHandle), null, DATABASE_VERSION);
		mUserHandle = userHandle;
		mContext = context;
	}

	public void onCreate(SQLiteDatabase db) {
		// UNIQUE ON CONFLICT REPLACE on name makes every insert an upsert: writing an existing
		// name replaces the old row, so settings are keyed by name alone.
		db.execSQL("CREATE TABLE secure (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "name TEXT UNIQUE ON CONFLICT REPLACE," + "value TEXT" + ");");

		db.execSQL("CREATE TABLE locked_apps ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name TEXT UNIQUE ON CONFLICT REPLACE,"
				+ "value TEXT default 0,"
				+ "enabled TEXT default 1"
				+ ");");

		createHiddenFileTableInTransaction(db);
		
		// A fresh database starts with the lock and notification blocking both switched on.
		ContentValues values = new ContentValues();

		values.put("name", "enable_applock");
		values.put("value", 1);
		db.insert("secure", "name", values);

		values.clear();

		values.put("name", "block_notification");
		values.put("value", 1);
		db.insert("secure", "name", values);
		
		PackageManager pm = mContext.getPackageManager();

		// Only the owner user's first creation hides the launcher entry and turns off the update
		// receiver; other users' databases leave those components unchanged.
		if (mUserHandle == UserHandle.USER_OWNER) {
			Log.d("AppLockProvider", "Disable applock launcher by ower user");
			pm.setComponentEnabledSetting(
					new ComponentName("com.teltario.lock",
						"com.teltario.lock.activity.Start"), 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			pm.setComponentEnabledSetting(
					new ComponentName("com.teltario.lock",
						"com.teltario.lock.receiver.UpdateReceiver"), 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		} 
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("AppLockProvider", "Upgrading database from version " + oldVersion
				+ " to " + newVersion);

		// Versions below 1 are treated as 1, and each later step then runs in turn until
		// newVersion. For example, from 2 to 5, steps 2, 3 and 4 run and upgradeVersion ends at 5.
		int upgradeVersion = oldVersion;
		if (upgradeVersion <= 1) {
			upgradeVersion = 1;
		}
		
		if (upgradeVersion == 1 && upgradeVersion < newVersion) {
			String pwd = getValue(db, "secure", "password");
			// When the stored password fails the filter, it is blanked and the lock is switched
			// off; the upsert on name replaces the existing rows.
			if ( ! PasswordInputFilter.isValid(pwd)) {
				ContentValues values = new ContentValues();

				values.put("name", "password");
				values.put("value", "");
				db.insert("secure", "name", values);

				values.clear();

				values.put("name", "enable_applock");
				values.put("value", 0);
				db.insert("secure", "name", values);
			}
			upgradeVersion ++;
		}
		
		if (upgradeVersion == 2 && upgradeVersion < newVersion) {
			// Version 2 databases lack the hidden_files table, which onCreate builds directly for
			// fresh installs.
			createHiddenFileTableInTransaction(db);
			upgradeVersion ++;
		}

		if (upgradeVersion == 3 && upgradeVersion < newVersion) {
			db.delete("locked_apps", "name=?", new String[] {
						"com.teltario.maxxaudio" });

			upgradeVersion ++;
		}

		if (upgradeVersion == 4 && upgradeVersion < newVersion) {
			// The analytics reset runs only when AsusTracker.isUser is set, but the version
			// advances either way.
			if (AsusTracker.isUser) {
				AnalyticsDatabaseUtils.clearDatabase(mContext, "2.0beta5");
			}
			upgradeVersion ++;
		}
		
		
	}

	/**
	 * Shared by onCreate and the version 2 step, so both produce the same schema. It issues a
	 * single CREATE statement and opens no transaction itself.
	 */
	private void createHiddenFileTableInTransaction(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE hidden_files (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
				"name TEXT UNIQUE ON CONFLICT REPLACE," + "" +
				"value TEXT default 1" + 
				");");
	}

}
