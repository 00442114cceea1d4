package com.teltario.lock.app.fragment;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import com.teltario.lock.R;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.provider.AppLock;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the launchable apps together with their lock state.
 */
public class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {

    /**
     * One stored row. value and enabled are true only when the stored integer is exactly 1.
     */
    public static final class AppRecord {
        public String name;
        public boolean value;
        public boolean enabled;
        public AppRecord(String _name, boolean _value, boolean _enabled) {
            name = _name;
            value = _value;
            enabled = _enabled;
        }
    }

    public static class MyFilter {
        /**
         * Removes entries from the given list in place and returns that same list. A null or empty
         * filter list leaves the list unchanged.
         */
        public List<AppEntry> filterout(List<AppEntry> in) {
            Iterator<AppEntry> it = in.iterator();
            ArrayList<String> filterPackageList =
                AppLock.getFilterPackage();
            if (filterPackageList == null || filterPackageList.size() < 1) {
                return in;
            }
            while (it.hasNext()) {
                AppEntry entry = it.next();
                if (filterPackageList.contains(entry.mPackageName)) {
                    it.remove();
                }
            }
            return in;
        }
    }

    /**
     * Shared by every loader. Each constructor overwrites its sorting parameters, so the most
     * recently built loader decides the order for all sorts.
     */
    public static final MyComparator sComparator = new MyComparator();
    public static final MyFilter sFilter = new MyFilter();

    public static class MyComparator implements Comparator<AppEntry> {
        private final Collator   sCollator = Collator.getInstance();

        private int mSorting = 0;
        private boolean mAscending = true;

        /**
         * identity should be one of the two sorting view ids. Any other value makes compare return
         * 0, and the stable sort then keeps launcher order.
         */
        public void setSortingParameter(int identity, boolean ascending) {
            mSorting = identity;
            mAscending = ascending;
        }

        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            int compare_value = 0;

            // Each key falls back to the other as a tie breaker, so equal names still order by
            // state and equal states by name.
            switch (mSorting) {
            case R.id.sorting_by_state:
                compare_value = compareState(object1, object2);
                if (compare_value == 0)
                    compare_value = compareName(object1, object2);
                break;
            case R.id.sorting_by_name:
                compare_value = compareName(object1, object2);
                if (compare_value == 0)
                    compare_value = compareState(object1, object2);
                break;

            default:
                break;
            }

            // Negating reverses the primary key and the tie breaker together.
            if (!mAscending)
                compare_value = -compare_value;

            return compare_value;
        }

        private int compareState(AppEntry object1, AppEntry object2) {
            // Locked maps to 0, so locked entries come first when ascending. The result is always
            // -1, 0 or 1.
            int stateValue1 = (object1.isLocked()) ? 0 : 1;
            int stateValue2 = (object2.isLocked()) ? 0 : 1;

            return stateValue1 - stateValue2;
        }

