/*
 * Verifies AppLockIntentService end to end. Given an "appLock_map" of package names to booleans
 * and a launcher PendingIntent, it stores each entry in LockedApp as "1" or "0". The observer sees
 * a single change notice for both rows, and sending the PendingIntent launches Start.
 */
package com.teltario.lock.service;

import static com.teltario.lock.TestApps.locked;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.ContentObserver;

import com.teltario.lock.activity.Start;
import com.teltario.lock.provider.AppLock;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLockIntentServiceTest {
    @Test
    public void launcherMapIsStoredInOneBulkInsertThenItsPendingIntentIsSent() {
        Application app = RuntimeEnvironment.getApplication();
        int[] changes = { 0 };
        app.getContentResolver().registerContentObserver(AppLock.LockedApp.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        map.put("com.example.a", true);
        map.put("com.example.b", false);
        Intent launch = new Intent(app, Start.class);
        // The map carries one true and one false entry, so both stored values are checked.
        Intent intent = new Intent(app, AppLockIntentService.class).putExtra("appLock_map", map)
                .putExtra("launcher_pending_intent",
                        PendingIntent.getActivity(app, 0, launch, PendingIntent.FLAG_IMMUTABLE));

        // onHandleIntent is called on the created service directly, so the work finishes on the
        // test thread before the assertions.
        Robolectric.buildService(AppLockIntentService.class, intent).create().get().onHandleIntent(intent);

        assertEquals("1", locked("com.example.a"));
        assertEquals("0", locked("com.example.b"));
        // Two rows with one notice shows they were written in a single bulk insert rather than row
        // by row.
        assertEquals(1, changes[0]);
        // Robolectric records the activity started by sending the PendingIntent, and its component
        // must be Start.
        assertEquals(launch.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    }
}
