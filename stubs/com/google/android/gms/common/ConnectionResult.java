// Stand-in for Google Play services (not served here; needs the Play services app and a Google
// sign-in):
// why a connection failed, and its resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SERVICE_INVALID = 9;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    static String nameOf(int errorCode) {
        switch (errorCode) {
            case SUCCESS:
                return "SUCCESS";
            case SERVICE_MISSING:
                return "SERVICE_MISSING";
            case SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED";
            case SERVICE_INVALID:
                return "SERVICE_INVALID";
            default:
                return "error " + errorCode;
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * This stub answers true only for SIGN_IN_REQUIRED. The real one checks whether a resolution
     * intent is attached.
     */
    public boolean hasResolution() {
        return mErrorCode == SIGN_IN_REQUIRED;
    }

    /** Starts the sign-in for result; the host (or a test) answers it. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN"), requestCode);
    }
}
