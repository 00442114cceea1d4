/*
 * Applies a batch of lock choices sent in an intent. Each package in the map becomes an enabled
 * locked_apps row marked locked or unlocked, an analytics event records each choice, and all rows
 * go to the provider in one bulk insert. Whatever happens during that work, the finally block
 * fires the caller's pending intent so the sender learns the work has ended.
 */
package com.teltario.lock.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.teltario.lock.provider.AppLock;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.utils.AsusTracker;

import java.util.HashMap;
import java.util.Map;

public class AppLockIntentService extends IntentService{
	public AppLockIntentService() {
		super("AppLockIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {	
		try {
			HashMap<String, Boolean> appLockMap = (HashMap<String, Boolean>) intent.getSerializableExtra("appLock_map");
			// A missing or empty map skips the database and the events, but the pending intent is
			// still sent.
			if(appLockMap != null && appLockMap.size() > 0){
				Context context = getApplicationContext();
				// Sized from the map so that insertCursor fills every slot exactly once.
				ContentValues valuesArray[] = new ContentValues[appLockMap.size()];
				int insertCursor = 0;
				for(Map.Entry<String, Boolean> entry : appLockMap.entrySet()){
					String packageName = entry.getKey();
					Boolean isLocked = entry.getValue();
					valuesArray[insertCursor] = new ContentValues();
					valuesArray[insertCursor].put("name", packageName);
					valuesArray[insertCursor].put("value", isLocked ? "1" : "0");
					valuesArray[insertCursor].put("enabled", "1");
					insertCursor++;
					
					if(isLocked){
						AsusTracker.sendEvents(context, "AppLock", "lock_app_from_launcher", packageName, null);
					} else {
						AsusTracker.sendEvents(context, "AppLock", "unlock_app_from_launcher", packageName, null);	
					}
				}
				
				// One bulkInsert call covers the whole batch; with the unique-name schema,
				// existing rows for these packages are replaced rather than duplicated.
				getContentResolver().bulkInsert(AppLock.LockedApp.CONTENT_URI, valuesArray);
			}
		} finally {
			PendingIntent pendingIntent = intent.getParcelableExtra("launcher_pending_intent");
			if(pendingIntent != null){
				try {
					// A cancelled pending intent is only logged, so handling still ends normally.
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					MyLog.logw("AppLockIntentService", "the PendingIntent is no longer allowing more intents to be sent through it");
				}
			}
		}
	}

}
