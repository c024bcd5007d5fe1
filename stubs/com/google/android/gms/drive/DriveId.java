// Stand-in for Google Drive (not served here; needs the Play services app, a Google sign-in and
// Google's server):
// names a file or folder of the stand-in's Drive.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    private final File mFile;

    DriveId(File file) {
        mFile = file;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(mFile);
    }
}
