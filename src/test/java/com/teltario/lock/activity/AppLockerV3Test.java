/*
 * Drives AppLockerV3 under Robolectric. Each test seeds apps or stored flags, starts the activity
 * with background loading held, then works it through options-menu ids, the filter spinner, a
 * dialog button or a list tap, settling after each step. It then checks the secure and locked_apps
 * rows, the started or stopped service, fragment tags, list labels and the toast text.
 */
package com.teltario.lock.activity;

import static com.teltario.lock.TestApps.holdBackgroundWork;
import static com.teltario.lock.TestApps.install;
import static com.teltario.lock.TestApps.labels;
import static com.teltario.lock.TestApps.locked;
import static com.teltario.lock.TestApps.secure;
import static com.teltario.lock.TestApps.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import com.teltario.lock.R;
import com.teltario.lock.provider.AppLock;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLockerV3Test {
    /**
     * Services are compared by class name string, since only the intent's component is checked.
     */
    private static final String SERVICE = "com.teltario.lock.service.AppLockService";
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    private void start() {
        // The executor has to be swapped before the activity is built, or the loaders' first tasks
        // would not be held.
        holdBackgroundWork();
        activity = Robolectric.buildActivity(AppLockerV3.class).setup().get();
        settle();
    }

    private void menu(int id) {
        // Each menu action is followed by settle, so the provider writes and reloads it triggers
        // have finished before the asserts.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        settle();
    }

    /**
     * Positions as the test uses them: 0 lists all apps, 1 the locked ones and 2 the unlocked
     * ones.
     */
    private List<String> filter(int position) {
        ((Spinner) activity.findViewById(R.id.filter_spinner)).setSelection(position);
        settle();
        return labels(activity.findViewById(android.R.id.list));
    }

    @Test
    public void menuSwitchesTheLockAndServiceStoresTheFlagsAndOpensTheDialogs() throws Exception {
        start();
        menu(R.id.menu_enable_lock);
        // Nothing is seeded, yet the first press stores "0" and stops the service, so the lock
        // starts out on; the second press reverses both.
        assertEquals("0", secure("enable_applock"));
        assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        menu(R.id.menu_enable_lock);
        assertEquals("1", secure("enable_applock"));
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent().getClassName());

        menu(R.id.menu_hide_notification);
        // Notification blocking also starts on, going to "0" after one press, while widget
        // blocking goes to "1".
        assertEquals("0", secure("block_notification"));
        menu(R.id.menu_remove_widgets);
        assertEquals("1", secure("block_widgets"));
        menu(R.id.menu_change_password);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("changepassword"));
        menu(R.id.menu_about);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("aboutdialog"));
    }

    @Test
    public void enablePromptOfADisabledLockTurnsItOn() throws Exception {
        // Seeded before start so the activity opens with the lock off and shows the enablelock
        // prompt.
        AppLock.Secure.putString(app.getContentResolver(), "enable_applock", "0");
        start();
        ((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("enablelock"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("1", secure("enable_applock"));
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void listFiltersAllLockedUnlockedAndATapFlipsALockWithAToast() throws Exception {
        install("com.example.a", "Main", "Alpha", false);
        install("com.example.b", "Main", "Beta", false);
        // Only Alpha has a lock row, so it is the sole entry of the locked filter.
        AppLock.LockedApp.putString(app.getContentResolver(), "com.example.a", "1", "1");
        start();
        assertEquals(List.of("Alpha", "Beta"), filter(0));
        assertEquals(List.of("Alpha"), filter(1));
        assertEquals(List.of("Beta"), filter(2));

        ListView list = activity.findViewById(android.R.id.list);
        // With the unlocked filter still chosen, row 0 is Beta; the tap stores "1" and shows a
        // toast built from its label.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("1", locked("com.example.b"));
        assertEquals("Beta is locked", ShadowToast.getTextOfLatestToast());
        // The list has no rows straight after the tap, without a settle, because Beta is no longer
        // unlocked.
        assertEquals(List.of(), labels(list));
        assertEquals(List.of("Alpha", "Beta"), filter(0));
    }
}
