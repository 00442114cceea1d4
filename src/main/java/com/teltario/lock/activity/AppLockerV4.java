/*
 * Main screen that switches between two content fragments, locked apps and file protection,
 * through a SideBarFragment. In phone mode an action bar list picks the tab. In pad mode the side
 * panel is shown and its width can be dragged through the divider views. The SideBarFragment is
 * captured and given both tabs in onAttachFragment. Its selection is restored from the tab_switch
 * preferences in onPostCreate and saved there in onDestroy. Leaving by Home finishes the activity
 * unless a fragment has just started a sub-activity.
 */
package com.teltario.lock.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.lock.R;
import com.teltario.lock.app.fragment.AppLockerFragment;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.file.fragment.FileProtectionFragment;
import com.teltario.lock.fragment.AboutDialogFragment;
import com.teltario.lock.fragment.SideBarFragment;
import com.teltario.lock.utils.AsusTracker;
import com.teltario.lock.utils.PadPhoneModeUtils;
import com.teltario.lock.utils.ThemeUtility;

public class AppLockerV4 extends Activity implements ActionBar.OnNavigationListener, View.OnTouchListener,AdapterView.OnItemSelectedListener{
	
	public static String TAG = "AppLockerV4";
	SideBarFragment mTabFragment;

	/**
	 * Set by startActivityFromFragment and cleared by onUserLeaveHint, so one sub-activity launch
	 * excuses exactly one leave hint.
	 */
	boolean mStartSubActivity = false;
	boolean mIsPadMode = false;
	
	private RelativeLayout mFunctionTabView;
	private View mDividerLeft, mDividerRight;
	/**
	 * Raw screen X of the last touch position accepted as a drag step.
	 */
	private int mOldMoveX;
	
	private boolean mInDragMode = false;
	/**
	 * Remembers which drag zone the last move fell in, so the divider alpha is set again only when
	 * the zone changes.
	 */
	private boolean mIsPaddingPic = true;

	/**
	 * Pixel sizes loaded from dimens in onResume, only in pad mode; in phone mode they stay 0.
	 */
	private int mDivideLimited,	mLeftPanelWidth, mDraggingMinLeft, mDraggingLeftBound;
	
