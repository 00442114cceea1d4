/*
 * Exercises AppLockService under Robolectric through ShadowActivityManagerNative: creating the
 * service registers a task watcher, front() fakes a change of front task, and the next started
 * activity shows whether a Guard screen was asked for. setUp records MAIL as locked under the
 * label "Mail" and makes HOME look like a launcher. Each test then checks one path, from a guarded
 * app in front to switching the lock off.
 */
package com.teltario.lock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.teltario.lock.TestApps;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.receiver.PackageRemoveReceiver;
import com.teltario.lock.shadows.ShadowActivityManagerNative;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    static final String MAIL = "com.example.mail", HOME = "com.example.home";
    Application app;
    ContentResolver resolver;
    ActivityManager am;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        AppLock.Secure.putString(resolver, "password", "1234");
        // Puts MAIL in the locked-app store; every Guard start asserted below depends on this
        // entry.
        AppLock.LockedApp.putString(resolver, MAIL, "1", "1");
        TestApps.installPackage(MAIL, "Mail");
        ComponentName home = new ComponentName(HOME, HOME + ".Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        // HOME's activity answers MAIN with the HOME and DEFAULT categories, so it looks like a
        // launcher to the service; the exemption and launcher-task checks need that.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    @After
    public void tearDown() {
        // The watcher list and the temporary unlock are both static, so without this a watcher or
        // unlock from one test would reach the next.
        ShadowActivityManagerNative.reset();
        am.setTemporalUnlockedApp(null);
    }

    /** Brings a task to the front, as the phone does, and returns the Guard start it caused. */
    private Intent front(int id, String top, String base) throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = id;
        task.topActivity = new ComponentName(top, top + ".Main");
        task.baseActivity = new ComponentName(base, base + ".Main");
        // The list holds only this task, so it is the front one.
        shadowOf(am).setTasks(Arrays.asList(task));
        ShadowActivityManagerNative.frontTaskChanged();
        shadowOf(Looper.getMainLooper()).idle(); // the service checks on its main thread
        // Null when nothing was started; reading it also takes it off the queue, so each call sees
        // only its own start.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void lockedAppInFrontStartsGuard() throws Exception {
        Robolectric.buildService(AppLockService.class).create();
        assertEquals(1, ShadowActivityManagerNative.getWatchers().size());

        Intent guard = front(7, MAIL, MAIL);
        assertEquals("com.teltario.lock.GUARD", guard.getAction());
        assertEquals("Mail", guard.getStringExtra("applocker_label"));
        assertEquals(MAIL, guard.getStringExtra("applocker_package_name"));
        // The id 7 passed to front() comes back as taskid; top and base are both MAIL, so this is
        // not a launcher task, and the default of true proves the extra is really set.
        assertEquals(7, guard.getIntExtra("taskid", -1));
        assertFalse(guard.getBooleanExtra("islaunchertask", true));
    }

    @Test
    public void noGuardForThisAppLaunchersOrUnlockedApp() throws Exception {
        // HOME and this app are locked too, so the missing Guards below come from the exemptions
        // and not from missing entries.
        AppLock.LockedApp.putString(resolver, HOME, "1", "1");
        AppLock.LockedApp.putString(resolver, app.getPackageName(), "1", "1");
        Robolectric.buildService(AppLockService.class).create();

        am.setTemporalUnlockedApp(MAIL);
        assertNull(front(1, MAIL, MAIL));
        assertNull(front(2, app.getPackageName(), app.getPackageName()));
        assertNull(front(3, HOME, HOME));
        // The later changes of front app have dropped the unlock.
        assertFalse(am.isTemporalUnlockedApp(MAIL));
        // a locked app started on the launcher's own task
        assertTrue(front(3, MAIL, HOME).getBooleanExtra("islaunchertask", false));
    }

    @Test
    public void removedAppIsNoLongerGuarded() throws Exception {
        Robolectric.buildService(AppLockService.class).create();
        // The receiver is called directly, and the idle lets whatever it posted to the main looper
        // run before the check.
        new PackageRemoveReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAIL)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(front(5, MAIL, MAIL));
    }

    @Test
    public void screenOffClearsTemporaryUnlock() throws Exception {
        Robolectric.buildService(AppLockService.class).create();
        am.setTemporalUnlockedApp(MAIL);
        assertNull(front(4, MAIL, MAIL));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(am.isTemporalUnlockedApp(MAIL));
        // No front() call followed the screen off, yet a Guard for MAIL was started, with task 4
        // still the only running task.
        assertEquals(MAIL, shadowOf(app).getNextStartedActivity().getStringExtra("applocker_package_name"));
    }

    @Test
    public void switchingLockOffDropsWatcher() throws Exception {
        Robolectric.buildService(AppLockService.class).create();
        // Writing the setting through the store is enough; idling lets the service react on the
        // main looper and unregister its watcher.
        AppLock.Secure.putString(resolver, "enable_applock", "0");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowActivityManagerNative.getWatchers().isEmpty());
    }
}
