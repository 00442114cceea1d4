/*
 * Changes the app-lock password. The user types the current password, a new one and a
 * confirmation, and OK checks them against the value stored in AppLock.Secure under "password"
 * before replacing it. Input filters limit what can be typed, and the new-password filter reports
 * rejected characters through onShowAlert. Input type and hints depend on whether passwords are
 * digits only, and the title layout depends on pad or phone mode. The keyboard is requested for
 * the old-password field on every resume.
 */
package com.teltario.lock.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.lock.R;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.PadPhoneModeUtils;
import com.teltario.lock.utils.PasswordInputFilter;

public class ChangePasswordDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, PasswordInputFilter.IIllegalCharCallback {
    EditText mOldPassword;
    EditText mNewPassword;
    EditText mConfirmPassword;
    /**
     * Fetched lazily in onResume and reused afterwards.
     */
    InputMethodManager mIMM = null;

    public static ChangePasswordDialogFragment newInstance() {
        return new ChangePasswordDialogFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mIMM == null) {
            mIMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Posting defers the request until after the current message, when the dialog window is up
        // and the field can take input.
        mOldPassword.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIMM.showSoftInput(mOldPassword, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 0);

    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View setup_view = factory.inflate(R.layout.dialog_content_password_change, null);

        mOldPassword = (EditText) setup_view.findViewById(R.id.old_password);
        // The old-password field gets the filter only when a valid password is already stored;
        // otherwise it takes any text.
        if (AppLock.hasValidAppLockerPassword(getActivity())) {
            mOldPassword.setFilters(new InputFilter[] {
                PasswordInputFilter.getInstance()
            });
        }

        mNewPassword = (EditText) setup_view.findViewById(R.id.new_password);
        // The new-password filter gets this fragment as its callback for rejected characters;
        // onDestroyView sets it back to null.
        mNewPassword.setFilters(new InputFilter[] {
            PasswordInputFilter.getInstance().setCallBack(this)
        });

        mConfirmPassword = (EditText) setup_view.findViewById(R.id.confirmed_password);
        mConfirmPassword.setFilters(new InputFilter[] {
            PasswordInputFilter.getInstance()
        });

        // Depends on the pattern to set the input type of the password and the
        // hint information
        if (!PasswordInputFilter.isDigitalPassword(getActivity())) {
            mOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mNewPassword.setHint(R.string.edittext_hint_password_must_be);
            mConfirmPassword.setHint(R.string.edittext_hint_password_must_be);
        } else {
            mNewPassword.setHint(R.string.edittext_hint_password_must_be_digits);
            mConfirmPassword.setHint(R.string.edittext_hint_password_must_be_digits);
        }

        final int padding_x = getResources().getDimensionPixelSize(
                R.dimen.dialog_horizontal_padding);
        int padding_y = getResources().getDimensionPixelSize(R.dimen.dialog_vertical_padding);
        Dialog dialog;

        // Phone mode replaces the standard title with a TextView sized from the screen. Its height
        // is one fifteenth of the display height (1920 px gives 128 px), with 40 px of left
        // padding. The content's vertical padding is dropped to 0. Pad mode keeps the standard
        // title and the dimension padding.
        if (!PadPhoneModeUtils.isPadMode(getActivity())) {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int heightPixels = metrics.heightPixels;
            final TextView customizedTitleView = new TextView(getActivity());
            customizedTitleView.setText(R.string.dialog_title_change_the_password);
            customizedTitleView.setTextSize(22);
            customizedTitleView.setHeight(heightPixels / 15);
            customizedTitleView.setGravity(Gravity.CENTER_VERTICAL);
            customizedTitleView.setPadding(40, 0, 0, 0);
            padding_y = 0;

            dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_EditDialog)
                    .setCustomTitle(customizedTitleView)
                    .setView(setup_view, padding_x, padding_y, padding_x, padding_y)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, null).create();
        } else {
            dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_EditDialog)
                    .setTitle(R.string.dialog_title_change_the_password)
                    .setView(setup_view, padding_x, padding_y, padding_x, padding_y)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, null).create();
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clears the callback on the instance getInstance() returns before the views go, so a
        // rejected character can no longer reach onShowAlert.
        PasswordInputFilter.getInstance().setCallBack(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Only OK reaches here, because Cancel has no listener. The dialog closes after OK whether
        // or not the change succeeded.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                final String old_password = mOldPassword.getText().toString();
                final String new_password = mNewPassword.getText().toString();
                final String confirm_password = mConfirmPassword.getText().toString();
                final String setup_password = AppLock.Secure.getString(getActivity()
                        .getContentResolver(), "password");
                // Rejects when the old entry is empty or differs from the stored password, or when
                // the new one is empty or shorter than the minimum length. For example, with a
                // minimum of 4, "123" fails. Every failure shows the same error toast.
                if (TextUtils.isEmpty(old_password) || !old_password.equals(setup_password) ||
                        TextUtils.isEmpty(new_password) ||
                        new_password.length() < PasswordInputFilter
                                .getMinPasswordLength(getActivity())) {
                    Toast.makeText(getActivity(), R.string.toast_password_error, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }

                // Only a matching confirmation overwrites the stored password; nothing else is
                // written.
                if (new_password.equals(confirm_password)) {
                    AppLock.Secure.putString(getActivity()
                            .getContentResolver(), "password", new_password);
                    Toast.makeText(getActivity(), R.string.toast_password_change_success,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_password_error, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

    @Override
    public void onShowAlert() {
        // The error is set only while the new-password field exists and has focus.
        if (mNewPassword != null && mNewPassword.isFocused()) {
            mNewPassword.setError(getResources().getString(R.string.alert_password));
        }
    }
}
