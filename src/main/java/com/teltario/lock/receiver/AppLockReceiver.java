/*
 * Starts the lock service on any broadcast it receives, but only once a password row exists in the
 * secure settings; without one the broadcast is ignored.
 */
package com.teltario.lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.lock.provider.AppLock;

public class AppLockReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean hasPassword = AppLock.Secure.getString(context.getContentResolver(), "password") != null;
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName("com.teltario.lock", "com.teltario.lock.service.AppLockService");
		if (hasPassword) {
			context.startService(serviceIntent);
		}
	}
}
