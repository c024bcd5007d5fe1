// Stand-in for the Dropbox Sync API (not served here; needs Dropbox's sign-in and server).
// Linking is the sign-in stand-in: startLink links an account at once, kept in this stand-in's own
// preferences, and starts an activity for result that the host (or a test) answers.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class DbxAccountManager {
    static final String PREFS = "dropbox-standin";
    static final String KEY_LINKED = "linked";

    final Context mContext;
    private DbxAccount mAccount;

    private DbxAccountManager(Context context) {
        mContext = context;
    }

    public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        return new DbxAccountManager(context.getApplicationContext());
    }

    SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasLinkedAccount() {
        return prefs().getBoolean(KEY_LINKED, false);
    }

    public DbxAccount getLinkedAccount() {
        if (!hasLinkedAccount()) {
            return null;
        }
        if (mAccount == null || !mAccount.isLinked()) {
            mAccount = new DbxAccount(this);
        }
        return mAccount;
    }

    public void startLink(Activity activity, int requestCode) {
        prefs().edit().putBoolean(KEY_LINKED, true).commit();
        activity.startActivityForResult(new Intent("com.dropbox.android.LINK"), requestCode);
    }
}
