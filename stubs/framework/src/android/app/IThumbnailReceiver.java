/*
 * Stand-in for the phone framework's thumbnail callback type that getRunningTasks(int, int,
 * IThumbnailReceiver) takes; the app passes null.
 */
package android.app;

public interface IThumbnailReceiver extends android.os.IInterface {
}
