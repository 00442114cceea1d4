/*
 * Main screen that edits three lock switches, enable_applock, block_notification and
 * block_widgets, through an options menu. The values are cached in fields at creation and copied
 * into the menu checkboxes whenever the menu is built or prepared. A content observer on
 * AppLock.Secure keeps mEnableLock current; it is registered in onCreate and removed in onDestroy.
 * Turning enable on or off also starts or stops the lock service. On first creation with the lock
 * off, it offers the enable dialog, unless a monkey test is running that MyLog does not allow.
 */
package com.teltario.lock.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.teltario.lock.R;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.fragment.AboutDialogFragment;
import com.teltario.lock.fragment.ChangePasswordDialogFragment;
import com.teltario.lock.fragment.EnableLockDialogFragment;
import com.teltario.lock.provider.AppLock;

public class AppLockerV3 extends Activity {
	boolean mEnableLock = false;
	boolean mHideNotification = false;
	boolean mRemoveWidgets = false;

	Handler mHandler = new Handler();

	/**
	 * Only enable_applock is re-read on change; the other two fields change only through this
	 * activity's own menu.
	 */
	ContentObserver mAppLockOrNotObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			mEnableLock = AppLock.Secure.getBoolean(getContentResolver(),
				"enable_applock");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		Drawable bg = getResources().getDrawable(R.drawable.asus_ep_actionbar_bg);
		actionBar.setBackgroundDrawable(bg);

		setContentView(R.layout.applockv3);

		mEnableLock = AppLock.Secure.getBoolean(getContentResolver(),
			"enable_applock");
		mHideNotification = AppLock.Secure.getBoolean(getContentResolver(),
			"block_notification");
		mRemoveWidgets = AppLock.Secure.getBoolean(getContentResolver(),
			"block_widgets");

		// With notifyForDescendants true, a change to any URI under CONTENT_URI triggers the
		// observer.
		getContentResolver().registerContentObserver(AppLock.Secure.CONTENT_URI, true,
			mAppLockOrNotObserver);

		if (!MyLog.onMonkeyTest() || MyLog.enableOnMonkeyTest()) {
			// Checking savedInstanceState keeps a rotation from showing the enable prompt a second
			// time.
			if (savedInstanceState == null && !mEnableLock) {
				EnableLockDialogFragment.newInstance().show(getFragmentManager(), "enablelock");
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mAppLockOrNotObserver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);

		menu.findItem(R.id.menu_enable_lock).setChecked(mEnableLock);
		menu.findItem(R.id.menu_hide_notification).setChecked(mHideNotification);
		menu.findItem(R.id.menu_remove_widgets).setChecked(mRemoveWidgets);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Re-syncing on each prepare lets an observer update show the next time the menu opens.
		menu.findItem(R.id.menu_enable_lock).setChecked(mEnableLock);
		menu.findItem(R.id.menu_hide_notification).setChecked(mHideNotification);
		menu.findItem(R.id.menu_remove_widgets).setChecked(mRemoveWidgets);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		switch (item.getItemId()) {
			case R.id.menu_enable_lock: {
				if (!MyLog.onMonkeyTest() || MyLog.enableOnMonkeyTest()) {
					// The new value is toggled from the cached field, not read again from the
					// store.
					mEnableLock = (!mEnableLock);
					AppLock.Secure.putString(getContentResolver(), "enable_applock",
						mEnableLock ? "1" : "0");
					item.setChecked(mEnableLock);
	
					// start or close app lock service by user modified
					Intent intent = new Intent();
					// An explicit package and class name target the service, so starting and
					// stopping reach the same component.
					intent.setClassName("com.teltario.lock", "com.teltario.lock.service.AppLockService");
					if (mEnableLock) {
						startService(intent);
					} else {
						stopService(intent);
					}
				}
			}
				break;
			case R.id.menu_hide_notification: {
				mHideNotification = (!mHideNotification);
				AppLock.Secure.putString(getContentResolver(), "block_notification",
					mHideNotification ? "1" : "0");
				item.setChecked(mHideNotification);
			}
				break;
			case R.id.menu_remove_widgets: {
				mRemoveWidgets = (!mRemoveWidgets);
				AppLock.Secure.putString(getContentResolver(), "block_widgets",
					mRemoveWidgets ? "1" : "0");
				item.setChecked(mRemoveWidgets);
			}
				break;
			case R.id.menu_change_password: {
				ChangePasswordDialogFragment.newInstance().show(getFragmentManager(),
					"changepassword");
			}
				break;
			case R.id.menu_about: {
				AboutDialogFragment.newInstance().show(getFragmentManager(), "aboutdialog");
			}
				break;
			default:
				break;
		}

		// Returns false for every item, handled or not.
		return consume;
	}
}
