/*
 * Reports screen views, events and activity starts and stops to Google Analytics. Every public
 * method returns at once during monkey runs, or when sEnableTracker is false, which is the case on
 * "user" builds. Events and views share one lazily created tracker that is stamped once with build
 * properties as custom dimensions, so all of its hits carry them. Activity start and stop go
 * through EasyTracker instead.
 */
package com.teltario.lock.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;

import com.teltario.lock.debug.MyLog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AsusTracker {
    /**
     * True only on builds whose type isn't "user"; no code in this class changes it afterwards.
     */
    private static boolean sEnableTracker = !Build.TYPE.equals("user");
    private static Tracker sTracker = null;
    
    /**
     * Read once at class load, like the other properties below, so later changes to these
     * properties are not seen.
     */
    private static final boolean isMonkey = SystemProperties.getBoolean("debug.monkey", false);
    private static final boolean isDebug = (1 == SystemProperties.getInt("ro.debuggable", 0));
    public static final boolean isUser = Build.TYPE.equals("user");
    
    private static final String APP_VERSION = getString("ro.build.app.version");
    private static final String ASUS_SKU = getString("ro.build.asus.sku");
    private static final String ASUS_VERSION = getString("ro.build.asus.version");
    private static final String BUILD_PRODUCT = getString("ro.build.product");
    private static final String PRODUCT_NAME = getString("ro.product.name");
    
    public static void activityStart(Activity activity) {
        if (isMonkey || !sEnableTracker) {
            return;
        }
        MyLog.logv("AppLockTracker", "activityStart : ");

        // Debuggable builds get verbose analytics logging; other builds get info level.
        if (isDebug) {
            GoogleAnalytics.getInstance(activity).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        } else {
            GoogleAnalytics.getInstance(activity).getLogger().setLogLevel(Logger.LogLevel.INFO);
        }

        // activityStop below is the matching call for the same activity.
        EasyTracker.getInstance(activity).activityStart(activity);
    }

    public static void activityStop(Activity activity) {
        if (isMonkey || !sEnableTracker) {
            return;
        }
        MyLog.logv("AppLockTracker", "activityStop : ");
        
        EasyTracker.getInstance(activity).activityStop(activity);
    }

    public static void sendEvents(Context context, String category, String action, String label, Long value) {
        if (isMonkey || !sEnableTracker) {
            return;
        }
        MyLog.logv("AppLockTracker", "sendEvents : ( " + category + ", " + action + " , " + label + ", " + value + " )");
        Tracker tracker = getInstanceTracker(context);
        tracker.send(MapBuilder.createEvent(category, action, label, value).build());
    }

    public static void sendView(Context context, String appScreen) {
        if (isMonkey || !sEnableTracker) {
            return;
        }
        Tracker tracker = getInstanceTracker(context);
        // The screen name is set on the shared tracker, so it stays there and events sent through
        // the tracker later carry it too.
        tracker.set(Fields.SCREEN_NAME, appScreen);
        tracker.send(MapBuilder.createAppView().build());
        MyLog.logv("AppLockTracker", "sendView : ( " + appScreen + " )");
    }

    private static Tracker getInstanceTracker(Context context) {
        // The first call creates the tracker and sets its dimensions. Later calls reuse it, so the
        // dimensions stay fixed for the life of the process.
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(context).getTracker("UA-00000000-0");
            setCustomDimension(sTracker);
        }
        return sTracker;
    }

    private static void setCustomDimension(Tracker tracker) {
        // Slots 1 to 9 hold device and build details; any property that is unset arrives as
        // "unknown" through getString.
        tracker.set(Fields.customDimension(1), Build.MODEL);
        tracker.set(Fields.customDimension(2), APP_VERSION);
        tracker.set(Fields.customDimension(3), ASUS_SKU);
        tracker.set(Fields.customDimension(4), ASUS_VERSION);
        tracker.set(Fields.customDimension(5), Build.FINGERPRINT);
        tracker.set(Fields.customDimension(6), BUILD_PRODUCT);
        tracker.set(Fields.customDimension(7), Build.TYPE);
        tracker.set(Fields.customDimension(8), Build.DEVICE);
        tracker.set(Fields.customDimension(9), PRODUCT_NAME);
    }

    private static String getString(String s) {
        // Falls back to "unknown" when the property is unset.
        return SystemProperties.get(s , "unknown");
    }
}
