/*
 * Holds one launcher activity's label, icon, package and system flag, plus a locked flag and an
 * enabled flag. When mRing points to another entry, every getter and setter forwards to it, so
 * entries of one package read and write a single shared state. The entry's own flags are used only
 * while mRing is null.
 */
package com.teltario.lock.app.fragment;

import android.graphics.drawable.Drawable;

public class AppEntry {
    public String mLabel = null;
    public Drawable mIcon = null;
    public boolean mIsSystemApp = false;
    public String mPackageName = null;
    public AppEntry mRing = null;

    private boolean mIsLocked = false;
    private boolean mIsEnabled = true;
    private boolean mIsChosen = false;

    public void setLocked(boolean islocked) {
        if (mRing != null) {
            mRing.setLocked(islocked);
        }
        else {
            mIsLocked = islocked;
        }
    }

    public void setEnabled(boolean isenabled) {
        if (mRing != null) {
            mRing.setEnabled(isenabled);
        }
        else {
            mIsEnabled = isenabled;
        }
    }

    public boolean isLocked() {
        return (mRing != null) ? mRing.isLocked() : mIsLocked;
    }

    public boolean isEnabled() {
        return (mRing != null) ? mRing.isEnabled() : mIsEnabled;
    }

}
