/*
 * Gates the lock with a password, using dialog fragments and no layout of its own. On first
 * creation it shows the re-entry dialog if AppLock.Secure holds a password, or else the entry
 * dialog. Those dialogs report back through onPositiveButtonClick or onNegativeButtonClick. A
 * positive answer sets RESULT_OK and, when the launch intent carried applock_settings, opens
 * AppLockSettings on its preference fragment.
 */
package com.teltario.lock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.teltario.lock.provider.AppLock;
import com.teltario.lock.fragment.EnableLockDialogFragment;
import com.teltario.lock.fragment.EntranceDialogFragment;
import com.teltario.lock.fragment.ReEntranceDialogFragment;
import com.teltario.lock.utils.AsusTracker;

public class AppLockLogin extends Activity {
	private boolean isAppLockSettings = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		isAppLockSettings = intent.getBooleanExtra("applock_settings", false);

		// Skipped on restore because the fragment manager re-shows the dialog it already had;
		// showing again would stack a second one.
		if (savedInstanceState == null) {
			if (checkHavePasswordOrNot()) {
				ReEntranceDialogFragment.newInstance().show(getFragmentManager(),
					" ReEntranceDialog");
			} else {
				EntranceDialogFragment.newInstance().show(getFragmentManager(), "EntranceDialog");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AsusTracker.activityStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing on every pause means the gate never waits in the back stack, so coming back
		// always starts a new check.
		this.finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		AsusTracker.activityStop(this);
	}

	private boolean checkHavePasswordOrNot() {
		String pwd = AppLock.Secure.getString(getContentResolver(), "password");
		// Null and the empty string both count as no password, so both lead to the entry dialog.
		return !TextUtils.isEmpty(pwd);
	}

	public void onPositiveButtonClick(int which, String saved_passwd) {

		// With the lock disabled the enable prompt appears first; its OK comes back as which 2.
		if(!AppLock.Secure.getBoolean(getContentResolver(), "enable_applock")){
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			// No result is set and the activity does not finish here; it stays open for the enable
			// dialog's answer.
			EnableLockDialogFragment.newInstance().show(getFragmentManager(), "EnableLockDialog");
		}
		else if (which == 1) {
			setResult(RESULT_OK);
			if (isAppLockSettings) {
				// EXTRA_SHOW_FRAGMENT names Prefsfragment, the only name
				// AppLockSettings.isValidFragment accepts.
				Intent intent = new Intent(this, AppLockSettings.class);
				intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
					AppLockSettings.Prefsfragment.class.getName());
				startActivity(intent);
			}
			finish();
		}
		else if (which == 2 || which == 0) {
			setResult(RESULT_OK);
			if (isAppLockSettings) {
				Intent intent = new Intent(this, AppLockSettings.class);
				intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
					AppLockSettings.Prefsfragment.class.getName());
				startActivity(intent);
			}
			finish();
		}
	}

	public void onNegativeButtonClick() {
		// Guards against a second finish, for example after onPause has already finished the
		// activity.
		if (!isFinishing()) {
			finish();
		}
	}

}
