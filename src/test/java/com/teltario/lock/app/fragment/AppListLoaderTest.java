/*
 * Tests for the app list: the comparator's four orders, and the loader's filtering and per-package
 * locked state. The comparator test builds AppEntry objects directly and sorts copies of one list.
 * The loader test installs fake apps, stores one package's state and reads the result of
 * loadInBackground called on the test thread.
 */
package com.teltario.lock.app.fragment;

import static com.teltario.lock.TestApps.context;
import static com.teltario.lock.TestApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltario.lock.R;
import com.teltario.lock.provider.AppLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppListLoaderTest {
    /**
     * An entry with only a label and a locked flag, which is all the comparator reads in the name
     * and state orders.
     */
    private static AppEntry entry(String label, boolean locked) {
        AppEntry entry = new AppEntry();
        entry.mLabel = label;
        entry.setLocked(locked);
        return entry;
    }

    /**
     * Sorts a copy, so every call starts from the same input order.
     */
    private static List<AppEntry> sorted(List<AppEntry> apps, int by, boolean ascending) {
        AppListLoader.MyComparator comparator = new AppListLoader.MyComparator();
        comparator.setSortingParameter(by, ascending);
        List<AppEntry> copy = new ArrayList<AppEntry>(apps);
        Collections.sort(copy, comparator);
        return copy;
    }

    @Test
    public void comparatorSortsByNameOrStateEachWayWithTheOtherKeyAsTieBreak() {
        AppEntry alpha = entry("Alpha", false);
        AppEntry betaLocked = entry("Beta", true);
        AppEntry beta = entry("Beta", false);
        AppEntry gamma = entry("Gamma", true);
        List<AppEntry> apps = Arrays.asList(gamma, beta, alpha, betaLocked);

        // By name ascending, the two Betas tie on name and the locked one comes first. Descending
        // reverses the whole order, including that tie-break.
        assertEquals(Arrays.asList(alpha, betaLocked, beta, gamma), sorted(apps, R.id.sorting_by_name, true));
        assertEquals(Arrays.asList(gamma, beta, betaLocked, alpha), sorted(apps, R.id.sorting_by_name, false));
        // By state ascending, the locked entries come first (Beta, Gamma by name), then the
        // unlocked ones (Alpha, Beta).
        assertEquals(Arrays.asList(betaLocked, gamma, alpha, beta), sorted(apps, R.id.sorting_by_state, true));
        assertEquals(Arrays.asList(beta, alpha, gamma, betaLocked), sorted(apps, R.id.sorting_by_state, false));
        // Collections.sort is stable, so an order that ranks these entries as equal leaves the
        // input order unchanged.
        assertEquals(apps, sorted(apps, R.id.sorting_by_path, true));
    }

    @Test
    public void loaderDropsFilteredPackagesAndEntriesOfOnePackageShareTheirStoredState() {
        install("com.example.x", "One", "X one", false);
        // An entry from the package "android", which the loader must drop.
        install("android", "Main", "Android", true);
        install("com.example.x", "Two", "X two", false);
        install("com.example.y", "Main", "Y", false);
        // A stored row for com.example.x that both of its entries must read back as locked and not
        // enabled.
        AppLock.LockedApp.putString(context().getContentResolver(), "com.example.x", "1", "0");

        // Called directly, so the load runs on the test thread and returns the sorted list.
        List<AppEntry> apps = new AppListLoader(context(), R.id.sorting_by_name, 0).loadInBackground();

        assertEquals(3, apps.size());
        AppEntry one = apps.get(0), two = apps.get(1), y = apps.get(2);
        assertEquals(Arrays.asList("X one", "X two", "Y"), Arrays.asList(one.mLabel, two.mLabel, y.mLabel));
        assertTrue(one.isLocked() && two.isLocked());
        assertFalse(one.isEnabled() || two.isEnabled());
        assertTrue(!y.isLocked() && y.isEnabled());

        // Changing one entry of com.example.x changes its sibling too, while entry y of another
        // package stays as it was.
        two.setLocked(false);
        assertFalse(one.isLocked());
        one.setEnabled(true);
        assertTrue(two.isEnabled());
        assertFalse(y.isLocked());
    }
}
