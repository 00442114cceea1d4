/*
 * Checks three broadcast receivers. A boot broadcast starts AppLockService only once a password is
 * stored. UpdateReceiver leaves the Start entry in its default state and disables itself.
 * PackageRemoveReceiver drops a removed package's LockedApp row unless the removal is part of a
 * replace. TestApps.locked reads a package's stored value, or null when its row is gone.
 */
package com.teltario.lock.receiver;

import static com.teltario.lock.TestApps.locked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.teltario.lock.activity.Start;
import com.teltario.lock.provider.AppLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceOnlyWithAPassword() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the main looper delivers the broadcast before the started-service queue is
        // checked.
        ShadowLooper.idleMainLooper();
        // Without a password the boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        AppLock.Secure.putString(app.getContentResolver(), "password", "1234");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals("com.teltario.lock.service.AppLockService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void updateReceiverKeepsAnEnabledStartEntryAndDisablesItself() {
        PackageManager pm = app.getPackageManager();
        // The receiver is called directly, so the check does not depend on how the broadcast would
        // be routed.
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getComponentEnabledSetting(new ComponentName(app, Start.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, UpdateReceiver.class)));
    }

    @Test
    public void removedPackageLosesItsRowButNotOnAReplace() {
        AppLock.LockedApp.putString(app.getContentResolver(), "com.example.a", "1", "1");
        AppLock.LockedApp.putString(app.getContentResolver(), "com.example.b", "1", "1");
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.a"));
        // Robolectric registers manifest receivers without their data scheme, so a package: broadcast
        // cannot reach this one: it gets the phone's intent directly.
        new PackageRemoveReceiver().onReceive(app, new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        // With EXTRA_REPLACING set, the row is kept.
        assertEquals("1", locked("com.example.a"));
        new PackageRemoveReceiver().onReceive(app, removed);
        assertNull(locked("com.example.a"));
        // Only the named package's row goes; the other locked app is untouched.
        assertEquals("1", locked("com.example.b"));
    }
}
