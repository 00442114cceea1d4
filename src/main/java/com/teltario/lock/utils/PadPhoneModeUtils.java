/*
 * Treats the device as a tablet when its smallest screen width is at least 600dp.
 */
package com.teltario.lock.utils;

import android.content.Context;
import android.content.res.Configuration;

public class PadPhoneModeUtils {
    public static boolean isPadMode(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        return conf.smallestScreenWidthDp >= 600;
    }
}
