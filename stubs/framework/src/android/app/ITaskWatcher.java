/*
 * Stand-in for the phone maker's task watcher callback: the activity manager tells each
 * registered watcher when the front task changes.
 */
package android.app;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface ITaskWatcher extends android.os.IInterface {
    void onTaskReOrder() throws RemoteException;

    void onActivityPausedTimeoutIfTaskWillBeChanged(ComponentName realActivity) throws RemoteException;

    /** Local implementation base, as an AIDL stub is in the same process. */
    public static abstract class Stub extends Binder implements ITaskWatcher {
        /**
         * Unlike generated AIDL stubs, onTransact is not overridden: only direct calls arrive.
         */
        public IBinder asBinder() {
            return this;
        }
    }
}
