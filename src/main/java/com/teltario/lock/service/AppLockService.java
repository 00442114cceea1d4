/*
 * Watches which task comes to the front and covers locked apps with the Guard screen. It keeps an
 * in-memory copy of the locked_apps table and the lock switch, refreshed by content observers on a
 * main-thread handler. While the switch is on, it registers a task watcher whose reorder callbacks
 * post message 1, which runs checkCurrentTopActivity on that same thread. Screen-off clears the
 * temporary unlock and rechecks, and onDestroy unregisters the observers, the receiver and the
 * watcher.
 */
package com.teltario.lock.service;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.ITaskWatcher;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.UserHandle;

import com.android.internal.app.ResolverActivity;
import com.teltario.lock.activity.Guard;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.app.fragment.AppListLoader;
import com.teltario.lock.provider.AppLock;

import java.util.HashMap;
import java.util.HashSet;

public class AppLockService extends IntentService{
	
	ActivityManager mActivityManager;
	/**
	 * Holds the class name of the last top activity seen. When that is the Guard activity, the
	 * next check starts no new guard.
	 */
	String mPreviousActivity = null;
	boolean mEnableLock = false;
	ContentResolver mContentResolver = null;
	/**
	 * Keyed by package name. queryLockedApps rebuilds it whole and isLocked reads it.
	 */
	HashMap<String, AppListLoader.AppRecord> mLockedApps = new HashMap<String, AppListLoader.AppRecord>();	
	
