// Stand-in for Google Drive (not served here; needs the Play services app, a Google sign-in and
// Google's server):
// new contents and the app's root folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * Results are ready at once here, failed with INTERNAL_ERROR when the client is not connected; the
 * root folder is the local gdrive folder of the account name.
 */
public class DriveApi {
    public static class DriveContentsResult extends Result {
        private final DriveContents mContents;

        DriveContentsResult(Status status, DriveContents contents) {
            super(status);
            mContents = contents;
        }

        public DriveContents getDriveContents() {
            return mContents;
        }
    }

    public static class MetadataBufferResult extends Result {
        private final MetadataBuffer mBuffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            super(status);
            mBuffer = buffer;
        }

        public MetadataBuffer getMetadataBuffer() {
            return mBuffer;
        }
    }

    static Status statusOf(GoogleApiClient client) {
        return new Status(client.isConnected() ? Status.SUCCESS : Status.INTERNAL_ERROR);
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        final Status status = statusOf(client);
        return new PendingResult<>(new DriveContentsResult(status, status.isSuccess() ? new DriveContents() : null));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new File(client.getContext().getFilesDir(), "gdrive/" + client.getAccountName()));
    }
}
