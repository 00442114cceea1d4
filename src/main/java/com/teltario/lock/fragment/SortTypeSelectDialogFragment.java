/*
 * Offers a single-choice sort list for one of two lists, chosen by the "options" argument. Option
 * 0 means the locked-apps list (name A–Z, name Z–A, type); any other value means the
 * protected-files list (name both ways, size both ways, type, path). The current "sortBy" and
 * "sortOrder" arguments are mapped to a list index so the matching item starts checked. Tapping an
 * item maps its index back to a sort id and order and passes them to the fragment with tag
 * "lockedapp" or "fileprotection". The dialog is then dismissed, while Cancel just closes it.
 */
package com.teltario.lock.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.lock.R;
import com.teltario.lock.app.fragment.AppLockerFragment;
import com.teltario.lock.file.fragment.FileProtectionFragment;

public class SortTypeSelectDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    /**
     * The label order must match the index cases in updateAppLockSorting,
     * updateFileProtectionSorting and getInitialValue.
     */
    private String[] mItems;
    private int mInitialValue;
    private int mSortBy;
    private int mSortOrder;
    /**
     * Option 0 selects the app list. Any other value selects the file list, in onCreate and in
     * onClick alike.
     */
    private int mOption;

    public static SortTypeSelectDialogFragment newInstance(Bundle args) {
        SortTypeSelectDialogFragment fragment = new SortTypeSelectDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must come through newInstance. Missing keys read as 0.
        mSortBy = getArguments().getInt("sortBy");
        mSortOrder = getArguments().getInt("sortOrder");
        mOption = getArguments().getInt("options");
        mInitialValue = getInitialValue();

        if (mOption == 0) {
            mItems = new String[] { getString(R.string.sort_by_name_a_z),
                    getString(R.string.sort_by_name_z_a),
                    getString(R.string.column_type) };
        } else {
            mItems = new String[] { getString(R.string.sort_by_name_a_z),
                    getString(R.string.sort_by_name_z_a),
                    getString(R.string.sort_by_size_small),
                    getString(R.string.sort_by_size_large),
                    getString(R.string.column_type),
                    getString(R.string.column_path) };
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity()).setTitle(
                R.string.menu_sort_by).setNegativeButton(
                android.R.string.cancel, this)
                .setSingleChoiceItems(mItems, getInitialValue(), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item taps arrive with the item index, starting at 0, and Cancel arrives with
        // BUTTON_NEGATIVE, so every other value is a choice.
        if (which != AlertDialog.BUTTON_NEGATIVE) {
            if (mOption == 0) {
                // Updates mSortBy and mSortOrder in place. An index with no case keeps the
                // previous values, so the current sort is applied again.
                updateAppLockSorting(which);
                AppLockerFragment fragment = (AppLockerFragment) getActivity().getFragmentManager().findFragmentByTag("lockedapp");
                // If no fragment carries the tag, the choice only closes the dialog.
                if (fragment != null) {
                    fragment.sortBy(mSortBy, mSortOrder);
                }
            } else {
                updateFileProtectionSorting(which);
                FileProtectionFragment fragment = (FileProtectionFragment) getActivity().getFragmentManager().findFragmentByTag("fileprotection");
                if (fragment != null) {
                    fragment.sortBy(mSortBy, mSortOrder);
                }
            }
            dismiss();
        }

    }

    public void updateAppLockSorting(int which) {
        switch (which) {
            case 0:
                mSortBy = R.id.sorting_by_name;
                mSortOrder = 0;
                break;
            case 1:
                mSortBy = R.id.sorting_by_name;
                mSortOrder = 1;
                break;
            // Index 2 in the app list sorts by state, always in order 0.
            case 2:
                mSortBy = R.id.sorting_by_state;
                mSortOrder = 0;
                break;
            default:
                break;
        }
    }

    public void updateFileProtectionSorting(int which) {
        switch (which) {
            case 0:
                mSortBy = R.id.sorting_by_name;
                mSortOrder = 0;
                break;
            case 1:
                mSortBy = R.id.sorting_by_name;
                mSortOrder = 1;
                break;
            case 2:
                mSortBy = R.id.sorting_by_size;
                mSortOrder = 0;
                break;
            case 3:
                mSortBy = R.id.sorting_by_size;
                mSortOrder = 1;
                break;
            // Type and path sorts each have a single item and always use order 0.
            case 4:
                mSortBy = R.id.sorting_by_type;
                mSortOrder = 0;
                break;
            case 5:
                mSortBy = R.id.sorting_by_path;
                mSortOrder = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Inverse of the update methods. Name uses the order as the index, and size adds 2 to it: size
     * with order 1 gives 3. Ids with no case give -1, which leaves no item checked.
     */
    private int getInitialValue() {

        int value = -1;

        if (mOption == 0) {
            switch (mSortBy) {
                case R.id.sorting_by_name:
                    value = mSortOrder;
                    break;
                case R.id.sorting_by_state:
                    value = 2;
                    break;
                default:
                    break;
            }
        } else {
            switch (mSortBy) {
                case R.id.sorting_by_name:
                    value = mSortOrder;
                    break;
                case R.id.sorting_by_size:
                    value = 2 + mSortOrder;
                    break;
                case R.id.sorting_by_type:
                    value = 4;
                    break;
                case R.id.sorting_by_path:
                    value = 5;
                    break;
                default:
                    break;
            }
        }

        return value;
    }
}
