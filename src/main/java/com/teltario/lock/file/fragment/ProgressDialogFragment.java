/*
 * Builds a new indeterminate ProgressDialog with the processing text each time the dialog is
 * created. Because onCreate turns cancelling off, Back and outside taps never close it, so whoever
 * shows it must dismiss the fragment.
 */
package com.teltario.lock.file.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.teltario.lock.R;

/**
 * The busy dialog FileProtectionFragment shows under the tag "progressing" while
 * FileProtectionAsyncHelper works. Only the end of the work dismisses it, so it cannot be cancelled.
 */
public class ProgressDialogFragment extends DialogFragment {

	public static ProgressDialogFragment newInstance() {
		return new ProgressDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before onCreateDialog runs, so the dialog is non-cancellable from its
		// first showing.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog d = new ProgressDialog(getActivity());
		d.setIndeterminate(true);
		d.setMessage(getActivity().getText(R.string.dialog_content_processing));
		return d;
	}
}
