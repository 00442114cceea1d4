/*
 * Rewrites paths under the legacy shared-storage directory onto the current user's external
 * storage directory, but only when external storage is emulated.
 */
package com.teltario.lock.utils;

import android.app.ActivityManager;
import android.os.Environment;

public class MyUserEnvironment {

    public static final String LEGACY_EXTERNAL_STORAGE_PATH;
    public static final String EXTERNAL_STORAGE_PATH_FOR_USER;

    static {
        // Both paths are computed once, at class load, for whichever user is current at that
        // moment.
        int MY_USER_ID = ActivityManager.getCurrentUser();
        final Environment.UserEnvironment env = new Environment.UserEnvironment(MY_USER_ID);
        EXTERNAL_STORAGE_PATH_FOR_USER = env.getExternalStorageDirectory().toString();
        LEGACY_EXTERNAL_STORAGE_PATH = Environment.getLegacyExternalStorageDirectory().toString();
    }

    public static String getCanonicalPathForUser(String canonical_path) {
        // For example, with legacy "/L" and user directory "/U", "/L/a" becomes "/U/a" and "/L"
        // becomes "/U"; any other path comes back unchanged.
        if (Environment.isExternalStorageEmulated() && canonical_path.startsWith(LEGACY_EXTERNAL_STORAGE_PATH)) {
            int legacy_length = LEGACY_EXTERNAL_STORAGE_PATH.length();
            if (canonical_path.length() == legacy_length) {
                canonical_path = EXTERNAL_STORAGE_PATH_FOR_USER;
            } else {
                canonical_path = EXTERNAL_STORAGE_PATH_FOR_USER + canonical_path.substring(legacy_length);
            }
        }
        return canonical_path;
    }
    
}
