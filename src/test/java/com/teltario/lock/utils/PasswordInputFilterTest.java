/*
 * Checks PasswordInputFilter's rules: minimum length and allowed characters, a lower minimum kept
 * for an existing short password, the four-character rule for a first password after an upgrade
 * from version one, and the filter's dropping and capping inside an EditText.
 */
package com.teltario.lock.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.InputFilter;
import android.widget.EditText;

import com.teltario.lock.activity.PasswordJobsTest;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.provider.AppLockStoreTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The password rules of setting, entering, changing and upgrading a password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordInputFilterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void forgetMinimum() {
        // Zeroed around each test so getMinPasswordLength works the minimum out afresh instead of
        // reusing one from an earlier test.
        PasswordInputFilter.sSuggestMinPassword = 0;
    }

    @Test
    public void validPasswordsHaveMinimumLengthAndAllowedCharacters() {
        // With no password stored the minimum is 4.
        assertEquals(4, PasswordInputFilter.getMinPasswordLength(app));
        assertFalse(PasswordInputFilter.isValid(null));
        assertFalse(PasswordInputFilter.isValid(""));
        // Too short, a space, and a non-ASCII letter each make a password invalid.
        assertFalse(PasswordInputFilter.isValid("123"));
        assertFalse(PasswordInputFilter.isValid("12 34"));
        assertFalse(PasswordInputFilter.isValid("1234\u00e9"));
        assertTrue(PasswordInputFilter.isValid("1234"));
        assertTrue(PasswordInputFilter.isValid("aZ!@#$%^&*();':\",.<>/?-=_+`~"));

        // a password kept from before the 4-character rule stays valid
        PasswordInputFilter.sSuggestMinPassword = 0;
        AppLock.Secure.putString(app.getContentResolver(), "password", "12");
        // With "12" stored, the minimum drops to 1, so the old password still passes.
        assertEquals(1, PasswordInputFilter.getMinPasswordLength(app));
        assertTrue(AppLock.hasValidAppLockerPassword(app));
    }

    @Test
    public void firstPasswordAfterAnUpgradeFromVersionOneNeedsFourCharacters() {
        AppLockStoreTest.upgradeFrom(1, "1 ").close();
        PasswordJobsTest.entrance("123", "123");
        // Three characters are under the four required, so entry is refused with a toast and no
        // password is stored.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppLock.Secure.getString(app.getContentResolver(), "password"));
    }

    @Test
    public void filterDropsRefusedCharactersAndCapsLength() {
        // A one-element array lets the anonymous callback count alerts.
        final int[] alerts = { 0 };
        EditText field = new EditText(app);
        field.setFilters(new InputFilter[] { new PasswordInputFilter(12).setCallBack(
                new PasswordInputFilter.IIllegalCharCallback() {
                    @Override
                    public void onShowAlert() {
                        alerts[0]++;
                    }
                }) });
        field.setText("a b\u00e9c");
        assertEquals("abc", field.getText().toString());
        // The space and the é are dropped, one alert each.
        assertEquals(2, alerts[0]);

        field.setText("1234567890abcdef");
        // Sixteen characters are cut to the 12 given to the filter.
        assertEquals("1234567890ab", field.getText().toString());
        field.getText().replace(0, 2, "x y z");
        // Replacing "12" leaves 10 characters, so of the filtered "xyz" only "xy" fits under the
        // cap of 12.
        assertEquals("xy34567890ab", field.getText().toString());
    }
}
