/*
 * Single launch point that forwards to AppLockerV4's main screen.
 */
package com.teltario.lock.activity;

import android.content.Context;

public class AppLocker {

	public static final void startActivity(Context ctx) {
		AppLockerV4.startActivity(ctx);
	}
}
