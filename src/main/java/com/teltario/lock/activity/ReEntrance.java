/*
 * Shows the re-entrance dialog when the app is opened while a password is already stored. During a
 * monkey test the dialog is skipped: the activity starts AppLocker at once and then finishes.
 */
package com.teltario.lock.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.lock.debug.MyLog;
import com.teltario.lock.fragment.ReEntranceDialogFragment;
import com.teltario.lock.utils.ThemeUtility;

public class ReEntrance extends Activity {
    /**
     * Starts this activity by its explicit class name in package "com.teltario.lock". If no such
     * activity is found, the failure is ignored without logging.
     */
    public final static void startActivity(Context ctx) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.teltario.lock", ReEntrance.class.getName());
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
            AppLocker.startActivity(ReEntrance.this);
            finish();
        } else {
            // A restored activity keeps its dialog through the fragment manager, so the dialog is
            // shown only on a fresh create.
            if(null == savedInstanceState) {
                ReEntranceDialogFragment.newInstance().show(getFragmentManager(), "reentrance");
            }
        }
    }
}
