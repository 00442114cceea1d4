/*
 * Holds one listed app's label, icon, package name and flags; its lock and enabled state can be
 * redirected to another entry through mRing.
 */
package com.teltario.lock.fragment;

import android.graphics.drawable.Drawable;

public class AppEntry {
    public String mLabel = null;
    public Drawable mIcon = null;

    public boolean mIsSystemApp = false;
    public String mPackageName = null;
    // The entry of the ring
    public AppEntry mRing = null;
    // The locking status
    private boolean mIsLocked = false;
    // Application status
    private boolean mIsEnabled = true;
    // Is the item chosen
    private boolean mIsChosen = false;

    /**
     * When mRing is set, writes and the matching reads go to that entry instead, recursively along
     * the chain. Linked entries therefore always report one shared state, and their own fields
     * stay untouched.
     */
    public void setLocked(final boolean islocked) {
        if (mRing != null) {
            mRing.setLocked(islocked);
        } else {
            mIsLocked = islocked;
        }
    }

    public void setEnabled(final boolean isenabled) {
        if (mRing != null) {
            mRing.setEnabled(isenabled);
        } else {
            mIsEnabled = isenabled;
        }
    }

    public boolean isLocked() {
        return mRing != null ? mRing.isLocked() : mIsLocked;
    }

    public boolean isEnabled() {
        return mRing != null ? mRing.isEnabled() : mIsEnabled;
    }
}
