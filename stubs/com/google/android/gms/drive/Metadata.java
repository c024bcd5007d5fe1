// Stand-in for Google Drive (not served here; needs the Play services app, a Google sign-in and
// Google's server):
// what is known of a child of a folder.
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {
    private final File mFile;

    Metadata(File file) {
        mFile = file;
    }

    public String getTitle() {
        return mFile.getName();
    }

    public boolean isFolder() {
        return mFile.isDirectory();
    }

    public DriveId getDriveId() {
        return new DriveId(mFile);
    }
}
