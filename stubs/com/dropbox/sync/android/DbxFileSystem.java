// Stand-in for the Dropbox Sync API (not served here; needs Dropbox's sign-in and server):
// the account's Dropbox is the folder "dropbox" under the app's files dir.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;

/**
 * Maps Dropbox paths onto local files; awaitFirstSync returns at once here, whereas the Sync API
 * blocks until the first sync ends.
 */
public class DbxFileSystem {
    private final File mRoot;

    private DbxFileSystem(File root) {
        mRoot = root;
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
        if (!account.isLinked()) {
            throw new DbxException.Unauthorized("Account is not linked");
        }
        return new DbxFileSystem(new File(account.mManager.mContext.getFilesDir(), "dropbox"));
    }

    private File fileOf(DbxPath path) {
        return new File(mRoot, path.toString());
    }

    public void setMaxFileCacheSize(long size) throws DbxException {
    }

    public void awaitFirstSync() throws DbxException {
    }

    public DbxFile create(DbxPath path) throws DbxException {
        final File file = fileOf(path);
        if (file.exists()) {
            throw new DbxException.Exists(path + " exists");
        }
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) {
                throw new DbxException("Cannot create " + path);
            }
        } catch (IOException e) {
            throw new DbxException(e.toString());
        }
        return new DbxFile(file);
    }

    public void delete(DbxPath path) throws DbxException {
        if (!fileOf(path).delete()) {
            throw new DbxException("Cannot delete " + path);
        }
    }
}
