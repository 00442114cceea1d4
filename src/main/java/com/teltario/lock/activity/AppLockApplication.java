/*
 * Application subclass whose onCreate adds nothing to the platform default.
 */
package com.teltario.lock.activity;

import android.app.Application;

public class AppLockApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
