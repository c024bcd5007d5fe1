// Stand-in for the Dropbox Sync API (not served here; needs Dropbox's sign-in and server):
// a path in the Dropbox, "/" being its top.
package com.dropbox.sync.android;

public class DbxPath {
    private final String mPath;

    public DbxPath(String path) {
        mPath = path;
    }

    @Override
    public String toString() {
        return mPath;
    }
}
