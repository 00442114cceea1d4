/*
 * Asks for the password of the Google account returned by AccountUtils, as a way around the app
 * password. The account is looked up once in onCreateDialog and kept for onClick. On OK, with an
 * account found and a non-empty entry, the account name and password are passed to
 * VerifyingDialogFragment, which does the checking. Every other outcome, including Cancel,
 * finishes the hosting activity.
 */
package com.teltario.lock.fragment;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.utils.AccountUtils;

public class ForgetPassswordDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    EditText mPassword = null;
    TextView mAccountView = null;
    /**
     * Null when AccountUtils finds no account. The name view then keeps its layout text, and OK
     * can only finish the activity.
     */
    Account mAccount = null;

    public static ForgetPassswordDialogFragment newInstance() {
        return new ForgetPassswordDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View prompt = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_content_forget_password, null);
        mAccountView = (TextView) prompt.findViewById(R.id.account_name);
        // The password field in this layout carries the confirmed_password id.
        mPassword = (EditText) prompt.findViewById(R.id.confirmed_password);

        mAccount = AccountUtils.getGoogleAccount(getActivity());

        if (mAccount != null) {
            mAccountView.setText(mAccount.name);
        }

        setCancelable(false);
        int padding_x = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_padding);
        int padding_y = getResources().getDimensionPixelSize(R.dimen.dialog_vertical_padding);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_account_unlock)
                .setView(prompt, padding_x, padding_y, padding_x, padding_y)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                String password = mPassword.getText().toString();

                // Both conditions are needed. A missing account or an empty entry closes the
                // activity instead of showing the prompt again.
                if (mAccount != null && !TextUtils.isEmpty(password)) {
                    // No check happens here. The verifying dialog receives the account name and
                    // the typed text, while this dialog closes as its button is handled.
                    VerifyingDialogFragment.newInstance(mAccount.name, password)
                            .show(getFragmentManager(), "verify");
                } else {
                    getActivity().finish();
                }
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                getActivity().finish();
                break;
            default:
                break;
        }
    }

}
