/*
 * Shows installed apps in a checkable list, filtered to all, locked or unlocked apps by the
 * spinner in the host activity, and toggles an app's lock when its row is tapped. Loader 0
 * produces the full list, and onLoadFinished filters it into the adapter by mFilterType, which is
 * saved across recreation. A tap flips the entry's lock and writes it through the app-lock
 * provider. It then prunes rows that no longer match the filter in place, without reloading.
 */
package com.teltario.lock.fragment;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.lock.R;
import com.teltario.lock.app.fragment.AppEntry;
import com.teltario.lock.app.fragment.AppListLoader;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.provider.AppLock;

import java.util.ArrayList;
import java.util.List;

public class AppListFragmentV3 extends ListFragment implements
        LoaderManager.LoaderCallbacks<List<AppEntry>>, AdapterView.OnItemSelectedListener {
    AppListAdapterV3 mAdapter;
    /**
     * Spinner position used as the filter: 0 shows all apps, 1 locked only, 2 unlocked only; any
     * other value leaves the list empty.
     */
    int mFilterType = 0;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the filter saved by onSaveInstanceState; a fresh start shows all apps.
        if (savedInstanceState != null) {
            mFilterType = savedInstanceState.getInt("mFilterType", 0);
        } else {
            mFilterType = 0;
        }
        mAdapter = new AppListAdapterV3(getActivity());
        setListAdapter(mAdapter);
        // After the adapter: a retained loader with data delivers onLoadFinished at once.
        getLoaderManager().initLoader(0, null, this);
        ((Spinner) getActivity().findViewById(R.id.filter_spinner)).setOnItemSelectedListener(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mFilterType", mFilterType);
    }

    @Override
    public Loader<List<AppEntry>> onCreateLoader(final int id, final Bundle args) {
        MyLog.logv("AppListFragmentV3", "onCreateLoader");
        return new AppListLoader(getActivity(), R.id.sorting_by_name, 0);
    }

    @Override
    public void onLoadFinished(final Loader<List<AppEntry>> loader, final List<AppEntry> data) {
        MyLog.logv("AppListFragmentV3", "onLoadFinished");
        final List<AppEntry> apps = new ArrayList<AppEntry>();
        // Every branch drops the app's own package, so it never appears in this list. Example:
        // with mFilterType 1 and data holding two locked and three unlocked apps, two rows are
        // shown.
        switch (mFilterType) {
            case 0:
                for (final AppEntry app : data) {
                    if (!app.mPackageName.equals("com.teltario.lock")) {
                        apps.add(app);
                    }
                }
                break;
            case 1:
                for (final AppEntry app : data) {
                    if (app.isLocked() &&
                            !app.mPackageName.equals("com.teltario.lock")) {
                        apps.add(app);
                    }
                }
                break;
            case 2:
                for (final AppEntry app : data) {
                    if (!app.isLocked() &&
                            !app.mPackageName.equals("com.teltario.lock")) {
                        apps.add(app);
                    }
                }
                break;

            default:
                break;
        }
        // Replaces the adapter contents wholesale; setData also records apps as the list that
        // filterItems later prunes from.
        mAdapter.setData(apps);
    }

    @Override
    public void onLoaderReset(final Loader<List<AppEntry>> loader) {
        MyLog.logv("AppListFragmentV3", "onLoaderReset");
        mAdapter.setData(null);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final AppEntry entry = mAdapter.getItem(position);
        // The row's checkbox is set directly so the tapped row reflects the new state before the
        // adapter redraws.
        entry.setLocked(!entry.isLocked());
        ((CheckBox) v.findViewById(R.id.check)).setChecked(entry.isLocked());

        // Persists both flags for the package as "1" or "0"; the enabled flag is written unchanged
        // alongside the new lock state.
        AppLock.LockedApp.putString(getActivity().getContentResolver(),
                entry.mPackageName, entry.isLocked() ? "1" : "0", entry.isEnabled() ? "1" : "0");
        // Drops the toggled row if it no longer fits the filter, e.g. unlocking an app while
        // filter 1 is active removes that row; with filter 0 nothing is removed.
        mAdapter.filterItems(mFilterType);
        mAdapter.notifyDataSetChanged();
        Toast.makeText(
                getActivity(),
                String.format(entry.isLocked() ? getActivity().getString(
                        R.string.toast_is_locked) : getActivity().getString(
                        R.string.toast_is_unlocked), entry.mLabel), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemSelected(final AdapterView parent, final View view, final int position,
            final long id) {
        // Spinner positions map directly onto filter values. initLoader reuses loader 0 instead of
        // restarting it, so an already loaded list is delivered to onLoadFinished again and
        // refiltered.
        mFilterType = position;
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onNothingSelected(final AdapterView parent) {
    }

    /**
     * Array adapter that draws app rows and keeps in mData the last full list given to setData, so
     * rows can later be removed by lock state.
     */
    public static class AppListAdapterV3 extends ArrayAdapter<AppEntry> {
        private final LayoutInflater mInflater;
        private List<AppEntry> mData;

        public AppListAdapterV3(final Context context) {
            super(context, android.R.layout.simple_list_item_2);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Null just empties the list; otherwise the whole list is shown again, undoing any earlier
         * pruning by filterItems.
         */
        public void setData(final List<AppEntry> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view;

            // Rows are recycled, so every branch below sets alpha, checkbox and badge, and a
            // reused row never keeps the previous app's state.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.checkable_app_list_item_view, parent, false);
            } else {
                view = convertView;
            }

            final AppEntry item = getItem(position);

            ((TextView) view.findViewById(R.id.text)).setText(item.mLabel);
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.mIcon);

            // Locked apps get a faded icon at alpha 0.3, a checked box and a visible lock badge;
            // INVISIBLE keeps the badge's space in the row.
            if (item.isLocked()) {
                ((ImageView) view.findViewById(R.id.icon)).setAlpha(0.3f);
                ((CheckBox) view.findViewById(R.id.check)).setChecked(true);
                ((ImageView) view.findViewById(R.id.locked_icon)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) view.findViewById(R.id.icon)).setAlpha(1f);
                ((CheckBox) view.findViewById(R.id.check)).setChecked(false);
                ((ImageView) view.findViewById(R.id.locked_icon)).setVisibility(View.INVISIBLE);
            }
            return view;
        }

        @Override
        public void clear() {
            super.clear();
            mData = null;
        }

        /**
         * Overloads rather than overrides the framework addAll because its parameter is a List, so
         * setData's call resolves here. The adapter's own store receives the elements, so removing
         * rows later leaves mData whole.
         */
        public void addAll(final List<AppEntry> collection) {
            super.addAll(collection);
            mData = collection;
        }

        /**
         * Walks the full mData list, gathers the entries whose lock state disagrees with the
         * filter, then removes them from the adapter. Filter 0 and unknown values remove nothing
         * and only redraw. Removed rows return only on the next setData.
         */
        public void filterItems(final int filter) {
            if (filter == 1) {
                final List<AppEntry> removed = new ArrayList<AppEntry>();
                if (mData != null) {
                    for (final AppEntry entry : mData) {
                        if (!entry.isLocked()) {
                            removed.add(entry);
                        }
                    }
                    for (final AppEntry entry : removed) {
                        remove(entry);
                    }
                }
            } else if (filter == 2) {
                final List<AppEntry> removed = new ArrayList<AppEntry>();
                if (mData != null) {
                    for (final AppEntry entry : mData) {
                        if (entry.isLocked()) {
                            removed.add(entry);
                        }
                    }
                    for (final AppEntry entry : removed) {
                        remove(entry);
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

}
