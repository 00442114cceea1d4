/*
 * Stand-in for the phone's activity manager service under Robolectric (a device, not rebuilt):
 * ActivityManagerNative.getDefault() answers an IActivityManager that keeps the registered task
 * watchers, moves a task to the back of ShadowActivityManager's running tasks, and tells the
 * watchers when the front task changes. A run calls frontTaskChanged() when another app comes up,
 * and reset() between tests.
 */
package com.teltario.lock.shadows;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.ITaskWatcher;
import android.content.Context;
import android.os.RemoteException;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManagerNative.class)
public class ShadowActivityManagerNative {
    private static final List<ITaskWatcher> sWatchers = new ArrayList<ITaskWatcher>();

    private static final IActivityManager sActivityManager = (IActivityManager) Proxy.newProxyInstance(
            IActivityManager.class.getClassLoader(), new Class<?>[] { IActivityManager.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "registerTaskWatcher":
                        sWatchers.add((ITaskWatcher) args[0]);
                        return null;
                    case "unregisterTaskWatcher":
                        sWatchers.remove(args[0]);
                        return null;
                    case "moveTaskToBack":
                        moveTaskToBack((Integer) args[0]);
                        return null;
                    default:
                        // Other calls answer as Robolectric's own stand-in does: nothing.
                        Class<?> type = method.getReturnType();
                        return type.isPrimitive() && type != void.class
                                ? Array.get(Array.newInstance(type, 1), 0) : null;
                }
            });

    @Implementation
    public static IActivityManager getDefault() {
        return sActivityManager;
    }

    public static List<ITaskWatcher> getWatchers() {
        return new ArrayList<ITaskWatcher>(sWatchers);
    }

    /** Tells every registered watcher that the front task changed. */
    public static void frontTaskChanged() throws RemoteException {
        for (ITaskWatcher watcher : getWatchers()) {
            watcher.onTaskReOrder();
        }
    }

    public static void reset() {
        sWatchers.clear();
    }

    private static void moveTaskToBack(int taskId) throws RemoteException {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>(
                am.getRunningTasks(Integer.MAX_VALUE));
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).id == taskId) {
                tasks.add(tasks.remove(i));
                ShadowActivityManager shadow = Shadow.extract(am);
                shadow.setTasks(tasks);
                frontTaskChanged();
                return;
            }
        }
    }
}
