/*
 * Non-cancelable password prompt for the Guard activity. OK passes the typed text to
 * Guard.onPositiveButtonClick and Cancel calls Guard.onNegativeButtonClick, so all checking
 * happens in the host. A line naming the locked app stays hidden until setLabel is called. The
 * dialog window is hidden on pause and shown again on resume.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.activity.Guard;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.PasswordInputFilter;

public class ConfirmPasswordDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {
    EditText mConfirmPassword;
    TextView mTextView = null;

    public static ConfirmPasswordDialogFragment newInstance() {
        return new ConfirmPasswordDialogFragment();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View password_view = factory.inflate(R.layout.dialog_content_password_confirm, null);

        mConfirmPassword = (EditText) password_view.findViewById(R.id.confirmed_password);
        // The input filter is added only when a valid password is already stored; otherwise the
        // field takes any text.
        if (AppLock.hasValidAppLockerPassword(getActivity())) {
            mConfirmPassword.setFilters(new InputFilter[] {
                PasswordInputFilter.getInstance()
            });
        }

        // Depended on the password pattern to set the InputType
        if (!PasswordInputFilter.isDigitalPassword(getActivity())) {
            mConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        mTextView = (TextView) password_view.findViewById(R.id.the_ap_is_locked);
        // Hidden at first so the prompt shows no app name until setLabel supplies one.
        mTextView.setVisibility(View.GONE);

        // Back presses and outside touches cannot dismiss it, so the user must choose OK or
        // Cancel, and both reach Guard.
        setCancelable(false);

        final int padding_x = getResources().getDimensionPixelSize(
                R.dimen.dialog_horizontal_padding);
        final int padding_y = getResources().getDimensionPixelSize(R.dimen.dialog_vertical_padding);
        return new AlertDialog.Builder(getActivity(), R.style.Theme_EditDialog)
                .setTitle(R.string.dialog_title_enter_the_password)
                .setView(password_view, padding_x, padding_y, padding_x, padding_y)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this).create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDialog() can be null when the fragment shows no dialog, so both lifecycle hooks check
        // before changing visibility.
        if (getDialog() != null) {
            getDialog().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getDialog() != null) {
            getDialog().hide();
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Clicks are ignored when the host is not a Guard; the dialog still closes, as it does for
        // any alert-dialog button.
        if (getActivity() instanceof Guard) {
            final Guard activity = (Guard) getActivity();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    activity.onPositiveButtonClick(mConfirmPassword.getText().toString());
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    activity.onNegativeButtonClick();
                    break;
            }
        }
    }

    /**
     * Must be called after onCreateDialog and while the fragment is attached, because it uses
     * mTextView and getActivity(); the label fills the argument of a format string.
     */
    public void setLabel(final String label) {
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(getActivity().getString(
                R.string.dialog_content_which_application_is_locked_new, label));
    }
}
