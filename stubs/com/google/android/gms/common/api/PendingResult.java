// Stand-in for Google Play services (not served here; needs the Play services app and a Google
// sign-in):
// the result of a call, done by the time it is handed out.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
