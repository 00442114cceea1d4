/*
 * Shows the launchable apps delivered by AppListLoader as checkable rows, and each row click flips
 * that package's lock and writes it to AppLock.LockedApp. SortingManager holds the sort column and
 * direction; header clicks and sortBy change them and restart the loader, which is built from the
 * current values. The action-bar switch writes "enable_applock", starts or stops the lock service
 * and greys rows through the adapter. Two menu items toggle the stored notification and widget
 * flags.
 */
package com.teltario.lock.app.fragment;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.fragment.ChangePasswordDialogFragment;
import com.teltario.lock.fragment.SortTypeSelectDialogFragment;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.AsusTracker;

import java.util.HashMap;
import java.util.List;

public class AppLockerFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<AppEntry>>,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    // This is the Adapter being used to display the list's data.
    AppListAdapter   mAdapter;

    /**
     * Created with the fragment, but its indicators are added in onCreateView, and they must exist
     * before any switchTo or invalidate because invalidate dereferences the active column's
     * indicator.
     */
    SortingManager   mSortingManager = new SortingManager();

    /**
     * Stays null until onPrepareOptionsMenu takes it from the menu item's action view.
     */
    Switch mSwitchEnableLock = null;

    /**
     * Cached copies of the stored secure flags, first read in onActivityCreated; mEnableLock
     * decides in onLoadFinished whether rows are enabled.
     */
    boolean mEnableLock = false;
    boolean mHideNotification = false;
    boolean mRemoveWidgets = false;

    /**
     * Bound to the thread that constructs the fragment; the observer below delivers its onChange
     * through it.
     */
    Handler mHandler = new Handler();

    ContentObserver mAppLockOrNotObserver = new ContentObserver(mHandler) {

        @Override
        public void onChange(boolean selfChange) {
            // Only the field is reread; rows keep their current enabled look until the next
            // onLoadFinished or switch toggle.
            mEnableLock = AppLock.Secure.getBoolean(getActivity().getContentResolver(), "enable_applock");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Indicate that we have menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        MyLog.logv("app.AppListFragment", "onCreateView: savedInstanceState=" + savedInstanceState);

        View v = inflater.inflate(R.layout.applocker_fragment, container, false);

        // Each header's view id doubles as the SortingManager key and as the value AppListLoader's
        // comparator switches on. Because the state header is registered first, addIndicator makes
        // it the initial column.
        View header = v.findViewById(R.id.sorting_by_state);
        header.setOnClickListener(this);
        ((TextView)header.findViewById(R.id.title)).setText(R.string.column_type);
        mSortingManager.addIndicator(R.id.sorting_by_state, (ImageView)header.findViewById(R.id.indicator));

        header = v.findViewById(R.id.sorting_by_name);
        header.setOnClickListener(this);
        ((TextView)header.findViewById(R.id.title)).setText(R.string.column_name);
        mSortingManager.addIndicator(R.id.sorting_by_name, (ImageView)header.findViewById(R.id.indicator));

        // A restored column and order override the defaults; a fresh start sorts by name with
        // order 0, which AppListLoader treats as ascending.
        if (savedInstanceState != null) {
            mSortingManager.onRestoreInstanceState(savedInstanceState);
        }
        else {
            mSortingManager.switchTo(R.id.sorting_by_name, 0);
        }
        // Needed after a restore, because onRestoreInstanceState sets the fields without touching
        // the indicators.
        mSortingManager.invalidate();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //GA Tracker
        AsusTracker.sendView(getActivity().getApplicationContext(), "AppLocker Screen");

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new AppListAdapter(getActivity());
        // The adapter is attached before the loader is prepared, so onLoadFinished always has an
        // adapter to fill.
        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);

        // Check app_lock state and block_notification state
        ContentResolver resolver = getActivity().getContentResolver();
        // The observer below watches the whole Secure URI and its descendants, but it rereads only
        // enable_applock.
        mEnableLock = AppLock.Secure.getBoolean(resolver, "enable_applock");
        mHideNotification = AppLock.Secure.getBoolean(resolver, "block_notification");
        mRemoveWidgets = AppLock.Secure.getBoolean(resolver, "block_widgets");

        // Register content observer.
        resolver.registerContentObserver(AppLock.Secure.CONTENT_URI, true, mAppLockOrNotObserver);
    }

    /**
     * Pairs with the observer registration in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister content observer.
        getActivity().getContentResolver().unregisterContentObserver(mAppLockOrNotObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        MyLog.logv("app.AppListFragment", "onSaveInstanceState");

        // Saved under the SortingManager keys that onCreateView restores.
        mSortingManager.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AppEntry appEntry = mAdapter.getItem(position);
        // For entries linked through mRing, this flips the shared state, so every row of the same
        // package changes too.
        appEntry.setLocked(!appEntry.isLocked());

        // The clicked row's box is updated at once; notifyDataSetChanged below then rebinds every
        // row, including its siblings.
        CheckBox cb = (CheckBox)v.findViewById(R.id.check);
        cb.setChecked(appEntry.isLocked());

        // Persists the package with "1"/"0" for locked and enabled; AppListLoader reads these back
        // as value == 1 and enabled == 1. The enabled flag is written unchanged.
        AppLock.LockedApp.putString(getActivity().getContentResolver(),
                        appEntry.mPackageName,
                        appEntry.isLocked() ? "1" : "0",
                        appEntry.isEnabled() ? "1" : "0");

        mAdapter.notifyDataSetChanged();
        if (appEntry.isLocked())
            AsusTracker.sendEvents(getActivity().getApplicationContext(), "AppLock", "lock_app", appEntry.mPackageName, null);
        else
            AsusTracker.sendEvents(getActivity().getApplicationContext(), "AppLock", "unlock_app", appEntry.mPackageName, null);
    }

    /**
     * AppListLoader pushes these values into its static comparator when it is constructed, so a
     * sort change takes effect only through restartAppLoader.
     */
    @Override
    public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
        MyLog.logv("app.AppListFragment", "onCreateLoader");

        // This is called when a new Loader needs to be created.
        return new AppListLoader(getActivity(), mSortingManager.getSortingBy(), mSortingManager.getSortingOrder());
    }

    @Override
    public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {
        MyLog.logv("app.AppListFragment", "onLoadFinished");

        // Set the new data in the adapter.
        setListShown(true);
        mAdapter.setData(data);

        // Runs after setData so the refreshed rows pick up the global switch; both calls trigger
        // notifyDataSetChanged.
        if (mEnableLock)
            mAdapter.enableAll();
        else
            mAdapter.disableAll();
    }

    @Override
    public void onLoaderReset(Loader<List<AppEntry>> loader) {
        MyLog.logv("app.AppListFragment", "onLoaderReset");

        // Clear the data in the adapter.
        if (getView() != null)
            setListShown(true);

        // Clearing the adapter needs no view; the check above guards only setListShown, which
        // does.
        mAdapter.setData(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sorting_by_state:
        case R.id.sorting_by_name:
            // Clicking the active column flips the order, for example name ascending (0) becomes
            // name descending (1). Clicking the other column switches to it with order 0. The
            // reload re-sorts the list.
            mSortingManager.switchTo(v.getId());
            restartAppLoader();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.applocker_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem mi;

        // Checkmarks come from the cached flags, which onOptionsItemSelected keeps in step with
        // what it writes.
        mi = menu.findItem(R.id.menu_hide_notification);
        mi.setChecked(mHideNotification);

        mi = menu.findItem(R.id.menu_remove_widgets);
        mi.setChecked(mRemoveWidgets);

        mi = menu.findItem(R.id.menu_enable_lock);
        mSwitchEnableLock = (Switch)mi.getActionView();
        mSwitchEnableLock.setSwitchTextAppearance(getActivity(), R.style.ActionBarMenu);
        // The state is set before this fragment becomes the listener, so the first preparation
        // does not write enable_applock back.
        mSwitchEnableLock.setChecked(mEnableLock);
        mSwitchEnableLock.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ContentResolver resolver = getActivity().getContentResolver();

        // Each flag toggle flips the cached field, stores "1" or "0" and updates the checkmark.
        // True is returned for every item, including unknown ids.
        switch (item.getItemId()) {
        case R.id.menu_sort_item: {
            Bundle args = new Bundle();

            // The dialog receives the current column and order under "sortBy" and "sortOrder".
            args.putInt("options", 0);
            args.putInt("sortBy", mSortingManager.getSortingBy());
            args.putInt("sortOrder", mSortingManager.getSortingOrder());
            SortTypeSelectDialogFragment sort = SortTypeSelectDialogFragment.newInstance(args);
            sort.show(getFragmentManager(), "SortTypeSelectDialog");
            break;
        }
        case R.id.menu_hide_notification:
            mHideNotification = !mHideNotification;
            AppLock.Secure.putString(resolver,
                "block_notification", mHideNotification ? "1" : "0");
            item.setChecked(mHideNotification);
            break;
        case R.id.menu_remove_widgets:
            mRemoveWidgets = !mRemoveWidgets;
            AppLock.Secure.putString(resolver,
                "block_widgets", mRemoveWidgets ? "1" : "0");
            item.setChecked(mRemoveWidgets);
            break;
        case R.id.menu_change_password:
            ChangePasswordDialogFragment changePassword = ChangePasswordDialogFragment.newInstance();
            changePassword.show(getFragmentManager(), "changepassword");
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Under a monkey test the toggle is ignored unless MyLog allows it, so nothing is stored
        // and the service is left alone.
        if (MyLog.onMonkeyTest() && !MyLog.enableOnMonkeyTest())
            return;

        mEnableLock = isChecked;

        ContentResolver resolver = getActivity().getContentResolver();

        AppLock.Secure.putString(resolver,
                    "enable_applock", mEnableLock ? "1" : "0");

        // The lock service is addressed by explicit package and class name; enabling starts it and
        // enables the rows, and disabling stops it and greys them.
        Intent intent = new Intent();
        intent.setClassName("com.teltario.lock",
                "com.teltario.lock.service.AppLockService");
        if (mEnableLock) {
            getActivity().startService(intent);
            mAdapter.enableAll();
        }
        else {
            getActivity().stopService(intent);
            mAdapter.disableAll();
        }
    }

    public void restartAppLoader() {
        MyLog.logv("app.AppListFragment", "restartAppLoader");

        // The list stays hidden until onLoadFinished shows it again; restartLoader discards the
        // old loader and calls onCreateLoader with the current sort values.
        setListShown(false);
        getLoaderManager().restartLoader(0, null, this);
    }

    public void sortBy(int id, int order) {
        // Reloads only on a real change; for example, sortBy(name, 0) while already sorted by name
        // ascending does nothing.
        if (id != mSortingManager.getSortingBy() || order != mSortingManager.getSortingOrder()) {
            mSortingManager.switchTo(id, order);
            restartAppLoader();
        }
    }

    /**
     * Tracks the sort column as a header view id (-1 until an indicator is added) and the order as
     * 0 for ascending or 1 for descending, and shows the matching indicator.
     */
    public class SortingManager {
        private int             mSortingBy          = -1;
        private int             mSortingOrder       = 0;
        private HashMap<Integer, ImageView> mIndicator = new HashMap<Integer, ImageView>();

        public void onSaveInstanceState(Bundle outState) {
            outState.putInt("AppLockerFragment.SortingManager.mSortingBy", mSortingBy);
            outState.putInt("AppLockerFragment.SortingManager.mSortingOrder", mSortingOrder);
        }

        public void onRestoreInstanceState(Bundle savedInstanceState) {
            mSortingBy = savedInstanceState.getInt("AppLockerFragment.SortingManager.mSortingBy", mSortingBy);
            mSortingOrder = savedInstanceState.getInt("AppLockerFragment.SortingManager.mSortingOrder", mSortingOrder);
        }

        int getSortingBy() {
            return mSortingBy;
        }

        int getSortingOrder() {
            return mSortingOrder;
        }

        void addIndicator(int identity, ImageView v) {
            mIndicator.put(identity, v);
            // The first indicator added becomes the default column.
            if (mIndicator.size() <= 1)
                mSortingBy = identity;
        }

        void switchTo(int identity) {
            // The same column toggles the order between 0 and 1 as 1 - order. An id with no
            // indicator leaves the state unchanged, but the indicators are still redrawn.
            if (mSortingBy == identity)
                mSortingOrder = 1 - mSortingOrder;
            else if (mIndicator.containsKey(identity)) {
                mSortingBy = identity;
                mSortingOrder = 0;
            }
            invalidate();
        }

        /**
         * No check is made here, so identity must be a key in mIndicator because invalidate
         * dereferences its indicator.
         */
        void switchTo(int identity, int order) {
            mSortingBy = identity;
            mSortingOrder = order;
            invalidate();
        }

        /**
         * Hides every indicator, then shows only the active column's. Its image level is set to
         * the order, so the drawable's level picks the ascending or descending look.
         */
        void invalidate() {
            for (ImageView v : mIndicator.values())
                v.setVisibility(View.INVISIBLE);
            ImageView v = mIndicator.get(mSortingBy);
            v.setVisibility(View.VISIBLE);
            v.setImageLevel(mSortingOrder);
        }
    }

    /**
     * A custom ArrayAdapter used to display an array of AppEntry objects
     */
    public static class AppListAdapter extends ArrayAdapter<AppEntry> {
        private final LayoutInflater mInflater;
        /**
         * False by default, so every row reports disabled until enableAll is called.
         */
        private boolean mGlobalEnable;

        public AppListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Populate new items in the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            // A new row is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder tag so reused rows skip the lookups.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.checkable_app_list_item_view, parent, false);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.mText    = (TextView)view.findViewById(R.id.text);
                holder.mFrom    = (TextView)view.findViewById(R.id.from);
                holder.mIcon    = (ImageView)view.findViewById(R.id.icon);
                holder.mLockedIcon = (ImageView)view.findViewById(R.id.locked_icon);
                holder.mCheck   = (CheckBox)view.findViewById(R.id.check);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            boolean isEnable;
            AppEntry item = getItem(position);
            holder.mText.setText(item.mLabel);

            if (item.mIsSystemApp)
                holder.mFrom.setText(R.string.app_from_system);
            else
                holder.mFrom.setText(R.string.app_from_third_party);

            holder.mIcon.setImageDrawable(item.mIcon);

            if (item.isLocked()) {
                holder.mIcon.setAlpha(0.3f);
                holder.mCheck.setChecked(true);
                holder.mLockedIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.mIcon.setAlpha(1.0f);
                holder.mCheck.setChecked(false);
                holder.mLockedIcon.setVisibility(View.INVISIBLE);
            }

            // A row counts as enabled only when both the global switch and the entry are enabled.
            // Disabled rows get grey text and a 0.3 lock-icon alpha; the app icon stays at 1.0
            // only when the row is enabled and the app is unlocked.
            isEnable = isEnabled(position);
            holder.mText.setTextColor(isEnable ? Color.BLACK : 0xffb8b8b8);
            holder.mFrom.setTextColor(isEnable ? Color.BLACK : 0xffb8b8b8);
            holder.mIcon.setAlpha(isEnable && (!item.isLocked()) ? 1.0f : 0.3f);
            holder.mLockedIcon.setAlpha(isEnable ? 1.0f : 0.3f);
            holder.mCheck.setEnabled(isEnable);

            return view;
        }

        /**
         * Passing null leaves the list empty.
         */
        public void setData(List<AppEntry> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        @Override
        public void clear() {
            super.clear();
        }

        public void addAll(List<AppEntry> collection) {
            super.addAll(collection);
        }

        @Override
        public boolean isEnabled(int position) {
            // ListView does not deliver clicks for positions the adapter reports as disabled, so a
            // row can be toggled only when the global switch and its own entry are both enabled.
            return mGlobalEnable && getItem(position).isEnabled();
        }

        public void disableAll() {
            mGlobalEnable = false;
            notifyDataSetChanged();
        }

        public void enableAll() {
            mGlobalEnable = true;
            notifyDataSetChanged();
        }

        /**
         * Holds the views of one 'checkable_app_list_item_view' row.
         */
        static class ViewHolder {
            TextView     mText;
            TextView     mFrom;
            ImageView    mIcon;
            ImageView    mLockedIcon;
            CheckBox     mCheck;
        }
    }
}
