/*
 * Shows the welcome dialog for first use, when no password is stored yet. During a monkey test it
 * skips the dialog and goes straight to AppLocker. The dialog's buttons come back to onClick: the
 * positive button opens Entrance, and any button closes this activity.
 */
package com.teltario.lock.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.lock.debug.MyLog;
import com.teltario.lock.fragment.WelcomeDialogFragment;
import com.teltario.lock.utils.ThemeUtility;

public class Welcome extends Activity implements DialogInterface.OnClickListener {
	/**
	 * Starts this activity by its explicit class name. If no such activity is found, the failure
	 * is ignored without logging.
	 */
	public final static void startActivity(Context ctx) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.teltario.lock", Welcome.class.getName());
			ctx.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        if(ThemeUtility.sThemeAsusLightNoActionBarId != 0) {
            setTheme(ThemeUtility.sThemeAsusLightNoActionBarId);
        }
        super.onCreate(savedInstanceState);
        if (MyLog.onMonkeyTest()) {
            AppLocker.startActivity(Welcome.this);
            finish();
        } else {
            if(null == savedInstanceState) {
                // The dialog reuses the tag "reentrance". It is shown only on a fresh create, so a
                // restored activity keeps one dialog.
                WelcomeDialogFragment.newInstance().show(getFragmentManager(), "reentrance");
            }
        }
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				Entrance.startActivity(Welcome.this);
				break;
			default:
				break;	
		}
		finish();
	}

}
