/*
 * Stand-in for the phone maker's additions to android.content.IntentSender: what the framework
 * kept of an intercepted sendIntent(Context, int, Intent, OnFinished, Handler, String), so that
 * Guard can replay it. Only the members that android-all lacks are merged.
 */
package android.content;

import android.os.Handler;

public class IntentSender {
    private Context mSendContext;
    private int mSendCode;
    private Intent mSendFillInIntent;
    private OnFinished mSendOnFinished;
    private Handler mSendHandler;
    private String mSendRequiredPermission;

    public Context getContext() {
        return mSendContext;
    }

    public int getCode() {
        return mSendCode;
    }

    public Intent getFillInIntent() {
        return mSendFillInIntent;
    }

    public OnFinished getOnFinished() {
        return mSendOnFinished;
    }

    public Handler getHandler() {
        return mSendHandler;
    }

    public String getRequiredPermission() {
        return mSendRequiredPermission;
    }

    /** In android-all. */
    public interface OnFinished {
    }
}
