/*
 * Shows a modal attention dialog with three text lines: a header and a footer chosen by a failure
 * type, and a caller-supplied message between them. The message and type travel through the
 * fragment arguments. onCreate reads them back, and onCreateDialog puts them into the inflated
 * layout. Whether the user presses OK or cancels, the dialog calls notifyAll on the object
 * returned by FileProtectionAsyncHelper.getInstance, so a thread blocked in wait on that object
 * can resume. Both paths first take that object's monitor, because notifyAll throws
 * IllegalMonitorStateException without it.
 */
package com.teltario.lock.file.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.file.fragment.FileProtectionAsyncHelper.ProtectionIOException;

public class AttentionDialogFragment extends DialogFragment {


	/**
	 * Stores the message and type as arguments rather than as fields set by a constructor, so the
	 * platform can recreate the fragment with the same values. For example, newInstance(msg,
	 * PROTECTION_FAIL_DUPLICATED_RULE) shows the duplicated-files first and last lines around msg.
	 */
	public static AttentionDialogFragment newInstance(String msg, int type ) {
		AttentionDialogFragment frag = new AttentionDialogFragment();

		Bundle args = new Bundle();
        args.putString("MESSAGE", msg);
        args.putInt("TYPE", type);

		frag.setArguments(args);
		return frag;
    }
	
	String mMessage = "";
	int mType = 0;
	
	/**
	 * Expects arguments to be set, so the fragment must be built through newInstance; if
	 * getArguments() returned null, this would throw.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessage = getArguments().getString("MESSAGE");
		mType = getArguments().getInt("TYPE");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View content_view = inflater.inflate(R.layout.dialog_content_file_protection, null);
        ((TextView)content_view.findViewById(R.id.the_first_line)).setText(getFirstLine(mType));
	    ((TextView)content_view.findViewById(R.id.the_middle_line)).setText(mMessage);
        ((TextView)content_view.findViewById(R.id.the_last_line)).setText(getLastLine(mType));

		//show dialog
		Dialog d =  new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_attention)
                .setView(content_view)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
								// Wake up whoever is waiting for the user to acknowledge the dialog
								synchronized(FileProtectionAsyncHelper.getInstance(getActivity())) {
									// The same object is used for the lock and for notifyAll,
									// which keeps the monitor requirement satisfied.
									FileProtectionAsyncHelper.getInstance(getActivity()).notifyAll();
								}
                            }
                        }
                ).create();
		// Touching outside no longer dismisses the dialog. The back key still cancels it, which
		// reaches onCancel and sends the same wake-up as OK.
		d.setCanceledOnTouchOutside(false);
		return d;
	}
	
	/**
	 * The cancel path must notify too; otherwise a thread waiting for the acknowledgement would
	 * not be woken when the dialog is cancelled rather than confirmed.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		synchronized(FileProtectionAsyncHelper.getInstance(getActivity())) {
			FileProtectionAsyncHelper.getInstance(getActivity()).notifyAll();
		}
	}


    /**
     * Only the duplicated, parent and children rule reasons have text. Any other type gives an
     * empty string, so that line is blank.
     */
    public String getFirstLine(int type) {
        String result = "";
        switch(type) {

            case ProtectionIOException.PROTECTION_FAIL_DUPLICATED_RULE: // duplicated files found
                result = getActivity().getResources().getString(R.string.dialog_content_duplicated_files_found_first_line);
                break;
            case ProtectionIOException.PROTECTION_FAIL_MERGED_TO_PARENT_RULE: // children files found
                result = getActivity().getResources().getString(R.string.dialog_content_children_files_found_first_line);
                break;
            case ProtectionIOException.PROTECTION_FAIL_MERGE_CHILDREN_RULES: // parent folders found
                result = getActivity().getResources().getString(R.string.dialog_content_parent_folders_found_first_line);
                break;
        }
        return result;
    }

    /**
     * Mirrors getFirstLine for the closing line. The same three failure types get text, and any
     * other type returns an empty string.
     */
    public String getLastLine(int type) {
        String result = "";
        switch(type) {

            case ProtectionIOException.PROTECTION_FAIL_DUPLICATED_RULE: // duplicated files found
                result = getActivity().getResources().getString(R.string.dialog_content_duplicated_files_found_last_line);
                break;
            case ProtectionIOException.PROTECTION_FAIL_MERGED_TO_PARENT_RULE: // children files found
                result = getActivity().getResources().getString(R.string.dialog_content_children_files_found_last_line);
                break;
            case ProtectionIOException.PROTECTION_FAIL_MERGE_CHILDREN_RULES: // parent folders found
                result = getActivity().getResources().getString(R.string.dialog_content_parent_folders_found_last_line);
                break;
        }
        return result;
    }
}
