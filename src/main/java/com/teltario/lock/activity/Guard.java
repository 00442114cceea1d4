/*
 * Intercepts a launch of a locked package, asks for the password, and either replays the held
 * launch or sends the user away from the app. onCreate shows the password dialog. onResume copies
 * the intent extras into the fields, and the two button handlers then read those fields, so the
 * handlers rely on onResume having run first. After a correct password the package is marked
 * temporarily unlocked through ActivityManager and the launch is replayed by the call that
 * mLaunchType selects. After a wrong password or a cancel, the user goes to the home screen or the
 * locked task is moved to the back. Every path ends in finish, which also hides the keyboard that
 * onResume showed.
 */
package com.teltario.lock.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.Fragment;
import android.app.IActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.teltario.lock.R;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.fragment.ConfirmPasswordDialogFragment;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.ThemeUtility;

public class Guard extends Activity {
    private static final String TAG = "Guard";
    /**
     * Set in onCreate and used only by onPositiveButtonClick to check and set the temporary unlock
     * for mPkg.
     */
    ActivityManager mActivityManager = null;
    boolean mIsLauncherTask = false;
    /**
     * Stays -1 when no "taskid" extra is given, and then onNegativeButtonClick leaves every task
     * where it is.
     */
    int mTaskid = -1;
    /**
     * -1 means there is nothing to replay, which is the case for the static startActivity below
     * because it never sets "applocker_launch_type". The values 0 to 10 choose both which extras
     * onResume reads and which start call onPositiveButtonClick replays.
     */
    int mLaunchType = -1;
    int mRequest = -1;
    /**
     * mFlagsMask, mFlagsValue and mExtraFlags are read only for launch types 9 and 10 and are
     * passed unchanged to the intent-sender start calls.
     */
    int mFlagsMask = 0;
    int mFlagsValue = 0;
    int mExtraFlags = 0;
    String mPkg = null;
    String mLabel = null;
    Intent mIntent = null;
    /**
     * Filled only for launch types 4 to 6. mPendingIntent is filled only for type 7, mIntentSender
     * for types 8 to 10, and mIntent for all other types.
     */
    Intent[] mIntents = null;
    PendingIntent mPendingIntent = null;
    IntentSender mIntentSender = null;
    Intent mFillInIntent = null;
    Bundle mBundle = null;
    UserHandle mUserHandle = null;
    
    /**
     * Opens the guard for a whole task rather than for one held launch. NEW_TASK lets a context
     * that is not an Activity start it, and CLEAR_TOP reuses an existing guard instance. Because
     * no launch type is put in the extras, a correct password replays nothing and only unlocks the
     * package. A missing target is only logged.
     */
    public static final void startActivity(Context ctx, int task_id, String package_name, boolean islaunchertask) {
        try {
            MyLog.logv(TAG, "[Guard] - static startGuard");
            Intent intent = new Intent("com.teltario.lock.GUARD");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("taskid", task_id);
            intent.putExtra("islaunchertask", islaunchertask);
            intent.putExtra("applocker_package_name", package_name);
            intent.putExtra("applocker_label", Guard.getApplicationLabel(ctx, package_name));
            ctx.startActivityAsUser(intent, android.os.Process.myUserHandle());
        }
        catch(ActivityNotFoundException e) {
            MyLog.logw(TAG, e.toString());
        }
    }
    
