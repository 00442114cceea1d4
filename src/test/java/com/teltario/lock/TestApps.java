/*
 * Static helpers shared by the activity tests. They register fake launchable apps and installed
 * packages in Robolectric's package manager. They hold the AsyncTask work behind the loaders in a
 * paused executor so settle can run it. They also read back list labels and rows from
 * AppLockProvider.
 */
package com.teltario.lock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.ListView;

import com.teltario.lock.app.fragment.AppEntry;
import com.teltario.lock.provider.AppLock;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Launchable apps as a phone's package manager reports them, and waiting for the loaders. */
public final class TestApps {
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install(String pkg, String activity, String label, boolean system) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        // The activity name is the package plus the suffix, e.g. com.example.a and Main give
        // com.example.a.Main.
        info.activityInfo.name = pkg + "." + activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // The system flag is the only one set, so tests can tell system apps from third-party
        // ones.
        info.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.nonLocalizedLabel = label;
        // The entry resolves only for a MAIN intent with the LAUNCHER category, which is how it
        // appears as launchable.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /** An installed package with its label, as Guard.getApplicationLabel reads it. */
    public static void installPackage(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /**
     * Shared by every test in the JVM; settle throws NullPointerException if holdBackgroundWork
     * has not run first.
     */
    private static PausedExecutorService background;

    /** Keeps the loaders' background work until settle runs it: call before a screen starts. */
    public static void holdBackgroundWork() {
        background = new PausedExecutorService();
        // Overriding the executor makes AsyncTask queue its work here instead of running it, so
        // nothing loads until settle.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the main looper and the held background work until neither has any left. */
    public static void settle() {
        // Repeats because held tasks post results to the main looper, which may start more tasks;
        // it stops once a round runs no background task.
        do {
            ShadowLooper.idleMainLooper();
        } while (background.runAll() > 0);
    }

    public static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every adapter item must be an AppEntry, otherwise the cast throws
            // ClassCastException.
            labels.add(((AppEntry) list.getItemAtPosition(i)).mLabel);
        }
        return labels;
    }

    /** The stored lock value of a package ("1"/"0"), null without a row. */
    public static String locked(String pkg) {
        // try-with-resources closes the cursor; it assumes the provider is registered, since a
        // null cursor would throw here.
        try (Cursor c = context().getContentResolver().query(AppLock.LockedApp.CONTENT_URI,
                new String[] { "value" }, "name=?", new String[] { pkg }, null)) {
            // Only the first matching row is read, in line with Secure.getString.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public static String secure(String name) {
        return AppLock.Secure.getString(context().getContentResolver(), name);
    }
}