	/**
	 * Created while the service is constructed on the main thread, so message 1 and both observers
	 * run there one at a time.
	 */
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
				case 1:
					checkCurrentTopActivity();
				default:
					break;
			}
        }
    };
	
	/**
	 * Any change under the secure URI, including descendants, rereads the switch and registers or
	 * drops the task watcher.
	 */
	ContentObserver mAppLockOrNotObserver = new ContentObserver(mHandler) {
		@Override
        public void onChange(boolean selfChange) {
            MyLog.logv("AppLockService", "mAppLockOrNotObserver onChange");
            checkEnableLock();
        }
	};
	
	ContentObserver mLockedAppsObserver = new ContentObserver(mHandler) {
		@Override
        public void onChange(boolean selfChange) {
            MyLog.logv("AppLockService", "mLockAppsObserver onChange");
            queryLockedApps();
        }
	};
	
	ITaskWatcher.Stub mTaskWatcher = new ITaskWatcher.Stub() {
		@Override
		public void onTaskReOrder() {
			MyLog.logv("AppLockService", "onTaskReOrder");
			// During a monkey test the check runs only when enabled for it, and it runs only for
			// the user currently in the foreground.
			if(!MyLog.onMonkeyTest() || MyLog.enableOnMonkeyTest()) {
				if(ActivityManager.getCurrentUser() == UserHandle.myUserId()) {
					// Checked on the main thread, where the observers rebuild mLockedApps.
					mHandler.sendEmptyMessage(1);
				}
			}
		}

		@Override
		public void onActivityPausedTimeoutIfTaskWillBeChanged(
				ComponentName realActivity) {

			MyLog.logv("AppLockService",
					"onActivityPausedTimeoutIfTaskWillBeChange realActivity="
							+ realActivity);

			int currentUser = ActivityManager.getCurrentUser();
			int user_id = UserHandle.myUserId();

			// When a paused timeout arrives for the app marked as temporarily unlocked, the mark
			// is cleared, so the next time that app comes to the front it is checked again.
			if (currentUser == user_id) {
				if (mActivityManager.isTemporalUnlockedApp(realActivity.getPackageName())) {
					mActivityManager.setTemporalUnlockedApp(null);
				}

			}
		}
	};
	
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.logv("AppLockService", "ACTION_SCREEN_OFF");
			if(ActivityManager.getCurrentUser() == UserHandle.myUserId()) {
				// Clearing the temporary unlock before checking means a locked app left on screen
				// is guarded again when the screen goes off.
				mActivityManager.setTemporalUnlockedApp(null);
				checkCurrentTopActivity();
			}
		}
		
	};
	
	/**
	 * Returns the package of the default home app. When the home intent resolves to the system
	 * chooser, meaning no default is set, every package with a home activity is returned instead,
	 * so the set size shows how many launchers compete.
	 */
	public static HashSet<String> findLauncherName(Context context) {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		
		ComponentName component = homeIntent.resolveActivity(context.getPackageManager());
		
		HashSet<String> result = new HashSet<String>();
		if(ResolverActivity.class.getName().equals(component.getClassName())) {
			for(ResolveInfo info : context.getPackageManager().queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
				result.add(info.activityInfo.packageName);
			}
		} else {
			result.add(component.getPackageName());
		}
		
		return result;
	}

	public AppLockService() {
		super("AppLockService");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		MyLog.logv("AppLockService", "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		MyLog.logv("AppLockService", "onCreate");
		mContentResolver = getContentResolver();
		mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// The switch and the map are loaded before the watcher and observers are registered, so
		// the first callbacks already see current data.
		mEnableLock = AppLock.Secure.getBoolean(mContentResolver, "enable_applock");		
		
		queryLockedApps();
		checkEnableLock();

		mContentResolver.registerContentObserver(AppLock.Secure.CONTENT_URI, true, mAppLockOrNotObserver);
		mContentResolver.registerContentObserver(AppLock.LockedApp.CONTENT_URI, true, mLockedAppsObserver);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.logv("AppLockService", "onStartCommand");

		// START_STICKY asks the system to recreate the service after it is killed, which reruns
		// onCreate and registers everything again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		MyLog.logv("AppLockService", "onDestroy");
		mContentResolver.unregisterContentObserver(mAppLockOrNotObserver);
		mContentResolver.unregisterContentObserver(mLockedAppsObserver);

		checkEnableLock();
		unregisterReceiver(mBroadcastReceiver);
		// This instance's watcher goes with it, whether or not the lock is still on.
		try {
			ActivityManagerNative.getDefault().unregisterTaskWatcher(mTaskWatcher);
		} catch (Exception e){
			MyLog.logw("AppLockService", e.toString());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MyLog.logv("AppLockService", "onHandleIntent");
	}
	
	private void checkEnableLock() {
		boolean enable = AppLock.Secure.getBoolean(mContentResolver, "enable_applock");
		MyLog.logv("AppLockService", "checkEnableLock=" + enable);

		IActivityManager iam = ActivityManagerNative.getDefault();
		
		// Unregistering before registering keeps a single registration of mTaskWatcher across
		// repeated calls. Failures of either call are only logged, and the foreground state is
		// still set.
		if(enable) {
			try {
				iam.unregisterTaskWatcher(mTaskWatcher);
				iam.registerTaskWatcher(mTaskWatcher);
			} catch (Exception e){
				MyLog.logw("AppLockService", e.toString());
			}
			enableNotification(true);
		} else {
			try {
				iam.unregisterTaskWatcher(mTaskWatcher);
			} catch (Exception e){
				MyLog.logw("AppLockService", e.toString());
			}
			enableNotification(false);
		}
		
		mEnableLock = enable;
	}
	
	private void queryLockedApps() {
		Cursor cur = mContentResolver.query(AppLock.LockedApp.CONTENT_URI,
				new String[] { "name",
						"value", 
						"enabled" },null, null, null);
		
		if (cur != null) {
			try {
				// The map is cleared only after a cursor comes back, so a null query keeps the
				// previous contents. Text values are read with getInt, so "1" counts as true and
				// other values as false.
				mLockedApps.clear();
				while (cur.moveToNext()) {
					AppListLoader.AppRecord app = new AppListLoader.AppRecord(cur.getString(0), cur.getInt(1) == 1, cur.getInt(2) == 1);
					mLockedApps.put(cur.getString(0), app);
				}
			} finally {
				cur.close();
			}
		}
	}
	
	private final boolean isLocked(String pkg) {
		AppListLoader.AppRecord app = mLockedApps.get(pkg);
		// Packages missing from the table count as unlocked.
		return app != null ? app.value : false;
	}

	private final boolean isTemporalUnLocked(String pkg) {
		return mActivityManager.isTemporalUnlockedApp(pkg);		
	}
	
	private final boolean isSkippedPkg(String pkg) {
		// The lock app itself, the services package and the android system package are never
		// guarded.
		return "com.teltario.lock".equals(pkg) || "com.teltario.services".equals(pkg) || "android".equals(pkg);
	}
	
	private final void startGuard(int taskid, String pkg, boolean isLauncherTask) {
		MyLog.logv("AppLockService", "startGuard=" + pkg);
		Guard.startActivity(getApplicationContext(), taskid, pkg, isLauncherTask);
	}
	
	private final ActivityManager.RunningTaskInfo getCurrentRunning() {
		return mActivityManager.getRunningTasks(1, 16777216, null).get(0);
	}
	
	private void checkCurrentTopActivity() {
		ActivityManager.RunningTaskInfo currentRunning = getCurrentRunning();
		String topActivityOfRunningPkg= currentRunning.topActivity.getPackageName();
		String baseActivityOfRunningPkg= currentRunning.baseActivity.getPackageName();
		
		MyLog.logw("AppLockService", "topActivity = " + topActivityOfRunningPkg +  
				" PreviosActivity = " + mPreviousActivity);
		
		// Skipped packages still update mPreviousActivity, so the Guard activity's class is
		// remembered while it is on top.
		if (isSkippedPkg(topActivityOfRunningPkg)){
			mPreviousActivity = currentRunning.topActivity.getClassName();
			return;
		}

		HashSet<String> launchers = findLauncherName(this);
		
		// A guard starts only when the top package is locked, is not a launcher, is not
		// temporarily unlocked, and the previous top activity was not the Guard.
		if(isLocked(topActivityOfRunningPkg) && !launchers.contains(topActivityOfRunningPkg) && !isTemporalUnLocked(topActivityOfRunningPkg) 
				&& ! "com.teltario.lock.activity.Guard".equals(mPreviousActivity)) {
			// A locked app running in a task whose base is a launcher passes true for
			// isLauncherTask. With two or more launcher candidates, no guard starts and nothing is
			// marked unlocked.
			if(launchers.contains(baseActivityOfRunningPkg)) {
				// only run the guard when there is no alternative launcher
				if(launchers.size() <= 1) {
					startGuard(currentRunning.id, topActivityOfRunningPkg, true);
				}
			} else {
				startGuard(currentRunning.id, topActivityOfRunningPkg, false);	
			}
		} else {
			// Every top package that is not guarded by this branch, including unlocked apps and
			// launchers, is passed as the temporarily unlocked app.
			mActivityManager.setTemporalUnlockedApp(topActivityOfRunningPkg);
		}
		mPreviousActivity = currentRunning.topActivity.getClassName();
	}	
	
	private void enableNotification(boolean enable) {
		// The foreground state follows the lock switch, and stopForeground(true) also removes its
		// notification.
		if(enable){
			startForeground(0, null);
		} else {
			stopForeground(true);
		}
	}
}
