/*
 * Stand-in for Google Analytics v3 for Android (an analytics service, not rebuilt): no registry
 * serves it. It sends nothing; it keeps the hits it is given in the app's database
 * google_analytics_v2.db, table hits.
 */
package com.google.analytics.tracking.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    public static final String DATABASE_NAME = "google_analytics_v2.db";

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final Logger mLogger = new Logger();
    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    void keepHit(String hit) {
        mLogger.verbose("hit " + hit);
        SQLiteDatabase db = mContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS hits (_id INTEGER PRIMARY KEY AUTOINCREMENT, hit TEXT)");
            ContentValues values = new ContentValues();
            values.put("hit", hit);
            db.insert("hits", null, values);
        } finally {
            db.close();
        }
    }
}
