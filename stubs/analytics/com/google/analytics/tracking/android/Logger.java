/*
 * Stand-in for Google Analytics v3's Logger (see GoogleAnalytics): writes at or above its level to
 * android.util.Log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {
    public enum LogLevel {
        VERBOSE, INFO, WARNING, ERROR
    }

    private LogLevel mLevel = LogLevel.WARNING;

    public void setLogLevel(LogLevel level) {
        mLevel = level;
    }

    /**
     * The library's Logger also offers info, warn and error.
     */
    void verbose(String msg) {
        if (mLevel == LogLevel.VERBOSE) {
            Log.v("GAV3", msg);
        }
    }
}
