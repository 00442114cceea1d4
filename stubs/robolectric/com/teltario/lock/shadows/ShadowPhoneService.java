/*
 * Stand-in for the phone's Service.startForeground under Robolectric: on the phone id 0 means
 * "not in the foreground", where Robolectric's ShadowService throws NullPointerException. It
 * shadows IntentService, the class the app's service extends (a shadow of Service alone is not
 * the shadow of an IntentService object, and the call fails with ClassCastException).
 */
package com.teltario.lock.shadows;

import android.app.Notification;
import android.app.IntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIntentService;

@Implements(IntentService.class)
public class ShadowPhoneService extends ShadowIntentService {
    @Implementation
    protected void startForeground(int id, Notification notification) throws Exception {
        // An id of 0 returns at once, so no notification or foreground state is recorded on the
        // shadow.
        if (id != 0) {
            super.startForeground(id, notification);
        }
    }
}
