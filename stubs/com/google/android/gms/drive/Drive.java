// Stand-in for Google Drive (not served here; needs the Play services app, a Google sign-in and
// Google's server):
// the Drive of account A is the folder gdrive/A under the app's files dir.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    private Drive() {
    }

    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();
}
