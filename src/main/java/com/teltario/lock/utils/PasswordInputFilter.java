/*
 * Holds the app's password character rules: ASCII letters, digits and a fixed set of punctuation.
 * Static helpers read the stored password from AppLock.Secure to tell whether it is all digits and
 * to fix a minimum length. Both results are cached in static fields shared by every caller.
 * Instances act as an InputFilter that drops disallowed characters as they are typed, alerts a
 * callback for each one, and caps the field's length.
 */
package com.teltario.lock.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.teltario.lock.provider.AppLock;

public class PasswordInputFilter implements InputFilter {

    /**
     * Check if password is consisted of digital only
     */
    static boolean sIsDigitalPassword = true;

    /**
     * When the password is null or empty, returns the cached flag, which is whatever the last call
     * left (true at first). Otherwise "123" gives true and "12a" gives false, since the flag is
     * reset to true for each character and the loop stops at the first non-digit.
     */
    public static boolean isDigitalPassword(Context context) {
        String password = AppLock.Secure.getString(context.getContentResolver(), "password");
        
        char[] chars = (password != null ? password.toCharArray() : null) ;
        
        if(chars != null) {
            for (char c : chars) {
                sIsDigitalPassword = true;
                if(!Character.isDigit(c)) {
                    sIsDigitalPassword = false;
                    break;
                }
            }
        }
        return sIsDigitalPassword;
    }
    
    /**
     * 0 means not yet computed. Once set to 1 or 4, the value is kept even if the stored password
     * later changes, since only a 0 triggers initializePasswordLength.
     */
    static int sSuggestMinPassword = 0;
    
    /**
     * A password shorter than 4 gives a minimum of 1, so a short password still passes isValid.
     * Null, empty (the store's "no password") or longer gives 4.
     */
    static void initializePasswordLength(String passwd) {
        if (!TextUtils.isEmpty(passwd) && passwd.length() < 4) {
            sSuggestMinPassword = 1;
        }
        else {
            sSuggestMinPassword = 4;
        }
    }

    static int getMinPasswordLength(String passwd) {
        if (sSuggestMinPassword == 0) {
            initializePasswordLength(passwd);
        }
        return sSuggestMinPassword;
    }


    public static int getMinPasswordLength(Context ctx) {
        String password = AppLock.Secure.getString(ctx.getContentResolver(), "password");
        return getMinPasswordLength(password);
    }

    static PasswordInputFilter sPasswordInputFilter;

    public static PasswordInputFilter getInstance() {
        if (sPasswordInputFilter == null) {
            // The shared instance caps input at 12 characters, and calling setCallBack on it
            // affects every user of getInstance.
            sPasswordInputFilter = new PasswordInputFilter(12);
        }
        return sPasswordInputFilter;
    }
    
    /**
     * Spaces and non-ASCII characters are not allowed.
     */
    public static boolean isAllowed(char c) {
        return ('0' <= c && c <= '9') || ('a' <= c && c <= 'z')|| ('A' <= c && c <= 'Z')
                        || ("!@#$%^&*();':\",.<>/?-=_+`~".indexOf(c) != -1);
    }
    
    /**
     * Check is password valid or not, from input string
     * @param s password string
     * @return boolean to indicate valid or not
     */
    public static boolean isValid(String s) {
        boolean valid = true;
        if (TextUtils.isEmpty(s)) {
            valid = false;
        }
        else {
            int len = s.length();
            // Only the stored password fixes the minimum (getMinPasswordLength(Context)); before
            // that, a checked string is held to no length and fixes nothing.
            if (sSuggestMinPassword != 0 && len < sSuggestMinPassword) {
                valid = false;
            }
            // Stops at the first disallowed character, and doesn't run at all when the length
            // check has already failed.
            for (int i = 0; valid == true && i < len; ++i) {
                if (!isAllowed(s.charAt(i))) {
                    valid= false;
                }
            }
        }

        return valid;
    }

    int mMaxLength;
    IIllegalCharCallback mCallback = null;
    
    public PasswordInputFilter() {
        // No length cap.
        mMaxLength = Integer.MAX_VALUE;
    }
    
    public PasswordInputFilter (int max_length) {
        mMaxLength = max_length; 
    }


    @Override
    public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int keep;
        // Room left once the replaced span is gone. For example, a max of 12 with 10 characters
        // present, 2 of them being replaced, gives 12 - 8 = 4.
        keep = mMaxLength - (dest.length() - (dend - dstart));

        if (keep <= 0) {
          // Returning an empty string rejects the whole insertion.
          return "";
        }

        SpannableStringBuilder s = new SpannableStringBuilder(source, start, end);

        // Walks backwards so a deletion never shifts the offset of a character still to be
        // checked; modoff is the same character's offset in s.
        for (int i = end - 1, modoff = i - start; i >= start; --i, --modoff) {
            final char c = source.charAt(i);
            if (!isAllowed(c)) {
                s.delete(modoff, modoff + 1);

                if (mCallback != null) {
                    mCallback.onShowAlert();
                }
            }
        }
        // Trimming comes after illegal characters are dropped, so only kept characters count. For
        // example, with keep 2, "a#bc" becomes "abc" and then "ab".
        if (s.length() > keep) {
            s.delete(keep, s.length());
        }
        return s;
    }


    public PasswordInputFilter setCallBack(IIllegalCharCallback cb) {
        mCallback = cb;
        // Returns this, so the call can be chained after getInstance or a constructor.
        return this;
    }



    public static interface IIllegalCharCallback {
        public void onShowAlert();
    }
}
