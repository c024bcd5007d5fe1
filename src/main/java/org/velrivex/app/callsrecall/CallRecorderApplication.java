package org.velrivex.app.callsrecall;

import android.app.Application;
import android.util.Log;

public class CallRecorderApplication extends Application {
    private static final String TAG = "CallRecorderApplication";

    /**
     * Logs an exception that the app handled, so that it is not lost.
     */
    public static void reportException(Throwable e) {
        // Handled exceptions go only to the log, at error level, with their stack trace.
        Log.e(TAG, "Reported exception", e);
    }
}
