/*
 * Builds the about dialog. It inflates the about layout and fills its version line with the
 * version label plus the installed package's version name. It then wraps the view in an alert
 * dialog titled with the app name, padded by the dialog dimension resources, whose only button
 * closes it.
 */
package com.teltario.lock.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.lock.R;

public class AboutDialogFragment extends DialogFragment {
    public static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View about_view = factory.inflate(R.layout.dialog_about, null);

        String version_number = getString(R.string.version);
        // The version name is looked up for the hard-coded package name. If the lookup throws, the
        // version label is shown alone with nothing appended.
        try {
            final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                    "com.teltario.lock", PackageManager.GET_SIGNATURES);
            version_number += " " + packageInfo.versionName;
        } catch (final Exception e) {
        }
        ((TextView) about_view.findViewById(R.id.version)).setText(version_number);

        final int padding_x = getResources().getDimensionPixelSize(
                R.dimen.dialog_horizontal_padding);
        final int padding_y = getResources().getDimensionPixelSize(
                R.dimen.dialog_vertical_padding);

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                .setView(about_view, padding_x, padding_y, padding_x, padding_y)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
