// Stand-in for the Dropbox Sync API (not served here; needs Dropbox's sign-in and server):
// the failures that the callers catch.
package com.dropbox.sync.android;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }

    /** The account is not linked. */
    public static class Unauthorized extends DbxException {
        public Unauthorized(String message) {
            super(message);
        }
    }

    /** The file to create is there already. */
    public static class Exists extends DbxException {
        public Exists(String message) {
            super(message);
        }
    }
}
