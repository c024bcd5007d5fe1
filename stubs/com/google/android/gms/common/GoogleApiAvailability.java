// Stand-in for Google Play services (not served here; needs the Play services app and a Google
// sign-in):
// Play services count as present when the package com.google.android.gms is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * This stub makes a new object on each call, while the real class hands out one shared
     * instance.
     */
    public static GoogleApiAvailability getInstance() {
        return new GoogleApiAvailability();
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + ConnectionResult.nameOf(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        if (isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return null;
        }
        return "Google Play services stand-in: it ships no third-party software.";
    }
}
