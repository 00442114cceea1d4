/*
 * Builds a non-cancellable AlertDialog with the welcome title and text whose OK and Cancel buttons
 * both report to the hosting activity.
 */
package com.teltario.lock.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.lock.R;

/**
 * First-start welcome. Its buttons go to the hosting activity, which is the click listener.
 */
public class WelcomeDialogFragment extends DialogFragment {
    public static WelcomeDialogFragment newInstance() {
        return new WelcomeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The host must implement DialogInterface.OnClickListener; any other activity makes this
        // cast throw ClassCastException when the dialog is built.
        final DialogInterface.OnClickListener host =
                (DialogInterface.OnClickListener) getActivity();

        // With cancelling off only the two buttons close the dialog, and the host tells them apart
        // by the BUTTON_POSITIVE or BUTTON_NEGATIVE value it receives.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_welcome)
                .setMessage(R.string.dialog_content_welcome)
                .setPositiveButton(android.R.string.ok, host)
                .setNegativeButton(android.R.string.cancel, host).create();
    }
}
