/*
 * Small replacement for the phone maker's analytics library (not served by any registry): clears
 * the analytics data kept so far, that is the hits the analytics stand-in holds.
 */
package com.teltario.analytics;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;

public class AnalyticsDatabaseUtils {
    public static void clearDatabase(Context context, String version) {
        Log.i("AnalyticsDatabaseUtils", "clear analytics data before " + version);
        context.deleteDatabase(GoogleAnalytics.DATABASE_NAME);
    }
}
