/*
 * Exercises the AppLock provider through the ContentResolver: the default Secure values, change
 * notices per table, and DatabaseHelper upgrades. upgradeFrom writes a database with the schema
 * and rows an older version left, stamps that version, and reopens it through DatabaseHelper. The
 * helper then brings it to version 5 before the assertions read it back.
 */
package com.teltario.lock.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings store, its defaults, its change notices and its upgrades. */
@RunWith(RobolectricTestRunner.class)
public class AppLockStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void storeKeepsDefaultsAndReplacesRepeatedNames() {
        // These defaults are returned before any row is written, and with no password the app has
        // no valid locker password.
        assertTrue(AppLock.Secure.getBoolean(resolver, "enable_applock"));
        assertTrue(AppLock.Secure.getBoolean(resolver, "block_notification"));
        assertFalse(AppLock.Secure.getBoolean(resolver, "block_widgets"));
        assertNull(AppLock.Secure.getString(resolver, "password"));
        assertFalse(AppLock.hasValidAppLockerPassword(app));

        // putString reports success with true, and the stored "0" then reads back as false.
        assertTrue(AppLock.Secure.putString(resolver, "enable_applock", "0"));
        assertFalse(AppLock.Secure.getBoolean(resolver, "enable_applock"));
        AppLock.Secure.putString(resolver, "password", "1234");
        assertTrue(AppLock.hasValidAppLockerPassword(app));
        // After the two writes the table holds exactly three rows.
        Cursor cur = resolver.query(AppLock.Secure.CONTENT_URI, null, null, null, null);
        assertEquals(3, cur.getCount());
        cur.close();
    }

    @Test
    public void observersAreToldOfEachChange() {
        // One counter per table, indexed like uris.
        final int[] changes = new int[3];
        Uri[] uris = { AppLock.Secure.CONTENT_URI, AppLock.LockedApp.CONTENT_URI, AppLock.HiddenFile.CONTENT_URI };
        for (int i = 0; i < uris.length; i++) {
            final int table = i;
            // Descendant notices are included, so changes reported on row URIs also count.
            resolver.registerContentObserver(uris[i], true, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changes[table]++;
                }
            });
        }
        AppLock.Secure.putString(resolver, "block_widgets", "1");
        AppLock.LockedApp.putString(resolver, "com.example.mail", "1", "1");
        AppLock.HiddenFile.putRecord(resolver, "/sdcard/a.jpg", "1");
        Cursor cur = resolver.query(AppLock.LockedApp.CONTENT_URI, new String[] { "value" },
                "name like ?", new String[] { "com.example.%" }, null);
        assertTrue(cur.moveToFirst());
        assertEquals("1", cur.getString(0));
        cur.close();

        AppLock.LockedApp.removeRecord(resolver, "com.example.mail");
        AppLock.HiddenFile.removeRecord(resolver, "/sdcard/a.jpg");
        // The single Secure write gives 1. LockedApp and HiddenFile each get one write and one
        // remove, giving 2. Queries add nothing.
        assertEquals(1, changes[0]);
        assertEquals(2, changes[1]);
        assertEquals(2, changes[2]);
        cur = resolver.query(AppLock.HiddenFile.CONTENT_URI, null, null, null, null);
        assertEquals(0, cur.getCount());
        cur.close();
    }

    /** Creates the database as version {@code version} left it, then opens it as the app does. */
    public static SQLiteDatabase upgradeFrom(int version, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // The old tables are built with raw SQL on the same file name DatabaseHelper opens.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("applock.db"), null);
        old.execSQL("CREATE TABLE secure (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)");
        old.execSQL("CREATE TABLE locked_apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT default 0, enabled TEXT default 1)");
        // Versions below 3 have no hidden_files table, so the upgrade has to create it.
        if (version >= 3) {
            old.execSQL("CREATE TABLE hidden_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT default 1)");
        }
        // The password is bound as an argument so values with spaces are stored as given.
        old.execSQL("INSERT INTO secure (name, value) VALUES ('enable_applock', '1'), ('password', ?)", new Object[] { password });
        old.execSQL("INSERT INTO locked_apps (name, value) VALUES ('com.teltario.maxxaudio', '1')");
        old.setVersion(version);
        old.close();
        // Opening the helper for writing triggers the upgrade from the stamped version.
        return new DatabaseHelper(app, 0).getWritableDatabase();
    }

    private static String value(SQLiteDatabase db, String name) {
        return DatabaseUtils.stringForQuery(db, "SELECT value FROM secure WHERE name=?", new String[] { name });
    }

    @Test
    public void upgradesFromEachOldVersion() {
        // Every version ends at 5 with an empty hidden_files table. A version-1 password "12 34"
        // comes back as "" and enable_applock as "0". The locked_apps row survives only from
        // version 4.
        for (int version = 1; version <= 4; version++) {
            SQLiteDatabase db = upgradeFrom(version, version == 1 ? "12 34" : "1234");
            assertEquals(5, db.getVersion());
            assertEquals(version == 1 ? "" : "1234", value(db, "password"));
            assertEquals(version == 1 ? "0" : "1", value(db, "enable_applock"));
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "hidden_files"));
            assertEquals(version == 4 ? 1 : 0, DatabaseUtils.queryNumEntries(db, "locked_apps"));
            db.close();
            // The file must exist to be deleted, and removing it lets the next version start from
            // nothing.
            assertTrue(app.deleteDatabase("applock.db"));
        }

        // A version-1 password without a space survives along with enable_applock, so the clearing
        // above depends on the stored value and not on version 1 alone.
        SQLiteDatabase db = upgradeFrom(1, "1234");
        assertEquals("1234", value(db, "password"));
        assertEquals("1", value(db, "enable_applock"));
        db.close();
    }
}
