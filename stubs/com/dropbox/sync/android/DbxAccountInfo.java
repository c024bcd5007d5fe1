// Stand-in for the Dropbox Sync API (not served here; needs Dropbox's sign-in and server):
// what is known of a linked account.
package com.dropbox.sync.android;

public class DbxAccountInfo {
    public final String displayName;

    DbxAccountInfo(String displayName) {
        this.displayName = displayName;
    }
}
