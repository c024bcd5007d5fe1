// Stand-in for Google Drive (not served here; needs the Play services app, a Google sign-in and
// Google's server):
// a folder is a local folder, a file in it is named by its title.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps children as local files named by their titles.
 */
public class DriveFolder {
    public static class DriveFileResult extends Result {
        DriveFileResult(Status status) {
            super(status);
        }
    }

    public static class DriveFolderResult extends Result {
        private final DriveFolder mFolder;

        DriveFolderResult(Status status, DriveFolder folder) {
            super(status);
            mFolder = folder;
        }

        public DriveFolder getDriveFolder() {
            return mFolder;
        }
    }

    private final File mDir;

    DriveFolder(File dir) {
        mDir = dir;
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
            DriveContents contents) {
        Status status = DriveApi.statusOf(client);
        if (status.isSuccess()) {
            mDir.mkdirs();
            // A second file with the same title overwrites the first here, while Drive keeps both
            // as separate files.
            try (FileOutputStream out = new FileOutputStream(new File(mDir, changeSet.getTitle()))) {
                if (contents != null) {
                    contents.mBytes.writeTo(out);
                }
            } catch (IOException e) {
                status = new Status(Status.INTERNAL_ERROR);
            }
        }
        return new PendingResult<>(new DriveFileResult(status));
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        final Status status = DriveApi.statusOf(client);
        final List<Metadata> children = new ArrayList<>();
        final File[] files = mDir.listFiles();
        if (status.isSuccess() && files != null) {
            for (File file : files) {
                children.add(new Metadata(file));
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(status, new MetadataBuffer(children)));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        Status status = DriveApi.statusOf(client);
        final File dir = new File(mDir, changeSet.getTitle());
        // An existing folder with this title fails here with INTERNAL_ERROR, while Drive creates a
        // second one.
        if (status.isSuccess() && !dir.mkdirs()) {
            status = new Status(Status.INTERNAL_ERROR);
        }
        return new PendingResult<>(new DriveFolderResult(status, status.isSuccess() ? new DriveFolder(dir) : null));
    }
}
