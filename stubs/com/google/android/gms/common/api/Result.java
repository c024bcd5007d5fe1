// Stand-in for Google Play services (not served here; needs the Play services app and a Google
// sign-in): what a call gives, with its status.
package com.google.android.gms.common.api;

public class Result {
    private final Status mStatus;

    protected Result(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