    /**
     * Returns the user-visible label of the package, for example for the dialog title. If any
     * exception occurs, such as the package not being installed, the label falls back to
     * package_name.
     */
    public static String getApplicationLabel(Context context, String package_name) {
        String label = null;
        PackageManager pm = context.getPackageManager();
        boolean hasException = false;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(package_name, 0);
            label = pm.getApplicationLabel(ai).toString();
            if(label == null)
                label = package_name;
        }
        catch (Exception e) {
            hasException = true;
            MyLog.logw(TAG, e.toString());
        }
        finally {
            // The fallback is applied here so that a failure from either getApplicationInfo or
            // getApplicationLabel leaves package_name as the result.
            if(hasException)
                label = package_name;
        }
        return label;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the window is built with it. A value
        // of 0 means no theme id is available, and then the manifest theme is kept.
        if(ThemeUtility.sThemeAsusLightNoActionBarId != 0) {
            setTheme(ThemeUtility.sThemeAsusLightNoActionBarId);
        }
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the dialog it already has, so a new one is
        // shown only on a fresh start. Otherwise two dialogs would stack.
        if(null == savedInstanceState) {
            ConfirmPasswordDialogFragment.newInstance().show(getFragmentManager(), "enablelock");
        }
        this.mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    }
    
    /**
     * Checks input_pwd against the password stored in the AppLock secure provider. On success it
     * unlocks mPkg and replays the held launch. On failure it goes through onNegativeButtonClick.
     * Either way the activity finishes.
     */
    public void onPositiveButtonClick(String input_pwd) {
        String password = AppLock.Secure.getString(this.getContentResolver(), 
                "password");
        // Empty input is always rejected. Non-empty input is accepted when it equals the stored
        // password or when no password is stored. For example, with a stored "1234" the input
        // "1235" is rejected and "1234" is accepted.
        if(TextUtils.isEmpty(input_pwd) == true || 
                (TextUtils.isEmpty(password) == false &&
                input_pwd.equals(password) == false)) {
            Toast.makeText(Guard.this, R.string.toast_password_error, Toast.LENGTH_SHORT).show();
            onNegativeButtonClick();
        }
        else {
            // The success toast appears only when the package was not already temporarily
            // unlocked, so repeated unlocks stay silent.
            if(this.mActivityManager.isTemporalUnlockedApp(this.mPkg) == false)
                Toast.makeText(this, R.string.toast_success, Toast.LENGTH_SHORT).show();
            this.mActivityManager.setTemporalUnlockedApp(this.mPkg);
            // Replay the intercepted launch the same way it was originally requested
            switch(this.mLaunchType) {
                case 0:
                    MyLog.logv(TAG, "[Guard] - Activity.startActivityForResult() requestCode = " + this.mRequest);
                    // Guard was the one started for a result, so FORWARD_RESULT hands that result
                    // target on to the replayed activity. PREVIOUS_IS_TOP treats Guard, which is
                    // about to finish, as not being on top.
                    this.mIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    startActivity(this.mIntent);
                    break;
                case 1:
                    MyLog.logv(TAG, "[Guard] - Activity.startActivity()");
                    startActivity(this.mIntent, this.mBundle);
                    break;
                case 2:
                    MyLog.logv(TAG, "[Guard] - Activity.startActivityAsUser()");
                    startActivityAsUser(this.mIntent, this.mBundle, this.mUserHandle);
                    break;
                case 3:
                    MyLog.logv(TAG, "[Guard] - ContextImpl.startActivityAsUser()");
                    getApplicationContext().startActivityAsUser(this.mIntent, this.mBundle, this.mUserHandle);
                    break;
                case 4:
                    MyLog.logv(TAG, "[Guard] - Activity.startActivities()");
                    startActivities(this.mIntents, this.mBundle);
                    break;
                case 5:
                    MyLog.logv(TAG, "[Guard] - ContextImpl.startActivities()");
                    getApplicationContext().startActivities(this.mIntents, this.mBundle);
                    break;
                case 6:
                    MyLog.logv(TAG, "[Guard] - ContextImpl.startActivitiesAsUser()");
                    startActivitiesAsUser(this.mIntents, this.mBundle, this.mUserHandle);
                    break;
                case 7:
                    MyLog.logv(TAG, "[Guard] - PendingIntent.send()");
                    try {
                        // Resends the PendingIntent with the same context, code, fill-in intent,
                        // callback, handler and permission it carries. A cancelled PendingIntent
                        // is only logged.
                        this.mPendingIntent.send(this.mPendingIntent.getContext(), 
                                this.mPendingIntent.getCode(), 
                                this.mPendingIntent.getFillInIntent(), 
                                this.mPendingIntent.getOnFinished(), 
                                this.mPendingIntent.getHandler(), 
                                this.mPendingIntent.getRequiredPermission());
                    }
                    catch(PendingIntent.CanceledException e) {
                        MyLog.logw(TAG, e.toString());
                    }
                    break;
                case 8:
                    MyLog.logv(TAG, "[Guard] - IntentSender.sendIntent()");
                    try {
                        this.mIntentSender.sendIntent(this.mIntentSender.getContext(), 
                                this.mIntentSender.getCode(), 
                                this.mIntentSender.getFillInIntent(), 
                                this.mIntentSender.getOnFinished(), 
                                this.mIntentSender.getHandler(), 
                                this.mIntentSender.getRequiredPermission());
                    }
                    catch(IntentSender.SendIntentException e) {
                        MyLog.logw(TAG, e.toString());
                    }
                    break;
                case 9:
                    MyLog.logv(TAG, "[Guard] - ContextImpl.startIntentSender()");
                    try {
                        // Types 9 and 10 replay the intent-sender start with the fill-in intent
                        // and flags that onResume read. Type 10 also keeps mRequest so that the
                        // result is delivered to this activity.
                        startIntentSender(this.mIntentSender, this.mFillInIntent, this.mFlagsMask, this.mFlagsValue, this.mExtraFlags, this.mBundle);
                    }
                    catch(IntentSender.SendIntentException e) {
                        MyLog.logw(TAG, e.toString());
                    }
                    break;
                case 10:
                    MyLog.logv(TAG, "[Guard] - Activity.startIntentSenderForResult()");
                    try {
                        startIntentSenderForResult(this.mIntentSender, this.mRequest, this.mFillInIntent, 
                                this.mFlagsMask, this.mFlagsValue, this.mExtraFlags, this.mBundle);
                    }
                    catch(IntentSender.SendIntentException e) {
                        MyLog.logw(TAG, e.toString());
                    }
                    break;
                default:
                	break;
            }
        }
        // The failure path may already have called finish through onNegativeButtonClick, so finish
        // is called again only if it has not run.
        if(isFinishing() == false)
            finish();
    }
    
    /**
     * Dismisses the guard without unlocking. For a launcher task the user is sent to the home
     * screen. Otherwise the task with mTaskid is moved to the back, if that id is known. Any error
     * is logged, and the activity always finishes.
     */
    public void onNegativeButtonClick() {
        // When a launch was held, it is dropped here by finishing at once. The task handling below
        // still runs.
        if(this.mLaunchType != -1)
            finish();
        try {
            IActivityManager am = ActivityManagerNative.getDefault();
            if(this.mIsLauncherTask) {
                finish();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // RESET_TASK_IF_NEEDED and CLEAR_WHEN_TASK_RESET bring up the home task in its
                // base state rather than leaving the locked app in view.
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            }
            else if(this.mTaskid != -1) {
                // For example, the static startActivity called with task_id 42 and islaunchertask
                // false sends task 42 behind other tasks, so the locked app leaves the screen.
                am.moveTaskToBack(this.mTaskid);
            }
        }
        catch(Exception e) {
            MyLog.logw(TAG, e.toString());
        }
        finally {
            // This runs even when an exception was caught, so the guard never stays on screen
            // after a cancel.
            if(isFinishing() == false) finish();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        InputMethodManager inputman = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Opens the soft keyboard for password entry. The override of finish closes it again.
        inputman.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        // The extras are read again on every resume, so the fields always match the current intent
        // before either button handler uses them.
        this.mTaskid = getIntent().getIntExtra("taskid", -1);
        this.mPkg = getIntent().getStringExtra("applocker_package_name");
        this.mLabel = getIntent().getStringExtra("applocker_label");
        this.mIsLauncherTask = getIntent().getBooleanExtra("islaunchertask", false);
        this.mBundle = getIntent().getParcelableExtra("applocker_bundle");
        this.mRequest = getIntent().getIntExtra("applocker_request_code", -1);
        this.mUserHandle = getIntent().getParcelableExtra("applocker_user_handle");
        this.mLaunchType = getIntent().getIntExtra("applocker_launch_type", -1);
        if(this.mLaunchType == 4 || this.mLaunchType == 5 || this.mLaunchType == 6) {
            Parcelable[] intents = getIntent().getParcelableArrayExtra("applocker_intent");
            // An unparceled Parcelable array cannot be cast to Intent[] as a whole, so each
            // element is cast one by one into a new array.
            this.mIntents = new Intent[intents.length];
            for(int i = 0; i < intents.length; i++) {
                this.mIntents[i] = (Intent)intents[i];
            }    
        }
        else if(this.mLaunchType == 7) {
            this.mPendingIntent = getIntent().getParcelableExtra("applocker_intent");
        }
        else if(this.mLaunchType == 8) {
            this.mIntentSender = getIntent().getParcelableExtra("applocker_intent");
        }
        else if(this.mLaunchType == 9 || this.mLaunchType == 10) {
            this.mIntentSender = getIntent().getParcelableExtra("applocker_intent");
            this.mFillInIntent = getIntent().getParcelableExtra("applocker_fill_in_intent");
            this.mFlagsMask = getIntent().getIntExtra("applocker_flags_mask", 0);
            this.mFlagsValue = getIntent().getIntExtra("applocker_flags_value", 0);
            this.mExtraFlags = getIntent().getIntExtra("applocker_extra_flags", 0);
        }
        else {
            this.mIntent = getIntent().getParcelableExtra("applocker_intent");
        }
        // When the held launch is the secure still-image camera, the guard is allowed to show over
        // the lock screen. Without this flag the secure camera launch would stay hidden behind the
        // keyguard.
        if(this.mIntent != null && 
                (MediaStore.ACTION_STILL_IMAGE_CAMERA_SECURE.equals(this.mIntent.getAction()) || 
                "com.teltario.camera.action.STILL_IMAGE_CAMERA_SECURE".equals(this.mIntent.getAction()))) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        MyLog.logv(TAG, "[Guard] " + "onResume()" + " taskid=" + this.mTaskid + 
                ", package=" + this.mPkg + 
                ", label=" + this.mLabel +
                ", islauncherTask=" + this.mIsLauncherTask + 
                ", launchType=" + this.mLaunchType + 
                ", requestCode=" + this.mRequest + 
                ", intent=" + this.mIntent);
        // The dialog is created in onCreate, before the label is known, so the label is passed to
        // it here. The dialog is found by the tag used in onCreate.
        Fragment fragment = getFragmentManager().findFragmentByTag("enablelock");
        if(fragment != null && fragment instanceof ConfirmPasswordDialogFragment) {
            ((ConfirmPasswordDialogFragment)fragment).setLabel(this.mLabel);
        }
    }
    
    @Override
    public void finish() {
        // Every way out of the guard passes through here, so the keyboard shown in onResume is
        // always hidden again.
        InputMethodManager inputman = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputman.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        super.finish();
    }
}
