/*
 * Runs at most once. It checks whether the Start activity still resolves as enabled for the owner
 * user, disables it if not, and then disables this receiver itself so later broadcasts never reach
 * it.
 */
package com.teltario.lock.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;

import com.teltario.lock.debug.MyLog;

public class UpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		MyLog.logv("UpdateReceiver", "UpdateReceiver - BOOT_COMPLETED");

		PackageManager pm = context.getPackageManager();
		boolean launcherIsShow = false;

		Intent intentTmp = new Intent();
		intentTmp.setComponent(new ComponentName("com.teltario.lock",
            "com.teltario.lock.activity.Start"));

		ResolveInfo app = pm.resolveActivityAsUser(intentTmp,
				PackageManager.MATCH_DEFAULT_ONLY, UserHandle.USER_OWNER);

		// The launcher counts as shown only when the activity resolves and its activity info is
		// enabled; a null result counts as hidden.
		if (app != null && app.activityInfo.enabled) {
			launcherIsShow = true;
		}

		if (launcherIsShow) {
			MyLog.logd("UpdateReceiver",
					"Enable applock launcher by " + UserHandle.myUserId());

		} else {
			MyLog.logd("UpdateReceiver",
					"Disable applock launcher by " + UserHandle.myUserId());
			// DONT_KILL_APP keeps the running process alive while the component state changes.
			pm.setComponentEnabledSetting(
					new ComponentName("com.teltario.lock",
							"com.teltario.lock.activity.Start"),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}

		// This receiver is turned off last, after the launcher decision, so the check has already
		// run once.
		pm.setComponentEnabledSetting(new ComponentName("com.teltario.lock",
				"com.teltario.lock.receiver.UpdateReceiver"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
