/*
 * Entry point that sends the user to the right first screen and then finishes. If a password is
 * stored in the AppLock secure provider, ReEntrance opens. Otherwise Welcome opens.
 */
package com.teltario.lock.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.ThemeUtility;

public class Start extends Activity {
    public final static void startActivity(Context ctx) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.teltario.lock", Start.class.getName());
            // CLEAR_TASK, CLEAR_TOP and SINGLE_TOP are meant to let Start begin from a clean state
            // rather than stacking on earlier screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ctx.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {  
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(ThemeUtility.sThemeAsusLightPanelId != 0) {
            setTheme(ThemeUtility.sThemeAsusLightPanelId);
        }
        super.onCreate(savedInstanceState);
        if(checkHavePasswordOrNot() == true) {
            ReEntrance.startActivity(Start.this);
        }
        else {
            Welcome.startActivity(Start.this);
        }
        // Start shows nothing itself, so it finishes right after handing off and cannot be
        // returned to with Back.
        finish();
    }
    
    /**
     * Any non-empty stored value counts as a password, and a missing or empty value sends the user
     * to Welcome.
     */
    private boolean checkHavePasswordOrNot() {
        String password = AppLock.Secure.getString(this.getContentResolver(), 
                "password");
        return (TextUtils.isEmpty(password) == false);
    }
}
