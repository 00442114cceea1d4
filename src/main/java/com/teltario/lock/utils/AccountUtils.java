/*
 * Returns the first account of type "com.google" registered with the device's AccountManager, or
 * null when there is none.
 */
package com.teltario.lock.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountUtils {
    public static Account getGoogleAccount(Context context) {
        AccountManager am = AccountManager.get(context);

        Account[] accounts = am.getAccountsByType("com.google");

        if (accounts.length == 0) {
            return null;
        }

        return accounts[0];
    }
}
