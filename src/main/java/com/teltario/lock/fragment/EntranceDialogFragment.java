/*
 * Shows a dialog that cannot be cancelled, where a new password is typed twice. On OK it stores
 * the password through AppLock.Secure if both entries match, are not empty and meet the minimum
 * length. onCreateDialog makes this fragment the PasswordInputFilter callback, and onDestroyView
 * clears it, so onShowAlert can flag the first field only while the view exists. The result goes
 * to an AppLockLogin host through its positive or negative callbacks. With any other activity, a
 * successful save starts AppLocker, and the activity is finished after either button. A successful
 * save also starts the lock service by explicit class name.
 */
package com.teltario.lock.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.lock.R;
import com.teltario.lock.activity.AppLockLogin;
import com.teltario.lock.activity.AppLocker;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.PasswordInputFilter;

public class EntranceDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, PasswordInputFilter.IIllegalCharCallback {

    /**
     * Inflated dialog content, kept so that onClick and onShowAlert can look up the two password
     * fields after onCreateDialog has returned.
     */
    View mPasswordPrompt = null;
    TextView mCreateNewPassword = null;

    public static EntranceDialogFragment newInstance() {
        return new EntranceDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPasswordPrompt = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_content_password_setup, null);

        EditText pwd1 = (EditText) mPasswordPrompt.findViewById(R.id.new_password);
        EditText pwd2 = (EditText) mPasswordPrompt.findViewById(R.id.confirmed_password);

        // setCallBack returns the filter, so it can go straight into the array, and this fragment
        // becomes the receiver of onShowAlert for rejected characters.
        pwd1.setFilters(new InputFilter[] { PasswordInputFilter.getInstance().setCallBack(this) });
        pwd2.setFilters(new InputFilter[] { PasswordInputFilter.getInstance() });
        pwd1.setHint(R.string.edittext_hint_password_must_be_digits);
        pwd2.setHint(R.string.edittext_hint_password_must_be_digits);

        // Back and outside taps cannot dismiss the dialog, so it closes only through OK or Cancel,
        // and both run onClick.
        setCancelable(false);
        int padding_x = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_padding);
        int padding_y = getResources().getDimensionPixelSize(R.dimen.dialog_vertical_padding);
        // Uses the dark edit theme when the host is AppLockLogin and the plain one otherwise, with
        // the same padding on both sides.
        return new AlertDialog.Builder(
                getActivity(),
                getActivity() instanceof AppLockLogin ? R.style.Theme_Dark_EditDialog
                        : R.style.Theme_EditDialog).setTitle(
                R.string.dialog_title_set_the_password).setView(
                mPasswordPrompt, padding_x, padding_y, padding_x, padding_y)
                .setPositiveButton(android.R.string.ok, this).setNegativeButton(
                        android.R.string.cancel, this).create();
    }

    @Override
    public void onDestroyView() {
        // Detaches the callback before the view goes away, so the filter no longer calls
        // onShowAlert on fields that are being destroyed.
        PasswordInputFilter.getInstance().setCallBack(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stays null for any activity other than AppLockLogin. That single choice decides who
        // receives the result and whether the activity is finished at the end.
        AppLockLogin host = null;

        if (getActivity() instanceof AppLockLogin) {
            host = (AppLockLogin) getActivity();
        }
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                EditText pwd1 = (EditText) mPasswordPrompt.findViewById(R.id.new_password);
                EditText pwd2 = (EditText) mPasswordPrompt.findViewById(R.id.confirmed_password);
                String password = pwd1.getText().toString();
                String confirmed_password = pwd2.getText().toString();

                // All three checks must pass. With a minimum of 4, for example, "123" typed twice
                // is rejected, while "1234" and "1234" pass. An empty entry fails before the
                // minimum length is looked up.
                if (!TextUtils.isEmpty(password)
                        && password.length() >= PasswordInputFilter.getMinPasswordLength(getActivity())
                        && password.equals(confirmed_password)) {

                    // putString returns whether the value was stored. On false, the same error
                    // path as a mismatch runs, and the service is not started.
                    if (AppLock.Secure.putString(getActivity().getContentResolver(),
                            "password", password)) {
                        if (host != null) {
                            // Code 0 marks the set-up dialog; the re-entry dialog passes 1 for a
                            // verified password.
                            host.onPositiveButtonClick(0, password);
                        } else {
                            AppLocker.startActivity(getActivity());
                        }

                        // The service is addressed by explicit package and class name, so no
                        // intent filter is needed. It starts only after the host or AppLocker has
                        // been told of the success.
                        Intent appLockService = new Intent();
                        appLockService.setClassName("com.teltario.lock",
                                "com.teltario.lock.service.AppLockService");
                        getActivity().startService(appLockService);
                        Toast.makeText(getActivity(), R.string.toast_success, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        if (host != null) {
                            host.onNegativeButtonClick();
                        }
                        Toast.makeText(getActivity(), R.string.toast_password_error,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    if (host != null) {
                        host.onNegativeButtonClick();
                    }
                    Toast.makeText(getActivity(), R.string.toast_password_error, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                if (host != null) {
                    host.onNegativeButtonClick();
                }
                break;
        }
        // Without a login host, the activity is finished after every button, success or failure. A
        // login host instead reacts through the callbacks above.
        if (host == null) {
            getActivity().finish();
        }
    }

    @Override
    public void onShowAlert() {
        // Called by the input filter. The error text appears only while the first field has focus,
        // and the null check covers a layout lacking that id.
        EditText pwd1 = (EditText) mPasswordPrompt.findViewById(R.id.new_password);
        if (pwd1 != null) {
            if (pwd1.isFocused()) {
                pwd1.setError(getResources().getString(R.string.alert_password));
            }
        }
    }

}
