/*
 * Stand-in for the phone maker's additions to android.app.ActivityManager (a device that is not
 * rebuilt). Only the members below that android-all lacks are merged into it by MergeFramework;
 * the placeholders marked "in android-all" only let this file compile.
 */
package android.app;

import java.util.List;

public class ActivityManager {
    /** The one package that may pass the guard until the next change of front app. */
    private static String sTemporalUnlockedApp;

    public boolean isTemporalUnlockedApp(String packageName) {
        return packageName != null && packageName.equals(sTemporalUnlockedApp);
    }

    public void setTemporalUnlockedApp(String packageName) {
        sTemporalUnlockedApp = packageName;
    }

    /** The phone's variant that also hands out thumbnails; the tasks are those of getRunningTasks. */
    public List<RunningTaskInfo> getRunningTasks(int maxNum, int flags, IThumbnailReceiver receiver) {
        return getRunningTasks(maxNum);
    }

    /** In android-all. */
    public List<RunningTaskInfo> getRunningTasks(int maxNum) {
        throw new UnsupportedOperationException();
    }

    /** In android-all. */
    public static class RunningTaskInfo {
    }
}
