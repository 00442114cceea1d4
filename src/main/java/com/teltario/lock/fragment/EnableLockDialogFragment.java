/*
 * Asks the user to turn app locking on. OK stores enable_applock as "1" in AppLock.Secure and
 * starts the lock service; No leaves the setting alone. When hosted by AppLockLogin, both buttons
 * also report back to it; elsewhere the dialog just closes.
 */
package com.teltario.lock.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.teltario.lock.R;
import com.teltario.lock.activity.AppLockLogin;
import com.teltario.lock.provider.AppLock;

public class EnableLockDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {
    public static EnableLockDialogFragment newInstance() {
        return new EnableLockDialogFragment();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.dialog_content_enable_lock, null);

        final int padding_x = getResources().getDimensionPixelSize(
                R.dimen.dialog_horizontal_padding);
        final int padding_y = getResources().getDimensionPixelSize(R.dimen.dialog_vertical_padding);

        // OK and No share this fragment as their listener; the icon is set on the built dialog
        // after create().
        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(view, padding_x, padding_y, padding_x, padding_y)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.no, this)
                .setTitle(R.string.menu_enable_lock).create();
        if (!(getActivity() instanceof AppLockLogin)) {
            // If this is in AppLockLogin activity, we dont need to show dialog icon
            dlg.setIconAttribute(android.R.attr.alertDialogIcon);
        }

        return dlg;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Stays null for other hosts, so the callbacks below are skipped there.
        AppLockLogin appLockLogin = null;
        if (getActivity() instanceof AppLockLogin) {
            appLockLogin = (AppLockLogin) getActivity();
        }
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The flag is stored before the service starts, so it is already set when the
                // service is launched by its explicit class name.
                AppLock.Secure.putString(getActivity().getContentResolver(),
                        "enable_applock", "1");
                final Intent intent = new Intent();
                intent.setClassName("com.teltario.lock",
                        "com.teltario.lock.service.AppLockService");
                getActivity().startService(intent);
                // AppLockLogin is notified with the fixed arguments 2 and null.
                if (appLockLogin != null) {
                    appLockLogin.onPositiveButtonClick(2, null);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // No writes nothing; it only notifies AppLockLogin.
                if (appLockLogin != null) {
                    appLockLogin.onNegativeButtonClick();
                }
                break;
        }
    }
}
