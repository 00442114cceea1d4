/*
 * Asks for the existing password and compares it with the value stored under "password" through
 * AppLock.Secure. The field's input follows the stored settings: the shared PasswordInputFilter is
 * attached only when a valid password exists, and masked text input replaces the default unless
 * the password is digit-only. Pressing Enter clicks OK, and the underlined forget link replaces
 * this dialog with ForgetPassswordDialogFragment. Results go to an AppLockLogin host as in the
 * set-up dialog, but with code 1. With any other activity, a match starts AppLocker, and the
 * activity is finished after either button.
 */
package com.teltario.lock.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.lock.R;
import com.teltario.lock.activity.AppLockLogin;
import com.teltario.lock.activity.AppLocker;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.PasswordInputFilter;

public class ReEntranceDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, View.OnClickListener, View.OnKeyListener {

    EditText mPassword = null;
    TextView mTextView = null;
    TextView mForgetPassword = null;

    public static ReEntranceDialogFragment newInstance() {
        return new ReEntranceDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View prompt = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_content_password_confirm, null);
        mPassword = (EditText) prompt.findViewById(R.id.confirmed_password);

        // The character filter is attached only once a valid password has been stored.
        if (AppLock.hasValidAppLockerPassword(getActivity())) {
            mPassword.setFilters(new InputFilter[] { PasswordInputFilter.getInstance() });
        }

        // Non-digit passwords get a masked text keyboard, while digit passwords keep the field's
        // existing input type.
        if (!PasswordInputFilter.isDigitalPassword(getActivity())) {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Lets onKey catch Enter so that it confirms the dialog.
        mPassword.setOnKeyListener(this);

        mTextView = (TextView) prompt.findViewById(R.id.the_ap_is_locked);
        mTextView.setText(R.string.dialog_content_enter_the_password);
        mForgetPassword = (TextView) prompt.findViewById(R.id.forget_password);
        // Underlines the link by setting the flag on the view's paint, so no styled text is
        // needed.
        mForgetPassword.getPaint().setUnderlineText(true);
        mForgetPassword.setOnClickListener(this);

        setCancelable(false);
        int padding_x = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_padding);
        int padding_y = getResources().getDimensionPixelSize(R.dimen.dialog_vertical_padding);
        return new AlertDialog.Builder(
                getActivity(),
                getActivity() instanceof AppLockLogin ? R.style.Theme_Dark_EditDialog
                        : R.style.Theme_EditDialog).setTitle(
                R.string.dialog_title_enter_the_password).setView(
                prompt, padding_x, padding_y, padding_x, padding_y)
                .setPositiveButton(android.R.string.ok, this).setNegativeButton(
                        android.R.string.cancel, this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLockLogin host = null;

        if (getActivity() instanceof AppLockLogin) {
            host = (AppLockLogin) getActivity();
        }
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                String password = mPassword.getText().toString();
                // The stored value is read at click time, so a password saved while the dialog is
                // open is the one compared.
                String confirmed_password = AppLock.Secure.getString(getActivity()
                        .getContentResolver(), "password");

                // An empty entry never matches. If nothing is stored, equals against null is
                // false, so the check fails.
                if (!TextUtils.isEmpty(password) && password.equals(confirmed_password)) {
                    if (host != null) {
                        // Code 1 tells the host that an existing password was confirmed, as
                        // opposed to 0 from the set-up dialog.
                        host.onPositiveButtonClick(1, password);
                    } else {
                        AppLocker.startActivity(getActivity());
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
        // Without a login host, the activity is finished after either button. A login host handles
        // failure through onNegativeButtonClick.
        if (host == null) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Dismisses first so that only the forget-password dialog is on screen. Button onClick is
        // not run, so the activity stays open for that dialog.
        dismiss();
        ForgetPassswordDialogFragment.newInstance().show(getFragmentManager(),
                "forgetpassword");
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on the key release, so one Enter press clicks OK once. Returning true keeps
        // that event from reaching the field.
        if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
            ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }
}
