/*
 * Stand-in for Google Analytics v3's EasyTracker (see GoogleAnalytics): a screen's start and stop
 * become a session start with an app view of the activity's name, and a session end.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * The library's EasyTracker extends Tracker; this one does not, so it cannot set fields or send
 * hits itself.
 */
public class EasyTracker {
    private static EasyTracker sInstance;

    private final Tracker mTracker;

    private EasyTracker(Context context) {
        mTracker = GoogleAnalytics.getInstance(context).getTracker(context.getPackageName());
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker(context);
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        mTracker.set(Fields.SCREEN_NAME, activity.getClass().getCanonicalName());
        mTracker.send(MapBuilder.createAppView().set(Fields.SESSION_CONTROL, "start").build());
    }

    public void activityStop(Activity activity) {
        mTracker.send(MapBuilder.createAppView().set(Fields.SESSION_CONTROL, "end").build());
    }
}