        private int compareName(AppEntry object1, AppEntry object2) {
            return sCollator.compare(object1.mLabel, object2.mLabel);
        }
    }

    /**
     * Field initializers run after super(context), so getContext() is already set here.
     */
    PackageManager mPm = getContext().getPackageManager();

    List<AppEntry> mApps;

    PackageIntentReceiver mPackageObserver;

    public AppListLoader(Context context, int sortingBy, int sortingOrder) {
        super(context);

        // Order 0 means ascending; any other value means descending.
        sComparator.setSortingParameter(sortingBy, sortingOrder == 0);
    }

    @Override
    public List<AppEntry> loadInBackground() {
        MyLog.logv("AppListLoader", "loadInBackground");

        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherApps =
                mPm.queryIntentActivities(launcher, 0);

        // Simply load all locked app packages
        Cursor cur = getContext().getContentResolver().query(
                        AppLock.LockedApp.CONTENT_URI,
                        new String[] {
                            "name",
                            "value",
                            "enabled",
                        },
                        null, null, null);
        // Keyed by package name. If two rows share a name, the later row wins.
        HashMap<String, AppRecord> locked_apps = new HashMap<String, AppRecord>();
        // A null cursor leaves the map empty, so every app loads as unlocked and enabled.
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    AppRecord record = new AppRecord(
                            cur.getString(0),
                            cur.getInt(1) == 1,
                            cur.getInt(2) == 1);
                    locked_apps.put(cur.getString(0), record);
                }
            } finally {
                cur.close();
            }
        }

        // Holds the latest entry per package. For a package with launcher activities A, B and C: A
        // has no ring, B rings to A, C rings to B, so writes through any of them reach A.
        HashMap<String, AppEntry> pkg_map = new HashMap<String, AppEntry>();
        List<AppEntry> apps = new ArrayList<AppEntry>(launcherApps.size());

        for (ResolveInfo info : launcherApps) {
            AppEntry entry = new AppEntry();

            entry.mIsSystemApp = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            entry.mPackageName = info.activityInfo.packageName;
            CharSequence label = info.loadLabel(mPm);
            // The label falls back to the package name, so the collator never sees a null label.
            entry.mLabel = (label == null) ? entry.mPackageName : label.toString();
            entry.mIcon = info.loadIcon(mPm);

            AppRecord record = locked_apps.get(entry.mPackageName);

            // Entries of the same package share the state of the first one.
            entry.mRing      = pkg_map.get(entry.mPackageName);

            pkg_map.put(entry.mPackageName, entry);

            // Later entries of a package apply the same record again through the ring. Packages
            // with no row default to unlocked and enabled.
            if (record != null) {
                entry.setLocked(record.value);
                entry.setEnabled(record.enabled);
            }
            else {
                entry.setLocked(false);
                entry.setEnabled(true);
            }
            apps.add(entry);
        }

        // Drop the packages on the filter list.
        sFilter.filterout(apps);

        // Sort the list.
        Collections.sort(apps, sComparator);

        return apps;
    }

    @Override
    public void deliverResult(List<AppEntry> apps) {
        MyLog.logv("AppListLoader", "deliverResult");
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (apps != null) {
                onReleaseResources(apps);
            }
            apps = null;
        }

        List<AppEntry> oldApps = mApps;
        mApps = apps;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(apps);
        }

        // At this point we can release the resources associated with
        // 'oldApps' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldApps != null) {
            onReleaseResources(oldApps);
        }
    }

    @Override protected void onStartLoading() {
        MyLog.logv("AppListLoader", "onStartLoading");
        if (mApps != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mApps);
        }

        // Start watching for changes in the app data.
        if (mPackageObserver == null) {
            // The receiver registers itself in its constructor. It is created once and
            // unregistered only in onReset.
            mPackageObserver = new PackageIntentReceiver(this);
        }

        // takeContentChanged clears the flag that onContentChanged sets while the loader is
        // stopped.
        if (takeContentChanged() || mApps == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        MyLog.logv("AppListLoader", "onStopLoading");
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override public void onCanceled(List<AppEntry> apps) {
        MyLog.logv("AppListLoader", "onCanceled");
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        onReleaseResources(apps);
    }

    @Override protected void onReset() {
        MyLog.logv("AppListLoader", "onReset");
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'apps'
        // if needed.
        if (mApps != null) {
            onReleaseResources(mApps);
            mApps = null;
        }

        // Stop monitoring for changes.
        if (mPackageObserver != null) {
            getContext().unregisterReceiver(mPackageObserver);
            mPackageObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<AppEntry> apps) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    /**
     * implementation of a {@link android.content.BroadcastReceiver}
     * to listen for changes in the list of installed applications.
     */
    public static class PackageIntentReceiver extends BroadcastReceiver {
        final AppListLoader mLoader;

        public PackageIntentReceiver(AppListLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            // Package broadcasts carry a package: URI, so this filter needs the data scheme. The
            // external-apps broadcasts carry no data and would not match it, hence the second
            // filter. A single unregisterReceiver removes both.
            mLoader.getContext().registerReceiver(this, filter);
            // Register for events related to sdcard installation.
            IntentFilter sdFilter = new IntentFilter();
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            mLoader.getContext().registerReceiver(this, sdFilter);
        }

        /**
         * Starts a new load if the loader is started; otherwise it marks a change for the next
         * onStartLoading.
         */
        @Override public void onReceive(Context context, Intent intent) {
            // Tell the loader about the change.
            mLoader.onContentChanged();
        }
    }

}
