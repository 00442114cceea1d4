/*
 * Robolectric tests that drive the Guard lock screen the way the lock service would. Each test
 * starts Guard for a task and package, adds the extras of an intercepted launch, types a password
 * into the "enablelock" dialog and presses OK. The right password marks the package as temporarily
 * unlocked, shows a success toast and replays the held launch. A wrong one shows an error and
 * sends the user away, either to the next task or to the home screen. setUp stores the password
 * and installs the app before any Guard starts, and tearDown clears the static activity-manager
 * state and the unlocked package so no test leaks into the next.
 */
package com.teltario.lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.TestApps;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.shadows.ShadowActivityManagerNative;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    /**
     * Package of the locked app; it is installed with the label "Mail", which the dialog's locked
     * message must show.
     */
    static final String PKG = "com.example.mail";
    Application app;
    ActivityManager am;
    AlertDialog dialog;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The stored lock password: "1234" is typed to unlock and "4321" to fail.
        AppLock.Secure.putString(app.getContentResolver(), "password", "1234");
        TestApps.installPackage(PKG, "Mail");
    }

    @After
    public void tearDown() {
        // The shadow's state is static, so it would outlive this test without a reset.
        ShadowActivityManagerNative.reset();
        // Clears the temporarily unlocked package, so the next test starts with PKG locked again.
        am.setTemporalUnlockedApp(null);
    }

    /** Starts Guard as AppLockService does, with what the framework adds of an intercepted launch. */
    private Guard enter(int taskId, boolean launcherTask, int launchType, Object launch, String password) {
        // Guard builds its own intent here; the test takes it back from the application's
        // started-activity queue so it can add the framework's extras before building the activity
        // itself.
        Guard.startActivity(app, taskId, PKG, launcherTask);
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra("applocker_launch_type", launchType);
        // The launch can be one Intent, an Intent array, a PendingIntent or an IntentSender; an
        // array needs its own putExtra overload, and the others all go in as Parcelable.
        if (launch instanceof Intent[]) {
            intent.putExtra("applocker_intent", (Intent[]) launch);
        } else {
            intent.putExtra("applocker_intent", (android.os.Parcelable) launch);
        }
        intent.putExtra("applocker_bundle", new Bundle());
        intent.putExtra("applocker_request_code", 5);
        intent.putExtra("applocker_user_handle", Process.myUserHandle());
        // setup() runs create, start and resume, so the dialog fragment is already showing when it
        // is looked up by its tag.
        Guard guard = Robolectric.buildActivity(Guard.class, intent).setup().get();
        dialog = (AlertDialog) ((DialogFragment) guard.getFragmentManager()
                .findFragmentByTag("enablelock")).getDialog();
        ((EditText) dialog.findViewById(R.id.confirmed_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that OK posted to the main thread (toast, unlock, replay, finish) before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        return guard;
    }

    @Test
    public void rightPasswordUnlocksAndReplaysLaunch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(PKG, PKG + ".Inbox");
        // Task 3 is not a launcher task, and launch type 1 takes a single Intent.
        Guard guard = enter(3, false, 1, launch, "1234");

        assertEquals(app.getString(R.string.dialog_content_which_application_is_locked_new, "Mail"),
                ((TextView) dialog.findViewById(R.id.the_ap_is_locked)).getText().toString());
        assertEquals(app.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast());
        assertTrue(am.isTemporalUnlockedApp(PKG));
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // replay only has to aim at the same activity.
        assertTrue(launch.filterEquals(shadowOf(guard).getNextStartedActivity()));
        assertTrue(guard.isFinishing());
    }

    @Test
    public void everyLaunchTypeIsReplayed() {
        // Each launch type maps to the extra built below: 4 to 6 take an Intent array, 7 a
        // PendingIntent, 8 to 10 its IntentSender, and 0 to 3 a single Intent. For example, type 9
        // gets pending.getIntentSender().
        for (int type = 0; type <= 10; type++) {
            // the framework intercepted these launches from contexts that need a new task
            Intent launch = new Intent(Intent.ACTION_VIEW).setClassName(PKG, PKG + ".Message" + type)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the type as request code gives each loop pass its own PendingIntent;
            // FLAG_IMMUTABLE sets the mutability that newer platforms require for getActivity.
            PendingIntent pending = PendingIntent.getActivity(app, type, launch, PendingIntent.FLAG_IMMUTABLE);
            Object extra = type >= 4 && type <= 6 ? new Intent[] { launch }
                    : type == 7 ? pending : type >= 8 ? pending.getIntentSender() : launch;
            Guard guard = enter(3, false, type, extra, "1234");

            Intent started = shadowOf(guard).getNextStartedActivity();
            // Robolectric records no Instrumentation.execStartActivitiesAsUser (type 6)
            assertTrue("type " + type, type == 6 ? guard.isFinishing() : launch.filterEquals(started));
            if (type == 0) {
                // A type 0 replay must carry FLAG_ACTIVITY_FORWARD_RESULT, so a result set by the
                // replayed activity goes back to the launch's original caller.
                assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
            }
        }
    }

    @Test
    public void wrongPasswordSendsTaskBackOrHome() {
        // The locked task 3 is listed first and an unrelated task 9 second.
        ActivityManager.RunningTaskInfo locked = new ActivityManager.RunningTaskInfo();
        locked.id = 3;
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.id = 9;
        shadowOf(am).setTasks(Arrays.asList(locked, other));
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(PKG, PKG + ".Inbox");

        // Launch type -1 with the wrong password: nothing may be replayed.
        Guard guard = enter(3, false, -1, launch, "4321");
        assertEquals(app.getString(R.string.toast_password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(am.isTemporalUnlockedApp(PKG));
        // After the wrong password task 3 must have left the front, so task 9 is listed first.
        assertEquals(9, am.getRunningTasks(2).get(0).id);
        assertNull(shadowOf(guard).getNextStartedActivity());
        assertTrue(guard.isFinishing());

        // When the locked task is a launcher task, a wrong password starts the home screen
        // instead.
        guard = enter(3, true, 1, launch, "4321");
        Intent home = shadowOf(guard).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
