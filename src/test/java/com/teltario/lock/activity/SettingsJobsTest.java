/*
 * Tests for the settings login and the settings screen: first-time login, enabling the lock,
 * checkbox preferences, the about dialog and changing the password. settings() opens
 * AppLockSettings straight on its preference fragment, and tap() clicks a preference by key
 * through the list as a finger would. login() opens AppLockLogin for settings and checks that its
 * dialog uses the dark edit theme. The typing and clicking helpers come from PasswordJobsTest, so
 * they act on whatever dialog was shown last.
 */
package com.teltario.lock.activity;

import static com.teltario.lock.activity.PasswordJobsTest.click;
import static com.teltario.lock.activity.PasswordJobsTest.dialog;
import static com.teltario.lock.activity.PasswordJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ContextThemeWrapper;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.provider.AppLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings login, settings screen, change password, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private Activity settings() {
        // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity show that fragment directly instead of
        // a header list.
        Intent intent = new Intent(app, AppLockSettings.class).putExtra(
                PreferenceActivity.EXTRA_SHOW_FRAGMENT, AppLockSettings.Prefsfragment.class.getName());
        return Robolectric.buildActivity(AppLockSettings.class, intent).setup().get();
    }

    /** Taps the row of the preference with that key, as a finger on the list does. */
    private Preference tap(Activity settings, String key) {
        // Looks through the activity's fragments for the preference fragment, whose list rows are
        // the Preference objects themselves.
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof AppLockSettings.Prefsfragment) {
                ListView list = f.getView().findViewById(android.R.id.list);
                for (int i = 0; i < list.getCount(); i++) {
                    Preference pref = (Preference) list.getItemAtPosition(i);
                    if (key.equals(pref.getKey())) {
                        // Clicking a list item with a null view, position i and id i runs the same
                        // click path as a real tap.
                        list.performItemClick(null, i, i);
                        ShadowLooper.idleMainLooper();
                        return pref;
                    }
                }
            }
        }
        // Fails with the key in its message when no row has it.
        throw new AssertionError(key);
    }

    private Activity login() {
        // The applock_settings extra asks the login to open settings once the password is
        // accepted.
        Intent intent = new Intent(app, AppLockLogin.class).putExtra("applock_settings", true);
        Activity login = Robolectric.buildActivity(AppLockLogin.class, intent).setup().get();
        // The dialog's context must be themed with the dark edit-dialog style.
        assertEquals(R.style.Theme_Dark_EditDialog,
                ((ContextThemeWrapper) dialog().getContext()).getThemeResId());
        return login;
    }

    private void assertSettingsOpened(Activity login) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // The login must open settings on the preference fragment, not on the header list.
        assertEquals(AppLockSettings.class.getName(), next.getComponent().getClassName());
        assertEquals(AppLockSettings.Prefsfragment.class.getName(),
                next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginAsksPasswordInDarkDialogsAndToEnableLockThenOpensSettings() {
        // The lock is stored as disabled, so after the password the login must first ask to enable
        // it.
        AppLock.Secure.putString(resolver, "enable_applock", "0");
        Activity login = login();
        // No password is stored yet, so the login shows the new and confirmed fields.
        type(R.id.new_password, "1234");
        type(R.id.confirmed_password, "1234");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.menu_enable_lock), shadowOf(dialog()).getTitle());
        // After the first OK the enable-lock dialog is waiting: the login stays open and nothing
        // has started.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Confirming stores enable_applock as true, starts the lock service and opens settings.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLock.Secure.getBoolean(resolver, "enable_applock"));
        assertEquals("com.teltario.lock.service.AppLockService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSettingsOpened(login);

        // The password is now stored, so a second login only asks to confirm it.
        login = login();
        type(R.id.confirmed_password, "1234");
        click(DialogInterface.BUTTON_POSITIVE);
        assertSettingsOpened(login);
    }

    @Test
    public void settingsCheckboxesShowAndStoreTheirValues() {
        Activity settings = settings();
        // Both rows are tapped before checking, so each assertion sees the state after exactly one
        // tap.
        CheckBoxPreference hide = (CheckBoxPreference) tap(settings, "prefs_hide_notification");
        CheckBoxPreference widgets = (CheckBoxPreference) tap(settings, "prefs_remove_widgets");
        // block_notification is on by default, block_widgets unset: each tap flips what was shown.
        assertFalse(hide.isChecked());
        assertTrue(widgets.isChecked());
        // The values are stored as strings: "0" for unchecked and "1" for checked.
        assertEquals("0", AppLock.Secure.getString(resolver, "block_notification"));
        assertEquals("1", AppLock.Secure.getString(resolver, "block_widgets"));
    }

    @Test
    public void aboutShowsAppNameAndVersion() {
        tap(settings(), "prefs_about");
        assertEquals("App Lock", shadowOf(dialog()).getTitle());
        assertEquals("Version 2.0", ((TextView) dialog().findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void changePasswordNeedsRightOldAndConfirmedNewPassword() {
        AppLock.Secure.putString(resolver, "password", "1234");
        Activity settings = settings();
        // old, new, confirmed, then the toast and the password stored after OK
        String[][] tries = { { "9999", "5678", "5678", "Wrong password", "1234" },
                { "1234", "567", "567", "Wrong password", "1234" },
                { "1234", "5678", "5679", "Wrong password", "1234" },
                { "1234", "5678", "5678", "Password changed", "5678" } };
        // Each try reopens the dialog from its row: a wrong old password, a new one too short, a
        // confirmation that differs, and finally a valid change. The tries run in order because
        // only the last one changes the stored "1234" to "5678".
        for (String[] t : tries) {
            tap(settings, "prefs_change_password");
            type(R.id.old_password, t[0]);
            type(R.id.new_password, t[1]);
            type(R.id.confirmed_password, t[2]);
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals(t[3], ShadowToast.getTextOfLatestToast());
            assertEquals(t[4], AppLock.Secure.getString(resolver, "password"));
        }
    }
}