	/**
	 * A missing activity is ignored, so the caller sees no error.
	 */
	public static final void startActivity(Context ctx) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.teltario.lock", AppLockerV4.class.getName());
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// do nothing
		}
	}
	
	/**
	 * Reuses the existing params object when there is one; a non-LinearLayout params object would
	 * fail the cast.
	 */
	private static void setLayoutParams(View view,int width,int height,int weight) {
		LinearLayout.LayoutParams layoutParams = 
				(LinearLayout.LayoutParams)view.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = width;
			layoutParams.height = height;
			layoutParams.weight = weight;
			view.setLayoutParams(layoutParams);
			
		} else {
			view.setLayoutParams(new LinearLayout.LayoutParams(width,height,weight));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate to affect the window; a zero id keeps the
		// default theme.
		int themeId = ThemeUtility.sThemeAsusLightId;
		if(themeId != 0) {
			setTheme(themeId);
			getTheme().applyStyle(R.style.StyleToApplyThemeAsusLight, true);
		}
		super.onCreate(savedInstanceState);
		mIsPadMode = PadPhoneModeUtils.isPadMode(AppLockerV4.this);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		
		if(!mIsPadMode){
			// Phone mode uses action bar list navigation and preselects the saved tab position.
			ArrayAdapter<CharSequence> adapter =ArrayAdapter.createFromResource(this, 
						R.array.filter_function,R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getActionBar().setListNavigationCallbacks(adapter, this);
			
			SharedPreferences sp = getSharedPreferences("tab_switch", MODE_PRIVATE);
			int pos = sp.getInt("selected", 0);
			getActionBar().setSelectedNavigationItem(pos);
		}
		
		// mTabFragment is assigned only in onAttachFragment, and onPostCreate and onDestroy
		// dereference it, so a SideBarFragment must be attached by then.
		setContentView(R.layout.applockv4);

		mFunctionTabView = (RelativeLayout) findViewById(R.id.function_tab_container);
		mDividerLeft = findViewById(R.id.divider_left);
		mDividerRight = findViewById(R.id.divider_right);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		AsusTracker.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AsusTracker.activityStop(this);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		mTabFragment.selectTab(position);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	protected void onResume() {
		if(mIsPadMode){
			// The left divider starts invisible and shows only while it is touched. The drag sizes
			// are read again on every resume.
			mDividerLeft.setAlpha(0);
			mDividerLeft.setOnTouchListener(this);
			mDividerRight.setOnTouchListener(this);
			
			mDivideLimited = (int) this
					.getResources().getDimension(R.dimen.dragging_bar_divide_limited);
			
			mLeftPanelWidth = (int) this
					.getResources().getDimension(R.dimen.left_panel_width);
			
			mDraggingMinLeft = (int) this
					.getResources().getDimension(R.dimen.dragging_min_left);
			
			mDraggingLeftBound = (int) this
					.getResources().getDimension(R.dimen.dragging_left_bound);
			
		}
		else {
			// Phone mode hides the side panel and both dividers; the action bar list replaces
			// them.
			mFunctionTabView.setVisibility(View.GONE);
			mDividerLeft.setVisibility(View.GONE);
			mDividerRight.setVisibility(View.GONE);
		}
		super.onResume();
	}
	

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		// Each SideBarFragment attach adds both tabs; each listener first looks for a restored
		// fragment under its tag.
		if (fragment instanceof SideBarFragment) {
			mTabFragment = (SideBarFragment) fragment;
			mTabFragment
					.addTab(SideBarFragment.SideBarTab
							.newTab()
							.setText(
									getResources().getString(
											R.string.app_name))
							.setTabSwitchListenner(
									new MyTabSwitchListener(
											AppLockerV4.this,
											new AppLockerFragment(),
									"lockedapp")));
			
			mTabFragment
					.addTab(SideBarFragment.SideBarTab
							.newTab()
							.setText(
									getResources().getString(
											R.string.app2_name))
							.setTabSwitchListenner(
									new MyTabSwitchListener(
											AppLockerV4.this,
											new FileProtectionFragment(),
											"fileprotection")));

		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("tab_switch", MODE_PRIVATE);
		int pos = sp.getInt("selected", 0);
		// Position 0, the default, is the first tab, locked apps.
		mTabFragment.selectTab(pos);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		int pos = mTabFragment.getSelectedPosition();
		SharedPreferences sp = getSharedPreferences("tab_switch", MODE_PRIVATE);
		// commit writes synchronously, so the position is stored before destruction finishes.
		sp.edit().putInt("selected", pos).commit();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		MyLog.logv(TAG, "onUserLeaveHint " + mStartSubActivity);
		// For example, a fragment starts an activity, setting the flag; the resulting leave hint
		// clears it and stays; a later Home press then finishes the activity.
		if (mStartSubActivity) {
			mStartSubActivity = false;
		} else {
			this.finish();
		}
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent,
			int requestCode, Bundle options) {
		MyLog.logv(TAG, "startActivityFromFragment " + mStartSubActivity);

		mStartSubActivity = true;
		super.startActivityFromFragment(fragment, intent, requestCode, options);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_v4, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;

		switch (item.getItemId()) {
		case R.id.menu_about: {
			AboutDialogFragment.newInstance().show(getFragmentManager(),
					"aboutdialog");
		}
			break;
		
		default:
			break;
		}

		return consume;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Raw X is in screen coordinates, so it is compared directly with the panel widths.
		int moveX =(int) event.getRawX();
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:{
			mOldMoveX = moveX;
			mDividerLeft.setAlpha(1);
		} break;
	
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:{
			mInDragMode = false;
			mDividerLeft.setAlpha(0);
		} break;
	
		case MotionEvent.ACTION_MOVE: { 
			
			int deltaX = moveX - mOldMoveX;
			
			// The threshold is measured from the last accepted position. With mDivideLimited 10
			// and mOldMoveX 300, a move to 305 is ignored; a move to 312 is accepted and becomes
			// the new base.
			mInDragMode = Math.abs(deltaX) > mDivideLimited;
			
			if (mInDragMode) {
				
				mOldMoveX = moveX;
					// Left of the bound the panel snaps to its minimum width. Between the bound
					// and mLeftPanelWidth it follows the finger. At or past mLeftPanelWidth
					// nothing changes, so the panel never grows past that width.
					if (moveX < mDraggingLeftBound) {
						if (mIsPaddingPic) {
							mIsPaddingPic = false;
							mDividerLeft.setAlpha(1);
						}
						updateView(mDraggingMinLeft);
					} else if ((moveX >= mDraggingLeftBound) && (moveX < mLeftPanelWidth)) {
						if (!mIsPaddingPic) {
							mIsPaddingPic = true;
							mDividerLeft.setAlpha(1);
						}
						updateView(moveX);
					}
							
			}
		}// end action_move
		}
		// Consuming every event keeps MOVE and UP arriving at the divider.
		return true;
	}
	
	private void updateView(int width) {
		// Weight 0 makes the given pixel width fixed instead of shared.
		setLayoutParams(mFunctionTabView, width, LinearLayout.LayoutParams.MATCH_PARENT, 0);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		mTabFragment.selectTab(itemPosition);
		return false;
	}

	/**
	 * One listener per tab; it adds its fragment into main_content on select and removes it on
	 * unselect.
	 */
	private static class MyTabSwitchListener implements
			SideBarFragment.SideBarTab.TabSwitchListenner {
		
		private Activity mActivity;
		private Fragment mFragment;
		String mTag;
		

		public MyTabSwitchListener(Activity activity, Fragment fragment,
				String tag) {
			mActivity = activity;
			mTag = tag;

			// After recreation the fragment manager restores the fragment under this tag; reusing
			// it drops the new instance and avoids a duplicate.
			Fragment last_fragment = mActivity.getFragmentManager()
					.findFragmentByTag(mTag);

			if (last_fragment != null) {
				mFragment = last_fragment;
			} else {
				mFragment = fragment;
			}
		}

		@Override
		public void onTabSelected(SideBarFragment.SideBarTab tab, FragmentTransaction ft) {
			MyLog.logv(TAG, "onTabSelected " + tab.getTitle());
			// The fragment is added only if the tag does not already map to this instance, so a
			// fragment already present is not added twice.
			if (mFragment != mActivity.getFragmentManager().findFragmentByTag(
					mTag)) {

				ft.add(R.id.main_content, mFragment, mTag);
			}
		}

		@Override
		public void onTabUnSelected(SideBarFragment.SideBarTab tab, FragmentTransaction ft) {
			MyLog.logv(TAG, "onTabUnSelected " + tab.getTitle());

			ft.remove(mFragment);
		}

		@Override
		public void onTabReSelected(SideBarFragment.SideBarTab tab, FragmentTransaction ft) {
			MyLog.logv(TAG, "onTabReSelected " + tab.getTitle());
		}
	}

}
