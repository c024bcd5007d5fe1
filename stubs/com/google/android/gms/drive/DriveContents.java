// Stand-in for Google Drive (not served here; needs the Play services app, a Google sign-in and
// Google's server):
// the bytes of a file to be created.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class DriveContents {
    final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

    public OutputStream getOutputStream() {
        return mBytes;
    }
}
