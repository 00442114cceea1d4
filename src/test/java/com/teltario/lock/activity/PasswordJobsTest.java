/*
 * Tests for the password screens: Welcome, Entrance (setting the first password) and ReEntrance
 * (entering it, or recovering it through the device's Google account). The static helpers always
 * act on the most recently shown dialog, so a test can follow one dialog replacing another without
 * holding references. A click idles the main looper so its posted work has run before the next
 * assertion. started() pops the application's started-activity queue, so each call sees only what
 * was started since the last one. SettingsJobsTest imports these helpers too.
 */
package com.teltario.lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.provider.AppLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Welcome, first password, entering it, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * ShadowDialog tracks the last dialog shown, so after each step this returns whichever dialog
     * the flow now shows.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void type(int id, String text) {
        EditText field = dialog().findViewById(id);
        // Focuses the field before filling it, as a user's typing would.
        field.requestFocus();
        field.setText(text);
    }

    static void click(int which) {
        dialog().getButton(which).performClick();
        // Without idling, toasts, stored values and started activities posted by the click handler
        // would not exist yet.
        ShadowLooper.idleMainLooper();
    }

    static String started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns null when nothing was started; otherwise the started activity's class name,
        // which it also removes from the queue.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Fills both fields of the first-password dialog and presses OK, returning the Entrance
     * activity so callers can check whether it finished.
     */
    public static Activity entrance(String password, String confirmed) {
        Activity activity = Robolectric.buildActivity(Entrance.class).setup().get();
        type(R.id.new_password, password);
        type(R.id.confirmed_password, confirmed);
        click(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void welcomeOkOpensEntranceAndCancelCloses() {
        Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Entrance.class.getName(), started());
        assertTrue(welcome.isFinishing());

        welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(started());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void entranceStoresValidConfirmedPassword() {
        assertTrue(entrance("1234", "1234").isFinishing());
        // The confirmed password is stored under the "password" key that Start and ReEntrance
        // read.
        assertEquals("1234", AppLock.Secure.getString(resolver, "password"));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals(AppLockerV4.class.getName(), started());
        // Saving the first password also starts the lock service.
        assertEquals("com.teltario.lock.service.AppLockService", shadowOf(
                RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void entranceRefusesShortOrMismatchedPasswordAndBadCharacters() {
        // Three refused pairs: too short (3 characters), not matching the confirmation, and empty.
        // None may store a password or start a screen.
        for (String[] pair : new String[][] { { "123", "123" }, { "1234", "1235" }, { "", "" } }) {
            // Cleared on each pass so the asserted toast comes from this try, not the previous
            // one.
            ShadowToast.reset();
            entrance(pair[0], pair[1]);
            assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
            assertNull(AppLock.Secure.getString(resolver, "password"));
            assertNull(started());
        }

        Robolectric.buildActivity(Entrance.class).setup();
        // The space is dropped from the field as it is typed and an error is set on the field
        // instead.
        type(R.id.new_password, "12 34");
        EditText field = dialog().findViewById(R.id.new_password);
        assertEquals("1234", field.getText().toString());
        assertNotNull(field.getError());
    }

    @Test
    public void reEntranceOpensMainScreenOnRightPasswordByEnterKey() {
        AppLock.Secure.putString(resolver, "password", "1234");
        Activity activity = Robolectric.buildActivity(ReEntrance.class).setup().get();
        type(R.id.confirmed_password, "1234");
        EditText field = dialog().findViewById(R.id.confirmed_password);
        // Pressing and releasing Enter in the field must act like OK.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        assertEquals(AppLockerV4.class.getName(), started());
        assertTrue(activity.isFinishing());

        // A second ReEntrance with a wrong password shows the error and starts nothing.
        Robolectric.buildActivity(ReEntrance.class).setup();
        type(R.id.confirmed_password, "4321");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    /**
     * Opens ReEntrance and taps the forgotten-password link. When an account password is given, it
     * checks that the dialog names the account, then types the password; in both cases it presses
     * OK.
     */
    private Activity forgotPassword(String accountPassword) {
        Activity activity = Robolectric.buildActivity(ReEntrance.class).setup().get();
        dialog().findViewById(R.id.forget_password).performClick();
        ShadowLooper.idleMainLooper();
        if (accountPassword != null) {
            assertEquals("me@gmail.com",
                    ((TextView) dialog().findViewById(R.id.account_name)).getText().toString());
            type(R.id.confirmed_password, accountPassword);
        }
        click(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void forgottenPasswordIsCheckedAgainstTheGoogleAccount() {
        AppLock.Secure.putString(resolver, "password", "1234");
        // With no account on the device, the recovery dialog just closes the screen.
        assertTrue(forgotPassword(null).isFinishing()); // no account: closes
        assertNull(started());

        ShadowAccountManager accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
        Account account = new Account("me@gmail.com", "com.google");
        // The authenticator must be registered for AccountManager to accept and list an account of
        // type "com.google".
        accounts.addAuthenticator("com.google");
        accounts.addAccount(account);
        AccountManager.get(RuntimeEnvironment.getApplication()).setPassword(account, "secret");

        // The account's own password opens the main screen.
        assertTrue(forgotPassword("secret").isFinishing());
        assertEquals(AppLockerV4.class.getName(), started());

        // A wrong account password shows the error, closes the screen and starts nothing.
        assertTrue(forgotPassword("guess").isFinishing());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }
}
