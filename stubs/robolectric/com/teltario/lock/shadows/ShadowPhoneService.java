/*
 * Stand-in for the phone's Service.startForeground under Robolectric: on the phone id 0 means
 * "not in the foreground", where Robolectric's ShadowService throws NullPointerException.
 */
package com.teltario.lock.shadows;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowPhoneService extends ShadowService {
    @Implementation
    protected void startForeground(int id, Notification notification) throws Exception {
        if (id != 0) {
            super.startForeground(id, notification);
        }
    }
}
