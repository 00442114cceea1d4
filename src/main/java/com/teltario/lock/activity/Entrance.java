/*
 * Launcher entry point. It applies the light no-action-bar theme before super.onCreate, then shows
 * the password entry dialog on first creation. While MyLog reports a monkey test, it skips the
 * dialog, opens the main screen through AppLocker and finishes.
 */
package com.teltario.lock.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.lock.debug.MyLog;
import com.teltario.lock.fragment.EntranceDialogFragment;
import com.teltario.lock.utils.ThemeUtility;

public class Entrance extends Activity {
	public static final void startActivity(Context ctx) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.teltario.lock", Entrance.class.getName());
			// A missing activity is silently ignored.
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		int themeId = ThemeUtility.sThemeAsusLightNoActionBarId;
		if( themeId != 0 ) {
			setTheme(themeId);
		}
		super.onCreate(savedInstanceState);
		if (MyLog.onMonkeyTest()) {
			AppLocker.startActivity(Entrance.this);
			Entrance.this.finish();
		} else if (savedInstanceState == null) {
			EntranceDialogFragment.newInstance().show(getFragmentManager(), "entrance");
		}
	}
}
