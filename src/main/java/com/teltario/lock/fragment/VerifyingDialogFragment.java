/*
 * Carries the account name and password as fragment arguments and starts
 * AccountManager.confirmCredentials for a com.google account as soon as the fragment is created,
 * showing a non-cancellable spinner meanwhile. The account manager calls run back on the main
 * thread. run reads the boolean result and closes the dialog. It then either hands the outcome to
 * an AppLockLogin host or, under any other activity, opens AppLocker on success or toasts on
 * failure and finishes that activity.
 */
package com.teltario.lock.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.lock.R;
import com.teltario.lock.activity.AppLockLogin;
import com.teltario.lock.activity.AppLocker;
import com.teltario.lock.debug.MyLog;

/**
 * Shows that the password of the Google account is being verified, and unlocks when the
 * account manager confirms it.
 */
public class VerifyingDialogFragment extends DialogFragment implements
        AccountManagerCallback<Bundle> {

    public static VerifyingDialogFragment newInstance(String accountName, String password) {
        VerifyingDialogFragment fragment = new VerifyingDialogFragment();
        Bundle args = new Bundle();
        args.putString("account", accountName);
        args.putString("password", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle options = new Bundle();
        // This runs on every onCreate, including after the fragment is recreated, so each new
        // instance sends its own request and gets its own callback.
        options.putString("password", getArguments().getString("password"));
        // A null handler runs the callback on the main thread.
        AccountManager.get(getActivity()).confirmCredentials(
                new Account(getArguments().getString("account"), "com.google"),
                options, getActivity(), this, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.dialog_content_verifying));
        dialog.setIndeterminate(true);
        setCancelable(false);
        return dialog;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        Activity activity = getActivity();
        if (activity == null) {
            // This instance was left behind (recreated or closed); the result is not for it.
            return;
        }
        // Stays false when getResult throws (cancelled, authenticator or I/O failure) or when the
        // key is missing, so any error is treated like a rejected password.
        boolean confirmed = false;
        try {
            confirmed = future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
        } catch (Exception e) {
            MyLog.logw("VerifyingDialogFragment", e.toString());
        }

        AppLockLogin host = null;
        if (activity instanceof AppLockLogin) {
            host = (AppLockLogin) activity;
        }
        // Dismissing with state loss allowed lets the callback close the dialog even if it arrives
        // after the activity has saved its state.
        dismissAllowingStateLoss();
        if (confirmed) {
            if (host != null) {
                // A login host takes the success through its positive-button handler, called with
                // 1 and null.
                host.onPositiveButtonClick(1, null);
            } else {
                AppLocker.startActivity(activity);
            }
        } else {
            if (host != null) {
                host.onNegativeButtonClick();
            }
            Toast.makeText(activity, R.string.toast_password_error, Toast.LENGTH_SHORT).show();
        }
        // Only a non-login activity is finished here; an AppLockLogin host decides for itself
        // through the two handlers above.
        if (host == null) {
            activity.finish();
        }
    }
}
