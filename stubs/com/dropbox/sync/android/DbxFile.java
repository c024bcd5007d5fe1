// Stand-in for the Dropbox Sync API (not served here; needs Dropbox's sign-in and server):
// a file of the stand-in's Dropbox folder.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DbxFile {
    private final File mFile;

    DbxFile(File file) {
        mFile = file;
    }

    /**
     * Both branches replace an existing file of this name.
     */
    public void writeFromExistingFile(File file, boolean shouldSteal) throws IOException {
        if (shouldSteal) {
            Files.move(file.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(file.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * This stub's close does nothing. The real DbxFile releases the open file here.
     */
    public void close() {
    }
}
