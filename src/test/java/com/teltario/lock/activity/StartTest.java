/*
 * The launcher activity Start always finishes and routes by stored password: with none it opens
 * Welcome, and once "1234" is stored it opens ReEntrance.
 */
package com.teltario.lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.teltario.lock.provider.AppLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Builds a fresh Start, checks that it finished, and returns the class name of the activity it
     * started.
     */
    private String launch() {
        Activity start = Robolectric.buildActivity(Start.class).setup().get();
        assertTrue(start.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherRoutesByStoredPassword() {
        assertEquals(Welcome.class.getName(), launch());

        AppLock.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "password", "1234");
        assertEquals(ReEntrance.class.getName(), launch());
    }
}
