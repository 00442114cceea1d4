/*
 * Drives AppLockerV4 under Robolectric on a phone and on a sw600dp pad layout. The tests cover
 * switching between the locked-app and file-protection tabs and remembering the choice. They also
 * cover dragging the sidebar divider, flipping stored locks from list taps, the action-bar lock
 * switch with its service calls, sorting by headers and dialog, and the menu flags. Helpers start
 * the activity with background loading held, look up rows among visible children and check
 * fragments by tag.
 */
package com.teltario.lock.activity;

import static com.teltario.lock.TestApps.context;
import static com.teltario.lock.TestApps.holdBackgroundWork;
import static com.teltario.lock.TestApps.install;
import static com.teltario.lock.TestApps.labels;
import static com.teltario.lock.TestApps.locked;
import static com.teltario.lock.TestApps.secure;
import static com.teltario.lock.TestApps.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.provider.AppLock;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppLockerV4Test {
    /**
     * Compared as a string against the component of the stopped or started service intent.
     */
    private static final String SERVICE = "com.teltario.lock.service.AppLockService";
    private Activity activity;

    /**
     * Returns the controller so a test can run the activity's teardown and then start a fresh one.
     */
    private ActivityController<AppLockerV4> start() {
        holdBackgroundWork();
        ActivityController<AppLockerV4> controller = Robolectric.buildActivity(AppLockerV4.class).setup();
        activity = controller.get();
        settle();
        return controller;
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    private View row(int position, int id) {
        // ListView keeps only visible rows as children, so the adapter position is shifted by the
        // first visible one; a row scrolled off screen would throw.
        return list().getChildAt(position - list().getFirstVisiblePosition()).findViewById(id);
    }

    private Menu menu(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // An id of 0 only fetches the menu, letting a test read item state without triggering
        // anything.
        if (id != 0) {
            menu.performIdentifierAction(id, 0);
            settle();
        }
        return menu;
    }

    private boolean shown(String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A tag match alone is not enough; the fragment must also be added.
        return fragment != null && fragment.isAdded();
    }

    @Test
    public void phoneSwitchesTabsByTheActionBarListAndRemembersTheTab() throws Exception {
        ActivityController<AppLockerV4> controller = start();
        ActionBar bar = activity.getActionBar();
        // On a phone the tabs appear as a two-item list in the action bar and the sidebar
        // container is GONE.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(2, bar.getNavigationItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.function_tab_container).getVisibility());
        assertTrue(shown("lockedapp"));

        // Picking item 1 swaps the file-protection fragment in and the locked-app fragment out.
        bar.setSelectedNavigationItem(1);
        settle();
        assertTrue(shown("fileprotection") && !shown("lockedapp"));
        menu(R.id.menu_about);
        assertTrue(((DialogFragment) activity.getFragmentManager().findFragmentByTag("aboutdialog"))
                .getDialog().isShowing());

        // After a full teardown a new activity opens on tab 1, so the choice outlives the
        // instance.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        assertTrue(shown("fileprotection"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void padSwitchesTabsByTheSidebarWhoseDividerDragsWithinBounds() throws Exception {
        // With sw600dp the sidebar is visible, and the second child of its first child is the
        // file-protection tab.
        start();
        ViewGroup panel = activity.findViewById(R.id.function_tab_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((ViewGroup) panel.getChildAt(0)).getChildAt(1).performClick();
        settle();
        assertTrue(shown("fileprotection") && !shown("lockedapp"));

        // left_panel_width 320, dragging_left_bound 160, dragging_min_left 80, divide limit 10 (mdpi)
        View divider = activity.findViewById(R.id.divider_right);
        // The drag starts at x 320, the panel's default width.
        divider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320, 10, 0));
        // Pairs of x and expected width: 200 gives 200; 205 keeps 200, as a 5 px change is under
        // the limit of 10; 100 gives 80, being below the left bound of 160; 400 leaves 80; 300
        // gives 300.
        int[][] moves = { { 200, 200 }, { 205, 200 }, { 100, 80 }, { 400, 80 }, { 300, 300 } };
        for (int[] move : moves) {
            divider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, move[0], 10, 0));
            assertEquals("to " + move[0], move[1], panel.getLayoutParams().width);
        }
    }

    @Test
    public void lockedAppsListsLaunchableAppsAndATapFlipsTheStoredLock() throws Exception {
        install("com.example.b", "Main", "Beta", false);
        // Alpha is installed second yet listed first, so the list sorts by label; it is also the
        // system app.
        install("com.example.a", "Main", "Alpha", true);
        AppLock.LockedApp.putString(context().getContentResolver(), "com.example.b", "1", "1");
        start();
        assertEquals(List.of("Alpha", "Beta"), labels(list()));
        // The from column shows "system" or "third party" depending on the app's FLAG_SYSTEM.
        assertEquals("system", ((TextView) row(0, R.id.from)).getText().toString());
        assertEquals("third party", ((TextView) row(1, R.id.from)).getText().toString());
        // Beta's seeded row with value "1" shows as checked.
        assertTrue(((Checkable) row(1, R.id.check)).isChecked());

        // Tapping the unlocked Alpha stores "1", checks its row and shows the locked icon.
        list().performItemClick(list().getChildAt(0), 0, 0);
        settle();
        assertEquals("1", locked("com.example.a"));
        assertTrue(((Checkable) row(0, R.id.check)).isChecked());
        assertEquals(View.VISIBLE, row(0, R.id.locked_icon).getVisibility());
        // The write is checked without a settle, so storing the flipped value happens during the
        // tap itself.
        list().performItemClick(list().getChildAt(1), 1, 0);
        assertEquals("0", locked("com.example.b"));
    }

    @Test
    public void actionBarSwitchStoresTheLockStartsOrStopsTheServiceAndGreysTheRows() throws Exception {
        install("com.example.a", "Main", "Alpha", false);
        start();
        // menu(0) only fetches the menu; the lock item's action view is a Switch, checked at
        // start.
        Switch lock = (Switch) menu(0).findItem(R.id.menu_enable_lock).getActionView();
        assertTrue(lock.isChecked() && row(0, R.id.check).isEnabled());

        // Turning it off stores "0", stops the service and disables both the adapter rows and
        // their check boxes.
        lock.setChecked(false);
        settle();
        assertEquals("0", secure("enable_applock"));
        assertEquals(SERVICE, shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(list().getAdapter().isEnabled(0) || row(0, R.id.check).isEnabled());

        lock.setChecked(true);
        settle();
        assertEquals("1", secure("enable_applock"));
        assertEquals(SERVICE, shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(list().getAdapter().isEnabled(0) && row(0, R.id.check).isEnabled());
    }

    @Test
    public void columnHeadersAndTheSortDialogOrderTheApps() throws Exception {
        install("com.example.a", "Main", "Alpha", false);
        install("com.example.b", "Main", "Beta", false);
        install("com.example.c", "Main", "Gamma", false);
        AppLock.LockedApp.putString(context().getContentResolver(), "com.example.b", "1", "1");
        start();
        assertEquals(List.of("Alpha", "Beta", "Gamma"), labels(list()));
        // The state header is clicked twice: the first click puts locked apps first and the second
        // reverses that order.
        int[] headers = { R.id.sorting_by_name, R.id.sorting_by_state, R.id.sorting_by_state };
        // Expected orders: a name click turns ascending into Gamma, Beta, Alpha; state puts locked
        // Beta before Alpha and Gamma; the second state click gives Gamma, Alpha, Beta.
        String[][] orders = { { "Gamma", "Beta", "Alpha" }, { "Beta", "Alpha", "Gamma" }, { "Gamma", "Alpha", "Beta" } };
        for (int i = 0; i < headers.length; i++) {
            activity.findViewById(headers[i]).performClick();
            settle();
            assertEquals(List.of(orders[i]), labels(list()));
        }

        menu(R.id.menu_sort_item);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("SortTypeSelectDialog")).getDialog();
        // Item 1 of the sort dialog gives the descending name order, and the dialog closes itself.
        shadowOf(dialog).clickOnItem(1);
        settle();
        assertEquals(List.of("Gamma", "Beta", "Alpha"), labels(list()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void menuStoresTheNotificationAndWidgetFlagsAndOpensChangePassword() throws Exception {
        start();
        // Nothing is seeded, yet after start the stored flag already reads "1".
        assertEquals("1", secure("block_notification"));
        menu(R.id.menu_hide_notification);
        assertEquals("0", secure("block_notification"));
        // menu returns the menu after the action, so the item's checked state and the stored "1"
        // both reflect one press.
        assertTrue(menu(R.id.menu_remove_widgets).findItem(R.id.menu_remove_widgets).isChecked());
        assertEquals("1", secure("block_widgets"));
        // The notification item follows its stored flag, now unchecked.
        assertFalse(menu(0).findItem(R.id.menu_hide_notification).isChecked());

        menu(R.id.menu_change_password);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("changepassword"));
    }
}
