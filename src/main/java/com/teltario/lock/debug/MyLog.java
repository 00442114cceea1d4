/*
 * Static helpers: three pass a tag and message straight to android.util.Log at verbose, debug or
 * warning level, and two report whether a monkey run drives the device and whether a debug
 * property permits lock changes during one.
 */
package com.teltario.lock.debug;

import android.app.ActivityManager;
import android.os.SystemProperties;
import android.util.Log;

public class MyLog {
	public static void logv(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logw(String tag, String msg) {
		Log.w(tag, msg);
	}

	/**
	 * True while the monkey tool drives the device.
	 */
	public static boolean onMonkeyTest() {
		return ActivityManager.isUserAMonkey();
	}

	/**
	 * Debug switch that lets lock settings change during a monkey test; off unless
	 * debug.applock.monkey_enable is set.
	 */
	public static boolean enableOnMonkeyTest() {
		return SystemProperties.getBoolean("debug.applock.monkey_enable", false);
	}
}
