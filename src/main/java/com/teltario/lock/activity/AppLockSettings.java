/*
 * Preference screen for the lock options, stored through AppLock.Secure rather than
 * SharedPreferences. Headers come from a resource. Only Prefsfragment may be loaded as a fragment,
 * and onNewIntent forces it. The fragment copies block_widgets and block_notification into its
 * checkboxes once its activity exists. On each click it writes the new state back as "1" or "0".
 */
package com.teltario.lock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.teltario.lock.R;
import com.teltario.lock.fragment.AboutDialogFragment;
import com.teltario.lock.fragment.ChangePasswordDialogFragment;
import com.teltario.lock.provider.AppLock;

import java.util.List;

public class AppLockSettings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.applock_prefs_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Any other name, null included, is refused, so this activity only ever hosts
		// Prefsfragment.
		return Prefsfragment.class.getName().equals(fragmentName);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Each intent delivered again is rewritten to show Prefsfragment before the superclass
		// handles it, whatever fragment it named.
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
			Prefsfragment.class.getName());
		super.onNewIntent(intent);
	}

	public static class Prefsfragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.applock_prefs_settings);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Read here, after onCreate has built the preferences from XML; the casts below need
			// those keys to be checkboxes.
			final boolean hideNotification = AppLock.Secure.getBoolean(
				getActivity().getContentResolver(),
				"block_notification");
			final boolean removeWidgets = AppLock.Secure.getBoolean(
				getActivity().getContentResolver(),
				"block_widgets");

			final CheckBoxPreference prefs_remove_widgets = (CheckBoxPreference) findPreference("prefs_remove_widgets");
			prefs_remove_widgets.setChecked(removeWidgets);

			final CheckBoxPreference prefs_hide_notification = (CheckBoxPreference) findPreference("prefs_hide_notification");
			prefs_hide_notification.setChecked(hideNotification);
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
			// Keys not handled below return false, so the framework's default click handling still
			// runs.
			boolean consume = true;
			final String key = preference.getKey();

			if ("prefs_about".equals(key)) {
				AboutDialogFragment.newInstance().show(getFragmentManager(), "aboutdialog");
			} else if ("prefs_change_password".equals(key)) {
				ChangePasswordDialogFragment.newInstance().show(getFragmentManager(),
					"changepassword");
			} else if ("prefs_remove_widgets".equals(key)) {
				CheckBoxPreference prefs_remove_widgets = (CheckBoxPreference) preference;
				// The checkbox has already toggled by the time of this callback, so isChecked is
				// the state the user just chose.
				boolean removeWidgets = prefs_remove_widgets.isChecked();

				if (!AppLock.Secure.putString(getActivity().getContentResolver(),
					"block_widgets", removeWidgets ? "1" : "0")) {
					// If the write fails, the box is flipped back to match the stored value:
					// checking it, then getting false from putString, leaves it unchecked.
					prefs_remove_widgets.setChecked(!prefs_remove_widgets.isChecked());
				}
			} else if ("prefs_hide_notification".equals(key)) {
				CheckBoxPreference prefs_hide_notification = (CheckBoxPreference) preference;
				boolean hideNotification = prefs_hide_notification.isChecked();

				if (!AppLock.Secure.putString(getActivity().getContentResolver(),
					"block_notification", hideNotification ? "1" : "0")) {
					prefs_hide_notification.setChecked(!prefs_hide_notification.isChecked());
				}
			}  else {
				consume = false;
			}

			return consume;
		}

	}
}
