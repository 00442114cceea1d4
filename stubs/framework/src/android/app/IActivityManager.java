/*
 * Stand-in for the phone maker's additions to android.app.IActivityManager; only these members
 * are merged into android-all's interface by MergeFramework.
 */
package android.app;

import android.os.RemoteException;

public interface IActivityManager extends android.os.IInterface {
    void registerTaskWatcher(ITaskWatcher watcher) throws RemoteException;

    void unregisterTaskWatcher(ITaskWatcher watcher) throws RemoteException;

    void moveTaskToBack(int task) throws RemoteException;
}
