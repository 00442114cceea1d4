/*
 * Removes an uninstalled app from the locked list, and skips removals that are part of a package
 * update.
 */
package com.teltario.lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.lock.provider.AppLock;

public class PackageRemoveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		boolean isUpdatingPackage = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
				false);
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
				&& !isUpdatingPackage) {

			// The data string has the form package:name, so the text after the last colon is the
			// package name.
			String[] splitStrings = intent.getDataString().split(":");
			String packageName = splitStrings[splitStrings.length - 1];

			// The row is first overwritten as unlocked and disabled, and then deleted.
			AppLock.LockedApp.putString(context.getContentResolver(), packageName, "0", "0");
			AppLock.LockedApp.removeRecord(context.getContentResolver(),packageName);
		}
	}
}
